/*
 * Drives the installer's wizard beans through scripted console wizards, and in one test through a
 * Swing window. The beans covered are the date action, the send-mail panel and action, the browser
 * launch action, the post-install summary panel and the input field validator. Each console wizard
 * reads its answers from a prepared string and prints into the shared out buffer, so the
 * assertions compare printed text. Some tests stand in for outside services: a local HTTP endpoint
 * receives the mail post, and a shell script in a temporary directory records that it ran.
 */
package com.adventnet.ismp.beans;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.installshield.product.service.product.ProductService;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.console.ConsoleWizardUI;
import com.installshield.wizard.swing.SwingWizardUI;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanel;
import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import HTTPClient.HTTPConnection;

class InstallerBeansTest {

    /**
     * Shared by every console wizard one test creates, so validate resets it before each check.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * The input string holds all console replies in advance, one per line.
     */
    private Wizard consoleWizard(String input, Properties properties) {
        TTYDisplay display = new TTYDisplay(new ByteArrayInputStream(input.getBytes(UTF_8)), new PrintStream(out, true));
        return new Wizard("Setup", new ConsoleWizardUI(display), properties);
    }

    @Test
    void dateActionPutsTodayInItsFormatAndBuildRefusesABlankFormat() {
        Properties properties = new Properties();
        properties.setProperty("dateFormat", "yyyy-MM-dd");
        Wizard wizard = consoleWizard("", properties);
        GetRequiredDateWizardAction date = wizard.add("date", new GetRequiredDateWizardAction());
        // $P(dateFormat) resolves from the wizard properties to yyyy-MM-dd, which gives the same
        // text as LocalDate's ISO form.
        date.setFormat("$P(dateFormat)");
        assertTrue(wizard.build());
        date.execute(new WizardBeanEvent(wizard.getUI()));
        assertEquals(LocalDate.now().toString(), date.getDate());

        // q is no SimpleDateFormat letter; the test expects the action then to fall back to
        // MMddyy.
        date.setFormat("qq");
        date.execute(new WizardBeanEvent(wizard.getUI()));
        assertEquals(new SimpleDateFormat("MMddyy").format(new Date()), date.getDate());

        // A blank format makes build return false rather than throw.
        date.setFormat(" ");
        assertFalse(wizard.build());
    }

    /**
     * The answer plus a newline is the one console reply the panel reads before display returns.
     */
    private SendMailPanel showSendMailOnConsole(boolean skipNeeded, String answer) throws Exception {
        Wizard wizard = consoleWizard(answer + "\n", new Properties());
        SendMailPanel panel = wizard.add("sendMail", new SendMailPanel());
        panel.setSkipNeeded(skipNeeded);
        ((ConsoleWizardUI) wizard.getUI()).display(panel);
        return panel;
    }

    @Test
    void sendMailConsoleViewRecordsSkipAndCancel() throws Exception {
        // Reply 2 counts as Skip when skipping is offered and as Cancel otherwise; an empty reply
        // sets neither flag.
        assertTrue(showSendMailOnConsole(true, "2").isSkip());
        SendMailPanel cancelled = showSendMailOnConsole(false, "2");
        assertTrue(cancelled.isCancel());
        assertFalse(cancelled.isSkip());
        SendMailPanel next = showSendMailOnConsole(true, "");
        assertFalse(next.isSkip() || next.isCancel());
    }

    /**
     * The helper thread waits until the navigation cancel button is on screen, then clicks it on
     * the event thread. Display is still expected to answer "next", and the button text shows
     * whether it was labelled Skip or Cancel.
     */
    private SendMailPanel showSendMailInSwing(boolean skipNeeded, String label) throws Exception {
        SwingWizardUI ui = new SwingWizardUI();
        SendMailPanel panel = new Wizard("Setup", ui, new Properties()).add("sendMail", new SendMailPanel());
        panel.setSkipNeeded(skipNeeded);
        JButton cancel = ui.getNavigationController().cancel();
        Thread clicker = new Thread(() -> {
            while (!cancel.isShowing()) {
                Thread.onSpinWait();
            }
            SwingUtilities.invokeLater(cancel::doClick);
        });
        // Daemon, so a click that never happens cannot keep the JVM alive.
        clicker.setDaemon(true);
        clicker.start();
        assertEquals("next", ui.display(panel));
        assertEquals(label, cancel.getText());
        return panel;
    }

