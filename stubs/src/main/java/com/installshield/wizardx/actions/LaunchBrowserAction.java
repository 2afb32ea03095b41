// Stand-in for the installer host's browser-launch action (com.installshield.wizardx.actions.LaunchBrowserAction): holds the URL to open.
package com.installshield.wizardx.actions;

import com.installshield.wizard.WizardAction;

public class LaunchBrowserAction extends WizardAction {

    private String launchURL = "";

    public void setLaunchURL(String launchURL) {
        this.launchURL = launchURL;
    }

    public String getLaunchURL() {
        return launchURL;
    }
}
