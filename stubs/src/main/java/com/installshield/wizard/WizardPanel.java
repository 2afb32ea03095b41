// Stand-in for the installer host's panel bean (com.installshield.wizard.WizardPanel): description, services and packed resources.
package com.installshield.wizard;

import com.installshield.wizard.service.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class WizardPanel extends WizardBean {

    private String description = "";

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Object getService(String name) throws ServiceException {
        Object service = getWizard().services.get(name);
        if (service == null) {
            throw new ServiceException("no service " + name);
        }
        return service;
    }

    /** The resource the build packed under this name, or null. */
    public InputStream getResource(String name) {
        byte[] content = getWizard().resources.get(name);
        return content == null ? null : new ByteArrayInputStream(content);
    }

    /** Whether the panel may be left; a panel with nothing to check keeps this. */
    public boolean queryExit(WizardBeanEvent event) {
        return true;
    }

    /** Called once the panel is left; a panel with nothing to do then keeps this. */
    public void exited(WizardBeanEvent event) {
    }
}
