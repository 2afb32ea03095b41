/*
 * Shows an installation summary and lets the user choose follow-up actions, each one a class that
 * is created and filled by reflection. Five parallel arrays describe the actions: caption, class,
 * properties file, and GUI and console visibility. build requires their lengths to match and
 * packages each file and class. A display implementation sets choiceList to one visibility array,
 * the getActive methods filter the parallel arrays by it, and setSelectedValue records the user's
 * picks. On exit, each selected class is created, its fields are set from its packaged properties
 * file, and it is started on a new thread if it is Runnable.
 */
package com.adventnet.ismp.beans;

import com.adventnet.ismp.beans.utils.FileBuildUtils;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.ServiceException;

import java.lang.reflect.Field;
import java.util.StringTokenizer;
import java.util.Vector;

public class PostInstallSummaryPanel extends WizardPanel {

    private String thanksMessage = "";
    /**
     * Index i here, in classNames, propertiesFiles, showGUIChoices and showConsoleChoices all
     * describe the same follow-up action.
     */
    private String [] choiceNames = new String[0]; 
	private String [] classNames = new String[0];
	private String [] propertiesFiles = new String[0];
    private String [] showGUIChoices = new String[0];
    private String [] showConsoleChoices = new String[0];
	private boolean overrideDefaultSummary = false;
	private String successMessage = "";
	private String failureMessage = "";
	/**
	 * With overrideDefaultSummary set, this is resolved and only '0' counts as success.
	 */
	private String errorValue = "0";
	/**
	 * These are the visibility values for the current display mode, and they must be set before
	 * the getActive methods are called.
	 */
	private String [] choiceList = new String [0];
	private String [] activeCaptions = new String[0];
    private String [] activeClasses = new String[0];
    private String [] activeFiles = new String[0];
	/**
	 * exited runs active item i only when entry i equals 1.
	 */
	private int [] selectedValue = new int [0];
    private final String productURL = "/product.xml";

	public void setThanksMessage(String m){
		thanksMessage = m;
	}

	public String getThanksMessage(){
		return thanksMessage;
	}

	public void setChoiceNames(String [] names){
		choiceNames = names;
	}

	public String [] getChoiceNames(){
		return choiceNames;
	}
	
	public void setClassNames(String [] names){
		classNames = names;
	}

	public String [] getClassNames() {
		return classNames;
	}

    public void setPropertiesFiles(String [] names){
        propertiesFiles = names;
    }

    public String [] getPropertiesFiles() {
        return propertiesFiles;
    }

    public void setShowGUIChoices(String [] choices){
        showGUIChoices = choices;
    }

    public String [] getShowGUIChoices(){
        return showGUIChoices;
    }

    public void setShowConsoleChoices(String [] choices){
        showConsoleChoices = choices;
    }

    public String [] getShowConsoleChoices(){
        return showConsoleChoices;
    }

	public void setOverrideDefaultSummary(boolean b){
		overrideDefaultSummary = b;
	}

	public boolean isOverrideDefaultSummary(){
		return overrideDefaultSummary;
	}

	public void setSuccessMessage(String message){
		successMessage = message;
	}

	public String getSuccessMessage(){
		return successMessage;
	}

	public void setFailureMessage(String message){
		failureMessage = message;
	}

	public String getFailureMessage(){
		return failureMessage;
	}

	public void setErrorValue(String str){
		errorValue = str;
	}

	public String getErrorValue(){
		return errorValue;
	}	

	protected void setChoiceList(String [] choices){
		choiceList = choices;
	}

	protected void setSelectedValue(int [] sel){
		selectedValue = sel;
	}
	
	/**
	 * The list is recomputed from choiceList on each call, so it follows the latest setChoiceList.
	 */
	protected String [] getActiveCaptions(){

		activeCaptions = getActiveValues(choiceNames);
		return activeCaptions;
	}

    protected String [] getActiveClasses(){
        
        activeClasses = getActiveValues(classNames);
        return activeClasses;
    }
 
    protected String [] getActiveFiles(){

        activeFiles = getActiveValues(propertiesFiles);
        return activeFiles;
    }

	/**
	 * Returns 0 for success and 1 otherwise. Without override, success means the installStatus
	 * property resolves to '3'; with override, errorValue must resolve to '0'. A null resolution
	 * counts as failure.
	 */
	protected int getStatus(){
		
		int installStatus = 0;
		
		if(overrideDefaultSummary){
			String resStatus = resolveString(errorValue);
			logEvent(this,"dbg","actual status = " + resStatus);
			if(resStatus == null || !resStatus.equals("0")){
				installStatus = 1 ;
			}
		}
		else{
			String statusStr = resolveString("$P(installStatus)");
			logEvent(this,"dbg","status = " + statusStr);
			if(statusStr == null || !statusStr.trim().equals(new String("3"))){
				installStatus = 1 ;
			}
		}
		return installStatus;
	}
	
	//This is for console mode. for errors, installer doesn't display thanks message
	protected String getResolvedThanksMessage(){
		return resolveString(thanksMessage);
	}

