// Example of the installer host's part for the part 007 beans: builds them with bean properties from a file and runs them in installer order.
package com.installshield.wizard;

import com.adventnet.ismp.beans.CustomInputFieldValidator;
import com.adventnet.ismp.beans.GetRequiredDateWizardAction;
import com.adventnet.ismp.beans.PostInstallSummaryPanel;
import com.adventnet.ismp.beans.SendMailPanel;
import com.adventnet.ismp.beans.SendMailWizardAction;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.ConsoleWizardUI;
import com.installshield.wizard.swing.SwingWizardUI;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanel;

import java.awt.GraphicsEnvironment;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * Usage: ExampleInstaller stubs/example/installer.properties, run from the repository root. Keys
 * <beanId>.<property> set bean properties, all keys are $P(...) values. The send-mail panel is
 * shown in Swing form too when a display is available.
 */
public class ExampleInstaller {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
            properties.load(in);
        }
        ConsoleWizardUI console = new ConsoleWizardUI(new TTYDisplay());
        Wizard wizard = new Wizard(properties.getProperty("title"), console, properties);
        GetRequiredDateWizardAction date = wizard.add("date", new GetRequiredDateWizardAction());
        SendMailPanel sendMail = wizard.add("sendMail", new SendMailPanel());
        sendMail.setFields(new UserInputField("name", "Name", ""), new UserInputField("mail", "E-mail", ""),
                new UserInputField("phone", "Phone", ""), new UserInputField("company", "Company", ""),
                new UserInputField("country", "Country", ""));
        SendMailWizardAction sendMailAction = wizard.add("sendMailAction", new SendMailWizardAction());
        PostInstallSummaryPanel summary = wizard.add("summary", new PostInstallSummaryPanel());
        UserInputPanel settings = wizard.add("settings", new UserInputPanel());
        settings.setFields(checked("port", "Web server port", "int"), checked("admin", "Administrator", "notnull"),
                checked("logFile", "Log file to import", "fileexist"), checked("server", "Server IP address", "ipcheck"),
                checked("adminMail", "Administrator e-mail", "emailcheck"));
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String[] key = entry.getKey().toString().split("\\.", 2);
            for (WizardBean bean : new WizardBean[] {date, sendMail, sendMailAction, summary, settings}) {
                if (key.length == 2 && key[0].equals(bean.getBeanId())) {
                    set(bean, key[1], entry.getValue().toString());
                }
            }
        }
        wizard.addService("productService", new ProductService(properties.getProperty("productName"), properties.getProperty("installDir")));
        if (!wizard.build()) {
            throw new IllegalStateException("the build was cancelled");
        }

        date.execute(new WizardBeanEvent(console));
        System.out.println("date: " + date.getDate());
        console.display(sendMail);
        if (!GraphicsEnvironment.isHeadless()) {
            System.out.println("Swing form left with " + new SwingWizardUI().display(sendMail));
        }
        System.out.println("skip: " + sendMail.isSkip() + ", cancel: " + sendMail.isCancel());
        if (!sendMail.isSkip() && !sendMail.isCancel()) {
            sendMailAction.execute(new WizardBeanEvent(console));
        }
        console.display(summary);
        console.display(settings);
    }

    private static UserInputField checked(String name, String caption, String validatorData) {
        UserInputField field = new UserInputField(name, caption, "");
        field.setValidator(new CustomInputFieldValidator(), validatorData);
        return field;
    }

    private static void set(WizardBean bean, String property, String value) throws Exception {
        for (PropertyDescriptor descriptor : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
            if (descriptor.getName().equals(property) && descriptor.getWriteMethod() != null) {
                Class<?> type = descriptor.getPropertyType();
                descriptor.getWriteMethod().invoke(bean, type == boolean.class ? Boolean.valueOf(value)
                        : type == String[].class ? value.split(",") : value);
            }
        }
    }
}
