// Stand-in for the framework's start class (com.adventnet.mfw.Starter): loads conf/system_properties.conf and starts the server class it names.
package com.adventnet.mfw;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class Starter {

    /** Key in conf/system_properties.conf naming the Server subclass to start. */
    public static final String SERVER_CLASS = "ServerClass";

    /** Set once the server class's startServer has returned, that is once every start step has run. */
    private static volatile boolean started;

    public static boolean isStarted() {
        return started;
    }

    /** Declares Exception only: the tray's StartServer calls it and catches Exception. */
    public static void main(String[] args) throws Exception {
        String home = System.getProperty("server.home", ".");
        System.setProperty("server.home", home);
        System.setProperty("server.dir", new File(home).getAbsolutePath());
        Properties sysProps = new Properties();
        File conf = new File(home, "conf" + File.separator + "system_properties.conf");
        if (conf.exists()) {
            try (InputStream in = new FileInputStream(conf)) {
                sysProps.load(in);
            }
        }
        for (String key : sysProps.stringPropertyNames()) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, sysProps.getProperty(key).trim());
            }
        }
        String serverClass = System.getProperty(SERVER_CLASS, Server.class.getName());
        Server server = (Server) Class.forName(serverClass).getDeclaredConstructor().newInstance();
        try {
            server.startServer(new Properties());
            started = true;
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }
}
