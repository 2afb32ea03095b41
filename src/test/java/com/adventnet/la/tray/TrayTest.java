/*
 * Exercises the tray start programs: StartServer with its splash screen, a separate
 * trayhost.ExampleTrayHost process, StartWebClient's handling of
 * conf/client_startup_settings.properties, and MemoryConfig's rewrite of server/conf/wrapper.conf.
 * Browser launches are detected through logs/browser.log, which must hold the server's /event URL.
 */
package com.adventnet.la.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JProgressBar;
import javax.swing.JWindow;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class TrayTest {

    /** The tray host's settings with their paths made absolute, as for a host running in the server home. */
    private static Properties traySettings(ServerHome home) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(home.file("conf/tray.properties"))) {
            settings.load(in);
        }
        for (String key : new String[] {"SplashImageFileName", "WebServerPortFileName", "StartupMsgsFileName", "client_startup_settings_filename", "command"}) {
            settings.setProperty(key, home.file(settings.getProperty(key)).toString());
        }
        return settings;
    }

    private static Properties load(Path file) throws Exception {
        return StartupUtil.getProperties(file.toString());
    }

    /**
     * Polls the condition every 50 ms until it holds or the time runs out, then calls it once more
     * and returns that answer, so a condition that turns true at the deadline still counts.
     */
    private static boolean within(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return condition.call();
    }

    /**
     * Returns the first JProgressBar placed directly in the content pane of any visible JWindow,
     * or null when no such splash is showing; bars nested deeper are not found.
     */
    private static JProgressBar visibleSplashBar() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JWindow && window.isVisible()) {
                for (Component c : ((JWindow) window).getContentPane().getComponents()) {
                    if (c instanceof JProgressBar) {
                        return (JProgressBar) c;
                    }
                }
            }
        }
        return null;
    }

    @Test
    void trayStartShowsTheSplashUntilTheServerAnswers() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        try (ServerHome home = new ServerHome()) {
            home.useInProcess();
            // The start is expected to copy this file from patch/startup/conf to conf/patched.txt.
            home.write("patch/startup/conf/patched.txt", "patched");
            AtomicReference<String> splashText = new AtomicReference<>();
            // Watches the splash on a separate thread while executeProgram runs and keeps the
            // first bar text that is not a percentage. Because it is a daemon thread, it does not
            // keep the JVM alive if that text never appears.
            Thread watcher = new Thread(() -> {
                while (splashText.get() == null) {
                    JProgressBar bar = visibleSplashBar();
                    if (bar != null && !bar.getString().endsWith("%")) { // before the first message, the bar shows its percentage
                        splashText.set(bar.getString());
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            watcher.setDaemon(true);
            watcher.start();

            new StartServer().executeProgram(traySettings(home), new String[0]);

            assertEquals("LogAnalyzerServerRunning", home.get("/event/servlet/LAServerStatusServlet"));
            assertEquals("Starting the server", splashText.get());
            assertEquals("patched", Files.readString(home.file("conf/patched.txt")));
            assertTrue(within(5000, () -> visibleSplashBar() == null), "splash still shown");
        }
    }

    @Test
    void trayHostStartsWithoutSplashOnceAndOpensTheWebClient() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.write("conf/client_startup_settings.properties", "LAUNCH_SPLASH_SCREEN=false\nLAUNCH_BROWSER_CLIENT=true\nLAUNCH_TRAY_ICON=true\n");
            // The host runs as its own process, and a browser.log appearing within 90 seconds
            // shows that the start got as far as opening the web client.
            home.java("trayhost.ExampleTrayHost", "conf/tray.properties");
            Path browserLog = home.file("logs/browser.log");
            assertTrue(within(90_000, () -> Files.exists(browserLog)), home.output());

            assertEquals("LogAnalyzerServerRunning", home.get("/event/servlet/LAServerStatusServlet"));
            assertFalse(home.output().contains("Splash image is available"), home.output());
            // LAUNCH_SPLASH_SCREEN reads true again afterwards, so the splash was skipped for this
            // one start only.
            assertEquals("true", load(home.file("conf/client_startup_settings.properties")).getProperty("LAUNCH_SPLASH_SCREEN"));
            assertTrue(within(5000, () -> Files.readString(browserLog).equals("http://localhost:" + home.port + "/event\n")));
        }
    }

    @Test
    void webClientRunsTheBrowserWithTheServerUrlUnlessSettingsSayNo() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.useInProcess();
            Path settingsFile = home.file("conf/client_startup_settings.properties");
            Path browserLog = home.file("logs/browser.log");
            // With every flag false, the first run only resets all three flags to true and opens
            // no browser; the second run reads true and opens it.
            home.write("conf/client_startup_settings.properties", "LAUNCH_SPLASH_SCREEN=false\nLAUNCH_BROWSER_CLIENT=false\nLAUNCH_TRAY_ICON=false\n");

            new StartWebClient().executeProgram(traySettings(home), new String[0]);
            Properties reset = load(settingsFile);
            for (String key : new String[] {"LAUNCH_SPLASH_SCREEN", "LAUNCH_BROWSER_CLIENT", "LAUNCH_TRAY_ICON"}) {
                assertEquals("true", reset.getProperty(key), key);
            }
            assertFalse(Files.exists(browserLog));

            new StartWebClient().executeProgram(traySettings(home), new String[0]);
            // Waiting for the trailing newline avoids reading browser.log while its line is still
            // being written.
            assertTrue(within(10_000, () -> Files.exists(browserLog) && Files.readString(browserLog).endsWith("\n")));
            assertEquals("http://localhost:" + home.port + "/event\n", Files.readString(browserLog));
        }
    }

    @Test
    void memoryConfigRaisesTheHeapWithABackupAndSkipsSmallGrowth() throws Exception {
        try (ServerHome home = new ServerHome()) {
            Path wrapperConf = home.file("server/conf/wrapper.conf");
            // MemoryConfig.main gets no arguments, so the home and the RAM size reach it only
            // through these system properties, which stay set for later tests in this JVM.
            System.setProperty("product.home", home.dir.toString());
            System.setProperty("SERVER_HOME", home.dir.toString());
            // 8388608 kB is 8 GiB. With it, the maximum heap must go from 1024 to 2048, the
            // initial heap must also read 2048, and a copy must appear at backUp/wrapper.conf.
            System.setProperty("RAM_MEM", "8388608 kB");
            String before = Files.readString(wrapperConf);
            assertTrue(before.contains("wrapper.java.maxmemory = 1024"), before);

            MemoryConfig.main(new String[0]);
            String raised = Files.readString(wrapperConf);
            assertTrue(raised.contains("wrapper.java.maxmemory = 2048"), raised);
            assertTrue(raised.contains("wrapper.java.initmemory = 2048"), raised);
            assertTrue(Files.exists(home.file("backUp/wrapper.conf")));

            // 3145728 kB is 3 GiB, and with it the file must stay byte for byte as it was after
            // the raise.
            System.setProperty("RAM_MEM", "3145728 kB");
            MemoryConfig.main(new String[0]);
            assertEquals(raised, Files.readString(wrapperConf));
        }
    }
}
