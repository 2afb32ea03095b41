/*
 * Turns the data-management XML into DMTaskConfig and DMTaskGroupConfig objects and wraps each
 * group in a DMTaskGroup. Every group shares the one scheduler thread, so tasks from all groups
 * run one at a time. Constructing the processor schedules nothing; startScheduler has to be
 * called. shutdown cancels the groups and stops the executor, which cannot be started again.
 */
package com.adventnet.la.util.dm;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the task groups of a data-management file and schedules them on one thread. The file:
 * <pre>
 * &lt;DataManagement&gt;
 *   &lt;TaskGroup name="..."&gt;
 *     &lt;Task name="..." handler="class" type="once|periodic" interval="n" unit="SEC|MIN|HOUR|DAY" disableKeys="false"&gt;
 *       &lt;Parameter name="..." value="..."/&gt;
 *       &lt;Query variables="name,..."&gt;SQL with ${name}&lt;/Query&gt;
 *     &lt;/Task&gt;
 *   &lt;/TaskGroup&gt;
 * &lt;/DataManagement&gt;
 * </pre>
 * A file that is missing or cannot be read gives no task groups (logged).
 */
public class DMProcessor {

    private static final Logger LOGGER = Logger.getLogger(DMProcessor.class.getName());

    private final Map<String, DMTaskGroup> taskGroups = new LinkedHashMap<>();
    /**
     * The daemon thread does not keep the JVM alive, and a long-running task delays every other
     * task that is due.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(run -> {
        Thread thread = new Thread(run, "DataManagement");
        thread.setDaemon(true);
        return thread;
    });

    public DMProcessor(String fileName) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A file with a DOCTYPE declaration fails to parse, so it yields no task groups.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
            // getElementsByTagName matches descendants at any depth, not only direct children of
            // the root.
            NodeList groups = root.getElementsByTagName("TaskGroup");
            for (int g = 0; g < groups.getLength(); g++) {
                Element group = (Element) groups.item(g);
                DMTaskGroupConfig groupConfig = new DMTaskGroupConfig(group.getAttribute("name"));
                NodeList tasks = group.getElementsByTagName("Task");
                for (int t = 0; t < tasks.getLength(); t++) {
                    groupConfig.getTasks().add(taskConfig((Element) tasks.item(t)));
                }
                // A repeated group name replaces the earlier group but keeps the first one's
                // position in the map.
                taskGroups.put(groupConfig.getName(), new DMTaskGroup(groupConfig, scheduler));
            }
        } catch (Exception e) {
            // Any exception, such as one bad interval, stops the reading; groups already put stay
            // in the map.
            LOGGER.log(Level.SEVERE, "Cannot read the data management file " + fileName, e);
        }
    }

    private static DMTaskConfig taskConfig(Element task) {
        String handler = task.getAttribute("handler");
        // A missing interval attribute reads as "", so parseInt throws and ends the whole file
        // read. An empty handler becomes null, which makes DMTask use DMProcessHandler.
        // disableKeys is true only for "true" in any case.
        DMTaskConfig config = new DMTaskConfig(task.getAttribute("name"), handler.isEmpty() ? null : handler,
                task.getAttribute("type"), Integer.parseInt(task.getAttribute("interval")), task.getAttribute("unit"),
                Boolean.parseBoolean(task.getAttribute("disableKeys")));
        NodeList parameters = task.getElementsByTagName("Parameter");
        for (int i = 0; i < parameters.getLength(); i++) {
            Element parameter = (Element) parameters.item(i);
            config.setParameter(parameter.getAttribute("name"), parameter.getAttribute("value"));
        }
        NodeList queries = task.getElementsByTagName("Query");
        for (int i = 0; i < queries.getLength(); i++) {
            Element query = (Element) queries.item(i);
            Vector variables = new Vector();
            // The attribute "a, ,b" gives [a, b], and an empty attribute gives an empty Vector.
            for (String name : query.getAttribute("variables").split(",")) {
                if (!name.trim().isEmpty()) {
                    variables.add(name.trim());
                }
            }
            // The trimmed SQL is the map key, so an identical second statement is not added again
            // and its variables replace the first one's.
            config.addQuery(query.getTextContent().trim(), variables);
        }
        return config;
    }

    /** The task groups by name. */
    public Map<String, DMTaskGroup> getTaskGroupHash() {
        // This is the live map, not a copy.
        return taskGroups;
    }

    public void startScheduler() {
        for (DMTaskGroup group : taskGroups.values()) {
            group.startTaskGroup();
        }
    }

    public void shutdown() {
        for (DMTaskGroup group : taskGroups.values()) {
            group.stopTaskGroup();
        }
        // shutdownNow also interrupts a task that is running at that moment.
        scheduler.shutdownNow();
    }
}