    /** Opens a window: needs a display (Xvfb in CI). */
    @Test
    @Timeout(60)
    void sendMailSwingViewRecordsSkipAndCancel() throws Exception {
        // Skips rather than fails when no display is present.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        assertTrue(showSendMailInSwing(true, "Skip").isSkip());
        SendMailPanel cancelled = showSendMailInSwing(false, "Cancel");
        assertTrue(cancelled.isCancel());
        assertFalse(cancelled.isSkip());
    }

    @Test
    void sendMailActionPostsTheDetailsToTheMailEndpoint() throws Exception {
        // A copy-on-write list, because the handler adds from the server's thread while the test
        // reads.
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port; backlog 0 takes the system default.
        HttpServer endpoint = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        endpoint.createContext("/cgi-bin/mail", exchange -> {
            // The form body is URL-decoded so the expectation can be plain text.
            received.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        endpoint.start();
        // The action's mail host is reached through this machine.
        HTTPConnection.setProxyServer("localhost", endpoint.getAddress().getPort());
        try {
            Properties properties = new Properties();
            properties.setProperty("sendMail.name", "Ann");
            Wizard wizard = consoleWizard("", properties);
            SendMailWizardAction action = wizard.add("sendMailAction", new SendMailWizardAction());
            action.setName("$P(sendMail.name)");
            action.setMail("ann@example.com");
            action.setSubject("Installed");
            action.setNickName("installer");
            action.execute(new WizardBeanEvent(wizard.getUI()));
            // The message joins every field after a bracketed tag, empty ones too; the name is
            // resolved from $P(sendMail.name).
            assertEquals(List.of("subject=Installed&message=(userName)Ann(emailID)ann@example.com(tel)(companyName)(country)(os)&nickname=installer"), received);

            // With name and mail empty the action posts nothing, so the count stays at one.
            action.setName("");
            action.setMail("");
            action.execute(new WizardBeanEvent(wizard.getUI()));
            assertEquals(1, received.size());
        } finally {
            // The proxy is a static HTTPClient setting, so it is reset in finally to keep it out
            // of later tests.
            HTTPConnection.setProxyServer(null, 0);
            endpoint.stop(0);
        }
    }

    /** Records the URLs it is run with. */
    static class Opener implements Runnable {
        /**
         * Static, so what the instances the action creates record can be seen here; it is never
         * cleared, so entries from every run add up.
         */
        static final List<String> OPENED = new CopyOnWriteArrayList<>();
        /**
         * Run only records this field, so the expected URL shows that the action set it before
         * running.
         */
        public String url;

        @Override
        public void run() {
            OPENED.add(url);
        }
    }

    /**
     * Opener stands in for the class the action runs; $P(port) resolves from the wizard
     * properties.
     */
    private static void launch(Wizard wizard) {
        CustomLaunchBrowserAction action = wizard.add("launch", new CustomLaunchBrowserAction());
        action.setClassName(Opener.class.getName());
        action.setLaunchURL("http://localhost:$P(port)/event");
        assertTrue(wizard.build());
        action.execute(new WizardBeanEvent(wizard.getUI()));
    }

    @Test
    void launchActionSetsTheUrlOfTheNamedClassAndRunsItOutsideConsoleMode() {
        Properties properties = new Properties();
        properties.setProperty("port", "8400");
        launch(consoleWizard("", properties));
        // Under the console UI nothing is run.
        assertEquals(List.of(), Opener.OPENED);
        launch(new Wizard("Setup", new SwingWizardUI(), properties));
        // Under the Swing UI the URL, resolved to port 8400, is recorded exactly once.
        assertEquals(List.of("http://localhost:8400/event"), Opener.OPENED);
    }

    /**
     * The script writes "done" into the file named by its first argument; the settings file runs
     * it through sh, with that argument built from $P(installDir).
     */
    private PostInstallSummaryPanel summaryWithScript(Wizard wizard, Path dir) throws Exception {
        Path script = dir.resolve("post.sh");
        Files.writeString(script, "echo done > \"$1\"\n");
        Path settings = dir.resolve("post.properties");
        Files.writeString(settings, "cmd=sh\nargs=" + script + " $P(installDir)/installed.txt\n");
        wizard.addService("productService", new ProductService("Log server", dir.toString()));
        PostInstallSummaryPanel summary = wizard.add("summary", new PostInstallSummaryPanel());
        // The & is dropped from the printed choice, as the summary test's expected text shows.
        summary.setChoiceNames(new String[] {"&Run the script"});
        summary.setClassNames(new String[] {ExecScript.class.getName()});
        summary.setPropertiesFiles(new String[] {settings.toString()});
        summary.setShowGUIChoices(new String[] {"1"});
        summary.setShowConsoleChoices(new String[] {"1"});
        summary.setThanksMessage("Thanks.");
        assertTrue(wizard.build());
        // The settings file is deleted once build has passed, so the panel must have read it
        // during build.
        Files.delete(settings);
        return summary;
    }

    @Test
    void summaryComesFromTheProductServiceAndTheCheckedScriptRunsWithItsFields(@TempDir Path dir) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("installStatus", "3");
        properties.setProperty("installDir", dir.toString());
        // The console reply 1 ticks the first choice.
        Wizard wizard = consoleWizard("1\n", properties);
        ((ConsoleWizardUI) wizard.getUI()).display(summaryWithScript(wizard, dir));
        // The heading is built from the name and directory given to ProductService.
        assertTrue(out.toString().startsWith("<b>Log server</b> is installed in <b>" + dir + "</b>.[ ] 1 - Run the script"), out.toString());
        Path installed = dir.resolve("installed.txt");
        // Polls up to 100 times, 100 ms apart (about 10 s), because the script runs in its own
        // process and may finish after display returns.
        for (int i = 0; i < 100 && !(Files.exists(installed) && Files.size(installed) > 0); i++) {
            Thread.sleep(100);
        }
        assertEquals("done", Files.readString(installed).trim());
    }

    @Test
    void failedInstallOffersNoChoices(@TempDir Path dir) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("installStatus", "1");
        Wizard wizard = consoleWizard("", properties);
        ((ConsoleWizardUI) wizard.getUI()).display(summaryWithScript(wizard, dir));
        // The test expects installStatus 1 to hide both the choices and the thanks message.
        assertFalse(out.toString().contains("Run the script") || out.toString().contains("Thanks."), out.toString());
        assertFalse(Files.exists(dir.resolve("installed.txt")));
    }

