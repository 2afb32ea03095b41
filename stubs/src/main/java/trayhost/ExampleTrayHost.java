// Stand-in for the tray host program (not rebuilt): reads its settings file and runs the tray actions StartServer, then StartWebClient.
package trayhost;

import com.adventnet.la.tray.InvokeClass;
import com.adventnet.la.tray.StartServer;
import com.adventnet.la.tray.StartWebClient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ExampleTrayHost {

    /** Argument: the settings file (default conf/tray.properties); run in the server home. */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "conf/tray.properties")) {
            settings.load(in);
        }
        InvokeClass[] actions = { new StartServer(), new StartWebClient() };
        for (InvokeClass action : actions) {
            action.executeProgram(settings, new String[0]);
        }
    }
}