	/**
	 * With override, the result is successMessage or failureMessage, picked by getStatus.
	 * Otherwise it is an HTML summary from the product service, asked for with result type 5 when
	 * more panels follow and 2 when this is the last.
	 */
	protected String getSummary(){
		
		String summary = "";
		
		if(overrideDefaultSummary){
			if(getStatus() == 0){
				summary = resolveString(successMessage);
			}
			else{
				summary = resolveString(failureMessage);
			}
		}
		else{	
			try{

				String percentWarningString = "However, the following warnings were generated:<ul><li>null</ul>";
				
				ProductService productService = (ProductService)getService("productService");
				int resultType = 2;
				if(!isLast()){
					resultType = 5;
				}
				summary = productService.getProductSummary(productURL,resultType,"html").getProperty("summary.msg");
				logEvent(this,"dbg","Summary = "+ summary);
				// A summary that ends in exactly this empty-warning block keeps only the text
				// before it.
				if(summary.endsWith(percentWarningString)){
					int index = summary.lastIndexOf(percentWarningString);
					summary = summary.substring(0, index);
				}
			}
			catch(ServiceException e){
				logEvent(this,"err",e);
				// On service failure, the summary becomes a localized error text followed by the
				// exception text.
				summary = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","errorOccured")+e;
			}
		}
		return summary;
	}
	
	public PostInstallSummaryPanel(){
		setDescription("");
	}

	public void build(WizardBuilderSupport support){

		try{
			super.build(support);	
			support.putRequiredService("productService");
			int length = showGUIChoices.length;
			// Because the arrays are indexed together, any length mismatch cancels the build.
			if(length != showConsoleChoices.length || length != choiceNames.length || length != classNames.length || length != propertiesFiles.length){
				throw new Exception("Array length should be equal");			
			}
			// FileBuildUtils is packaged because exited reads the properties files through it at
			// run time.
			support.putClass(getClass().getPackage().getName() +".utils.FileBuildUtils");
			for(int i=0;i<length;i++){
                // exited later looks each file up as the resource '<beanId>_' plus
                // FileUtils.getName of this path, so the packaging and that lookup must agree.
                FileBuildUtils.buildFile(resolveString(propertiesFiles[i]),getBeanId(),support);
				support.putClass(resolveString(classNames[i]));
			}
		}
		catch(Exception e){
			support.logEvent(this,"err",e);
			support.setBuildCanceled(true);
		}
	}

	public boolean queryExit(WizardBeanEvent event){
		
		boolean exit = false;	
		
		// Exit proceeds only when the superclass allows it.
		if(super.queryExit(event)){
			exit = true;
			for(int i=0;i<activeCaptions.length;i++){
				System.out.println(selectedValue[i]);
			}
		}
	
		return exit;
	}

	public void exited(WizardBeanEvent event){
		
		try{
            // The active lists are rebuilt from the current choiceList, so index i of the classes
            // and files matches selection entry i.
            activeCaptions = getActiveCaptions();
            activeClasses = getActiveClasses();
            activeFiles = getActiveFiles();
			// The loop walks the selection array, and the two-second pause runs after every entry,
			// selected or not.
			for(int i=0;i<selectedValue.length;i++){
				if(selectedValue[i] == 1){
					try{
					Class c = Class.forName(activeClasses[i]);
					Object o = c.newInstance();
					String content = FileBuildUtils.getfilecontent(getResource(getBeanId()+"_"+FileUtils.getName(activeFiles[i])));
					StringTokenizer lines = new StringTokenizer(content,"\n");
					String line = "";
					while(lines.hasMoreTokens()){
						line = lines.nextToken();
						// Each line is split at its first '='. A line without '=' throws, which
						// skips the rest of this choice.
						String propName = resolveString(line.substring(0,line.indexOf('=')));
						// The value is everything after the first '=', so the line 'a=b=c' sets
						// field 'a' to 'b=c'; name and value are both resolved.
						String propValue = resolveString(line.substring(line.indexOf('=')+1,line.length()));
						// getDeclaredField finds only fields the class declares itself, and set
						// succeeds only on accessible fields such as ExecScript's public ones.
						Field f = c.getDeclaredField(propName);
						logEvent(this,"dbg","Assigning "+propName+" = " + propValue);
						f.set(o,propValue);				
					}
					// A class that is not Runnable is only created and filled.
					if(o instanceof Runnable){
						Thread thread = new Thread((Runnable)o);
						thread.start();
					}
					}
					catch(Exception e){
						// A failing choice is logged, and the loop moves on to the next entry.
						logEvent(this,"err",e);
					}
				}		
				Thread.sleep(2000);
			}
		}
		catch(Exception e){
			logEvent(this,"err",e);
		}

		// The superclass exit handling still runs after errors, because both catches swallow them.
		super.exited(event);
	}
	
	/**
	 * Returns true when the iterator's next bean after the current one is the end, or when the
	 * wizard, iterator or current bean is missing.
	 */
	private boolean isLast(){
		
		boolean last = true;

		if(getWizard() != null && getWizard().getIterator() != null && getWizard().getCurrentBean() != null){
			last = (getWizard().getIterator().getNext(getWizard().getCurrentBean()) == getWizard().getIterator().end());
		}
		return last;
	}
	
	/**
	 * Keeps values[i] for each i whose choiceList entry resolves to something non-empty and not
	 * '0'; choiceList ['1','0','true'] keeps values 0 and 2. A null or empty choiceList gives an
	 * empty array, and values must be at least as long as choiceList.
	 */
	private String [] getActiveValues(String [] values){
		Vector list = new Vector();
		if(choiceList != null && choiceList.length != 0){
			for(int i =0;i<choiceList.length;i++){ 
				String value = resolveString(choiceList[i]);
				if(value != null && value.length() >  0 && !value.equals("0")){
					list.add(new String(resolveString(values[i])));
				}
			}
		}
		return (String [])list.toArray(new String[0]);	
	}
}