    /** The message the validator shows for the value, "" when it passes. */
    private String validate(String validatorData, String value) {
        // Without the reset, text from an earlier call would leak into this one's result.
        out.reset();
        Wizard wizard = consoleWizard("", new Properties());
        UserInputPanel panel = wizard.add("settings", new UserInputPanel());
        UserInputField field = new UserInputField("port", "Port", value);
        field.setValidator(new CustomInputFieldValidator(), validatorData);
        panel.setFields(field);
        assertTrue(wizard.build());
        // queryExit must pass exactly when the validator printed nothing.
        assertEquals(panel.queryExit(new WizardBeanEvent(wizard.getUI())), out.size() == 0);
        return out.toString().trim();
    }

    @Test
    void validatorPassesGoodValuesAndShowsTheBundleMessageForBadOnes(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("a.log"), "x");
        assertEquals("", validate("int", "8400"));
        // Messages begin with the wizard title and name the field by its label.
        assertEquals("Setup: Port must be a whole number.", validate("int", "84x"));
        assertEquals("", validate("notnull", "root"));
        assertEquals("Setup: Port must not be empty.", validate("notnull", " "));
        assertEquals("", validate("fileexist", file.toString()));
        // A directory fails fileexist.
        assertEquals("Setup: Port must name an existing file.", validate("fileexist", dir.toString()));
        assertEquals("", validate("ipcheck", "10.0.0.255"));
        // 256 is beyond the 0 to 255 range.
        assertEquals("Setup: Port must be an IP address: four numbers from 0 to 255 separated by dots.", validate("ipcheck", "10.0.0.256"));
        assertEquals("", validate("emailcheck", "admin@example.com"));
        assertEquals("Setup: Port must be an e-mail address.", validate("emailcheck", "admin@example"));
        // Checks run in order and the first failure stops them.
        assertEquals("Setup: Port must not be empty.", validate("notnull, emailcheck", ""));
    }

    @Test
    void validatorWithAnUnknownCheckCancelsTheBuild() {
        Wizard wizard = consoleWizard("", new Properties());
        UserInputField field = new UserInputField("port", "Port", "8400");
        // The checks are comma-separated; number is not one of them.
        field.setValidator(new CustomInputFieldValidator(), "int,number");
        wizard.add("settings", new UserInputPanel()).setFields(field);
        assertFalse(wizard.build());
    }
}
