// Stand-in for the installer host's wizard (com.installshield.wizard): title, UI, beans in order, $P(...) values, services and packed resources.
package com.installshield.wizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Wizard {

    private static final Pattern PROPERTY = Pattern.compile("\\$P\\(([^)]*)\\)");

    private final String title;
    private final WizardUI ui;
    private final Properties properties;
    private final List<WizardBean> beans = new ArrayList<>();
    final Map<String, Object> services = new HashMap<>();
    final Map<String, byte[]> resources = new HashMap<>();
    WizardBean currentBean;

    public Wizard(String title, WizardUI ui, Properties properties) {
        this.title = title;
        this.ui = ui;
        this.properties = properties;
        ui.wizard = this;
    }

    public <T extends WizardBean> T add(String beanId, T bean) {
        bean.setBeanId(beanId);
        bean.wizard = this;
        beans.add(bean);
        return bean;
    }

    public void addService(String name, Object service) {
        services.put(name, service);
    }

    /** Builds every bean; false when one of them cancelled the build. */
    public boolean build() {
        WizardBuilderSupport support = new WizardBuilderSupport(this);
        for (WizardBean bean : beans) {
            bean.build(support);
        }
        return !support.isBuildCanceled();
    }

    public String getTitle() {
        return title;
    }

    public WizardUI getUI() {
        return ui;
    }

    /** The $P(...) values; a user-input panel adds its fields here as <beanId>.<field>. */
    public Properties getProperties() {
        return properties;
    }

    public WizardBean getCurrentBean() {
        return currentBean;
    }

    public Iterator getIterator() {
        return new Iterator();
    }

    /** Replaces each $P(name) with the value of name, or with nothing when it has none. */
    public String resolveString(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PROPERTY.matcher(text);
        StringBuilder resolved = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(properties.getProperty(matcher.group(1), "")));
        }
        return matcher.appendTail(resolved).toString();
    }

    /** Walks the beans in the order they were added. */
    public class Iterator {

        public WizardBean getNext(WizardBean bean) {
            int next = beans.indexOf(bean) + 1;
            return next < beans.size() ? beans.get(next) : end();
        }

        public WizardBean end() {
            return null;
        }
    }
}
