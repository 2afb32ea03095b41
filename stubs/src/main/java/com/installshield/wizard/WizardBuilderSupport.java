// Stand-in for the installer host's build step (com.installshield.wizard.WizardBuilderSupport): packs classes, services and resources into the wizard it builds.
package com.installshield.wizard;

import com.installshield.wizard.service.ServiceException;

public class WizardBuilderSupport {

    private final Wizard wizard;
    private boolean buildCanceled;

    WizardBuilderSupport(Wizard wizard) {
        this.wizard = wizard;
    }

    /** The installer runs in this JVM, so packing a class means it must load here. */
    public void putClass(String className) throws ClassNotFoundException {
        Class.forName(className);
    }

    public void putRequiredService(String name) throws ServiceException {
        if (!wizard.services.containsKey(name)) {
            throw new ServiceException("no service " + name);
        }
    }

    public void putResource(String name, byte[] content) {
        wizard.resources.put(name, content);
    }

    public void logEvent(Object source, String type, Exception e) {
        System.err.println(type + " " + source.getClass().getSimpleName() + ": " + e);
    }

    public void setBuildCanceled(boolean buildCanceled) {
        this.buildCanceled = buildCanceled;
    }

    public boolean isBuildCanceled() {
        return buildCanceled;
    }
}
