// Stand-in for the installer host's bean base (com.installshield.wizard): bean id, wizard, $P(...) resolution, event log and build hook.
package com.installshield.wizard;

public abstract class WizardBean {

    private String beanId;
    Wizard wizard;

    public String getBeanId() {
        return beanId;
    }

    void setBeanId(String beanId) {
        this.beanId = beanId;
    }

    public Wizard getWizard() {
        return wizard;
    }

    public String resolveString(String text) {
        return wizard.resolveString(text);
    }

    public void logEvent(Object source, String type, Object message) {
        System.err.println(type + " " + source.getClass().getSimpleName() + ": " + message);
    }

    /** Packs what the bean needs into the installer; a bean with nothing to pack keeps this. */
    public void build(WizardBuilderSupport support) {
    }
}
