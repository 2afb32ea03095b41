package com.adventnet.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.actions.LaunchBrowserAction;

import java.lang.reflect.Field;

/**
 * Loads a named class at run time, assigns the resolved URL to its "url" field, and starts it on a
 * new thread if it is Runnable.
 */
public class CustomLaunchBrowserAction extends LaunchBrowserAction {

    private String className = "";

    /**
    * Sets the className, the name of the class which will take the 'url' parameter
    * @param name The name of the class; it is started in a new thread if it implements Runnable.
    */
    public void setClassName(String name){
        className = name;
    }

    /**
    * Gets the className, the name of the class which will take the 'url' parameter
    */

    public String getClassName(){
        return className;
    }

    /**
    * Resolve and returns the classname
    *
    */

    private String getResolvedClassName(){
        return resolveString(className);
    }

    /**
     * Resolve and returns the urlname
     */


    private String getResolvedLaunchURL(){
        return resolveString(super.getLaunchURL());
    }

    private void checkProperty(String value,String name) throws Exception{
        if((value.equals("")) || (value.trim().length() == 0)){
            throw new Exception( name + " cannot be empty");
        }
    }

    public void build(WizardBuilderSupport support){
        try{
            super.build(support);
            // Both properties must resolve to non-blank text, or the build is cancelled.
            checkProperty(getResolvedClassName(),"className");
            checkProperty(getResolvedLaunchURL(),"urlName");
            // Packages the named class so Class.forName can find it when the installer runs.
            support.putClass(getResolvedClassName());
        } catch(Exception e){
            support.logEvent(this,"err",e);
            support.setBuildCanceled(true);
        }
    }

    public void execute(WizardBeanEvent event){
       
        String mode = getWizard().getUI().getName();    
        
        // Nothing is launched in silent or console mode.
        if ((mode.equals("silent")) || (mode.equals("console")) ) {        
          		return;
		}
        
        try{
            Class c = Class.forName(getResolvedClassName());
            // The class needs a no-argument constructor. Field.set only succeeds if "url" is
            // accessible, such as a public String field.
            Object o = c.newInstance();
            Field f = c.getDeclaredField("url");
            logEvent(this,"dbg","Assigning url = " + getResolvedLaunchURL());
            logEvent(this,"dbg","Assigning url = " + getResolvedLaunchURL());
            f.set(o,getResolvedLaunchURL());
            if(o instanceof Runnable){
                Thread thread = new Thread((Runnable)o);
                thread.start();
            }
            // Waits two seconds whether or not a thread was started. Any failure is only logged
            // and never stops the wizard.
            Thread.sleep(2000);
        } catch(Exception e){
            logEvent(this,"err",e);
        }
    }
}
