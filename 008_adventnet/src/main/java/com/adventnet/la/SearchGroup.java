package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The search groups of the search box, read once from
 * {@code <server.home>/server/conf/FirewallAnalyzer/SearchGroups.xml}:
 * <pre>
 * &lt;SearchGroups&gt;
 *   &lt;SearchGroup name="IP Address" pattern="\d{1,3}(\.\d{1,3}){3}"/&gt;
 * &lt;/SearchGroups&gt;
 * </pre>
 * A search text belongs to each group whose pattern (a Java regular expression) matches the whole
 * text. The report views of group G are the ReportBuildingBlockGroup named "G Search Views" and
 * its ReportBuildingBlock rows (with their ReportBuildingBlockParams).
 */
public class SearchGroup {

    private static final Logger LOGGER = Logger.getLogger(SearchGroup.class.getName());
    private static final String VIEWS_SUFFIX = " Search Views";
    private static SearchGroup instance;

    private final Map<String, Pattern> groups = new LinkedHashMap<>();

    private SearchGroup() {
        File file = new File(System.getProperty("server.home", "."), "server" + File.separator + "conf"
                + File.separator + "FirewallAnalyzer" + File.separator + "SearchGroups.xml");
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("SearchGroup");
            for (int i = 0; i < list.getLength(); i++) {
                Element group = (Element) list.item(i);
                groups.put(group.getAttribute("name"), Pattern.compile(group.getAttribute("pattern")));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the search groups of " + file, e);
        }
    }

    public static synchronized SearchGroup getInstance() {
        if (instance == null) {
            instance = new SearchGroup();
        }
        return instance;
    }

    /** The names of the groups the text belongs to, in file order; null when there are none. */
    public String[] findMatchingGroups(String text) {
        List<String> matching = new ArrayList<>();
        for (Map.Entry<String, Pattern> group : groups.entrySet()) {
            if (group.getValue().matcher(text).matches()) {
                matching.add(group.getKey());
            }
        }
        return matching.isEmpty() ? null : matching.toArray(new String[0]);
    }

    /** The ReportBuildingBlockGroup row of that name, or null. */
    public Row getRBBGRow(String rbbgName) {
        DataObject rbbg = DataAccess.get("ReportBuildingBlockGroup",
                new Criteria(new Column("ReportBuildingBlockGroup", "RBBGNAME"), rbbgName, 0));
        return rbbg.isEmpty() ? null : rbbg.getFirstRow("ReportBuildingBlockGroup");
    }

    /** The ReportBuildingBlock rows of the groups' report views, in ORDERID order. */
    public List getRBBNames(String[] groupNames) {
        List<Row> rows = new ArrayList<>();
        for (String groupName : groupNames) {
            Row rbbg = getRBBGRow(groupName + VIEWS_SUFFIX);
            if (rbbg == null) {
                continue;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReportBuildingBlock"));
            query.addSelectColumn(Column.getColumn("ReportBuildingBlock", "*"));
            query.setCriteria(new Criteria(new Column("ReportBuildingBlock", "RBBGID"), rbbg.get("RBBGID"), 0));
            query.addSortColumn(new SortColumn("ReportBuildingBlock", "ORDERID", true));
            Iterator it = DataAccess.get(query).getRows("ReportBuildingBlock");
            while (it.hasNext()) {
                rows.add((Row) it.next());
            }
        }
        return rows;
    }

    /** The ReportBuildingBlock row of that name and its ReportBuildingBlockParams rows. */
    public DataObject getDOForRBB(String rbbName) {
        DataObject rbb = DataAccess.get("ReportBuildingBlock",
                new Criteria(new Column("ReportBuildingBlock", "RBBNAME"), rbbName, 0));
        rbb.merge(DataAccess.get("ReportBuildingBlockParams",
                new Criteria(new Column("ReportBuildingBlockParams", "RBBNAME"), rbbName, 0)));
        return rbb;
    }
}
