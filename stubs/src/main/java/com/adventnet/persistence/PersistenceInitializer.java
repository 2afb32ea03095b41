// Stand-in for the framework's persistence set-up (com.adventnet.persistence.PersistenceInitializer): database settings from conf/, schema creation, database start and stop.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PersistenceInitializer {

    private static String confDir;
    private static Properties dbParams;
    private static final Map<String, String> CONFIGURATIONS = new HashMap<>();

    /** Reads conf/database_params.conf and conf/Persistence/persistence-configurations.xml. */
    public static synchronized void initialize(String configurationDir) throws Exception {
        Properties params = new Properties();
        try (InputStream in = new FileInputStream(new File(configurationDir, "database_params.conf"))) {
            params.load(in);
        }
        CONFIGURATIONS.clear();
        File persistenceConf = new File(configurationDir, "Persistence" + File.separator + "persistence-configurations.xml");
        if (persistenceConf.exists()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            NodeList list = factory.newDocumentBuilder().parse(persistenceConf).getElementsByTagName("configuration");
            for (int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                CONFIGURATIONS.put(element.getAttribute("name"), element.getAttribute("value"));
            }
        }
        dbParams = params;
        confDir = configurationDir;
        MetaDataUtil.clearCache();
    }

    private static synchronized Properties params() {
        if (dbParams == null) {
            try {
                initialize(System.getProperty("server.home", ".") + File.separator + "conf");
            } catch (Exception e) {
                throw new DataAccessException("Unable to read the database configuration", e);
            }
        }
        return dbParams;
    }

    public static String getConfigurationValue(String name) {
        params();
        return CONFIGURATIONS.get(name);
    }

    public static String getURL() {
        return params().getProperty("url").trim();
    }

    public static String getUserName() {
        return params().getProperty("username").trim();
    }

    /** The password of database_params.conf, decrypted when it is stored encrypted. */
    public static String getPassword() {
        String password = params().getProperty("password", "").trim();
        try {
            return CryptoUtil.decrypt(password, 2);
        } catch (Exception notEncrypted) {
            return password;
        }
    }

    /** Starts the database with bin/startDB.sh beside the given conf folder, then reads its settings. */
    public static void initializeDB(String configurationDir) throws Exception {
        runScript(configurationDir, "startDB.sh");
        initialize(configurationDir);
    }

    public static void stopDB() throws Exception {
        runScript(confDir != null ? confDir : System.getProperty("server.home", ".") + File.separator + "conf", "stopDB.sh");
    }

    private static void runScript(String configurationDir, String script) throws Exception {
        File bin = new File(new File(configurationDir).getAbsoluteFile().getParentFile(), "bin");
        Process process = new ProcessBuilder("bash", new File(bin, script).getPath()).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new Exception(script + " failed with exit code " + process.exitValue());
        }
    }

    /**
     * Applies each SQL file of conf/schema (in name order) whose first table is missing from the
     * database, so a second start leaves the data alone.
     */
    public static void createSchema() throws Exception {
        params();
        File[] files = new File(confDir, "schema").listFiles((dir, name) -> name.endsWith(".sql"));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        Pattern firstTable = Pattern.compile("(?i)CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+)");
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement()) {
            for (File file : files) {
                String sql = Files.readString(file.toPath());
                Matcher matcher = firstTable.matcher(sql);
                if (!matcher.find()) {
                    continue;
                }
                try (ResultSet rs = connection.getMetaData().getTables(null, connection.getSchema(), matcher.group(1).toLowerCase(), null)) {
                    if (rs.next()) {
                        continue;
                    }
                }
                statement.execute(sql);
            }
        }
        MetaDataUtil.clearCache();
    }
}
