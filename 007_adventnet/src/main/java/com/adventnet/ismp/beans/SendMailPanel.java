/*
 * Model shared by the console and Swing views of a mail panel, holding three flags: skipneeded
 * chooses whether the middle button offers Skip or Cancel, and skip and cancel record which of the
 * two the user picked. Skip and cancel can only be set through protected setters, by subclasses or
 * classes in this package.
 */
package com.adventnet.ismp.beans;

import com.installshield.wizardx.panels.UserInputPanel;

public class SendMailPanel extends UserInputPanel
{
    private boolean skipneeded;
    private boolean skip;
    private boolean cancel=false;

    protected void setSkip(boolean skip)
    {
        this.skip=skip;
    }

    public boolean  isSkip()
    {
        return skip;
    }

    public void setSkipNeeded(boolean skipneeded)
    {
        this.skipneeded=skipneeded;
    }

    public boolean isSkipNeeded()
    {
        return skipneeded;
    }

    protected void setCancel(boolean cancel)
    {
        this.cancel=cancel;
    }

    public boolean isCancel()
    {
        return cancel;
    }

    public SendMailPanel()
    {
        skip=false;
    }
}
