// Stand-in for the framework's server (com.adventnet.mfw.Server): initialises persistence (schema created when missing), starts the task scheduler and runs an embedded Tomcat 9 serving webapps/<Context> on the http Connector port of conf/server.xml.
package com.adventnet.mfw;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Server {

    public void startServer(Properties startupNotifyProps) throws Throwable {
        String home = System.getProperty("server.home", ".");
        String context = System.getProperty("Context", "event");
        PersistenceInitializer.initialize(new File(home, "conf").getPath());
        PersistenceInitializer.createSchema();
        ((Scheduler) BeanUtil.lookup("Scheduler")).start();
        Tomcat server = new Tomcat();
        server.setBaseDir(new File(home, "server" + File.separator + "work").getAbsolutePath());
        Connector connector = new Connector("HTTP/1.1");
        connector.setPort(getHttpPort(new File(home, "conf" + File.separator + "server.xml")));
        server.setConnector(connector);
        server.getHost().setAutoDeploy(false);
        org.apache.catalina.Context webapp = server.addWebapp("/" + context, new File(home, "webapps" + File.separator + context).getAbsolutePath());
        // The Struts 1.1 jar's manifest names jars that are not there: its Class-Path is not followed.
        ((StandardJarScanner) webapp.getJarScanner()).setScanManifest(false);
        server.start();
        // Tomcat's own threads are daemons: this one keeps the process alive after the start returns.
        Thread await = new Thread(() -> server.getServer().await(), "server-await");
        await.start();
        System.out.println("Server started on port " + connector.getLocalPort());
    }

    static int getHttpPort(File serverXml) throws Exception {
        NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml)
                .getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++) {
            Element connector = (Element) connectors.item(i);
            String scheme = connector.getAttribute("scheme");
            if (scheme.isEmpty() || "http".equalsIgnoreCase(scheme)) {
                return Integer.parseInt(connector.getAttribute("port"));
            }
        }
        throw new IllegalStateException("No http Connector in " + serverXml);
    }
}
