/*
 * Checks a wizard input field against a comma-separated list of rule names taken from the field's
 * validator data, with each name mapped to one check method. At build time, build cancels the
 * build when the list is blank or holds a name not in the validators array. At run time, validate
 * runs the named checks in list order and stops at the first one that fails. A failing check calls
 * displayMessage, which looks up a localized message first under a key that includes the panel
 * bean id and field name, then under the bare tag, and shows it.
 */
package com.adventnet.ismp.beans;

import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardUI;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputFieldValidator;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class CustomInputFieldValidator extends UserInputFieldValidator{
	
	/**
	 * These are the rule names build accepts, and each one has a matching branch in validate, so
	 * adding a rule means changing both places.
	 */
	private String[] validators={"int","nullorint","notnull","fileexist","ipcheck","emailcheck"};
	
	/**
	 * 
	 * @param sTitle  Title to be displayed in a message box
	 * @param sTag    Entry in the properties file in the given Package
	 * @param field    The field to be validated
	 */
	
	public void displayMessage(String sTitle,String sTag,UserInputField field){
		
		// When no user interface is available the message is skipped, but the calling check still
		// returns false.
		WizardUI ui=getUserInterface();

		if(ui!=null){
			
			selectField();

			// A blank title falls back to the wizard's resolved title; every check here passes an
			// empty title, so the fallback is what they get.
			if(sTitle==null || sTitle.trim().length()==0)
				sTitle=resolveString(ui.getWizard().getTitle());
			
			String[] args={
				resolveString(field.getName()),
				resolveString(field.getCaption())
			};

			// The specific key is tried first: bean id 'panel1', field 'port' and tag 'InvalidInt'
			// give 'CustomInputFieldValidator.panel1.port.InvalidInt'.
			String sMessage=LocalizedStringResolver.resolve("com.adventnet.ismp.beans.CustomWizardXResources","CustomInputFieldValidator."+getPanel().getBeanId()+"."+field.getName()+"."+sTag,args);

			// A missing or blank specific message falls back to the generic
			// 'CustomInputFieldValidator.<tag>' entry.
			if(sMessage==null || sMessage.trim().equals(""))
				sMessage=LocalizedStringResolver.resolve("com.adventnet.ismp.beans.CustomWizardXResources","CustomInputFieldValidator."+sTag,args);

			ui.displayUserMessage(sTitle,sMessage,3);

		}

	}
	
	/**
	 * 
	 * @param field  The field which has to be validated.	
	 * @return boolean Returns true if the field is empty or holds an integer
	 */
	
	public boolean ValidateNullOrInt(UserInputField field){

		String strValue=resolveString(field.getValue().trim());
		
		if(strValue!=null)strValue=strValue.trim();

		// Empty input counts as valid, which is what sets this rule apart from 'int'.
		if(strValue==null || strValue.length()==0)return true;

		try{
			// parseInt accepts a leading minus, so '-5' passes, while '12.0' or a number beyond
			// the int range throws and fails.
			Integer.parseInt(strValue);
			return true;
		}
		catch(NumberFormatException n){
			displayMessage("","invalidNullOrInt",field);
			return false;
		}
	}
	/**
	 * 
	 * @param field   The field which has to be validated.
	 * @return boolean Returns true if the field has some value in it.
	 */
	
	public boolean ValidateAsNotNull(UserInputField field){

		String strValue=resolveString(field.getValue().trim());
		
		
		// Input made only of whitespace fails.
		if(strValue!=null && strValue.trim().length()>0) 
			return true;
		
		displayMessage("","NotNull",field);
		
		return false;
		
	}

	
	public boolean ValidateAsInt(UserInputField field){

		boolean bIsInt=true;
		
		String strValue=resolveString(field.getValue().trim());

		if(strValue==null)bIsInt=false;

		else{
			strValue=strValue.trim();

			if(strValue.length()==0)bIsInt=false;

			else{
				try{
					Integer.parseInt(strValue);
				}
				catch(NumberFormatException n){
					bIsInt=false;
				}
			}
		}

		// Null, empty and non-integer values all produce the same single 'InvalidInt' message.
		if(!bIsInt){
			displayMessage("","InvalidInt",field);
		}

		return bIsInt;

	}
	
	public boolean ValidateAsExistingFile(UserInputField field) {
 
		int executable = 1;
		
		String strValue=resolveString(field.getValue().trim());
		
		// An empty value gives a File with an empty path, which does not exist, so the check
		// fails; a directory also fails because isFile is required.
		File tesFile=new File(strValue);
		
		boolean bExists=( tesFile.exists() && tesFile.isFile() );
		
		if (!bExists)
			displayMessage("","FileNotExist",field);
		
		return bExists;

	}
	
	public boolean ValidateAsIpAddress(UserInputField field) {

		boolean bIsCorrect;

		String strValue=resolveString(field.getValue().trim());
		
		StringTokenizer tokenizer=new StringTokenizer(strValue,".");

		int localtkncnt = tokenizer.countTokens();

		// StringTokenizer drops empty tokens, so '1..2.3.4' still counts four parts; the leading,
		// trailing and doubled dot tests reject such input.
		if (localtkncnt != 4 || strValue.startsWith(".") || strValue.endsWith(".") || strValue.indexOf("..")>=0)
		{
			displayMessage("","InvalidIP",field);
			return false;
		}
		else
		{
			while (tokenizer.hasMoreTokens())
			{
 
				// Each part is trimmed before parsing, so ' 10' is accepted, while '256' or '-1'
				// fails the 0 to 255 range.
				String part = tokenizer.nextToken().trim();

				try{
					
					int v=Integer.parseInt(part);

					bIsCorrect=(v>=0 && v<=255);

				} catch (NumberFormatException e) {
					bIsCorrect = false;
				}

				if (!bIsCorrect)
				{
					displayMessage("","InvalidIP",field);
					return false;
				}
			}

		}

		return true;
	}
	
	public boolean ValidateAsEmail(UserInputField field) {
 
		String strValue=resolveString(field.getValue().trim());

		boolean bExists = Pattern.compile("^[a-z0-9]([-a-z0-9_.+]*)@([-a-z0-9_.]+)(\\.[a-z]{2,}){1,2}$",Pattern.CASE_INSENSITIVE).matcher(strValue).matches();
		
		if(!bExists)
			displayMessage("","Invalid_EmailID",field);
		
		return bExists;

	}
	
	/**
	 * A blank value throws; a null value throws NullPointerException from equals, which build's
	 * catch handles the same way.
	 */
	private void checkProperty(String value,String name) throws Exception{

		if((value.equals("")) || (value.trim().length() == 0)){
			throw new Exception( name + " cannot be empty");
		}
	}
	
	public void build(WizardBuilderSupport support){

		try{

			UserInputField field=getField();
			
			String validatorTypes=resolveString(field.getValidatorData().trim());
			
			checkProperty(validatorTypes,"Validator Type");
			
			String token="";
			
			StringTokenizer tkn=new StringTokenizer(validatorTypes,",");
			
			List rules=Arrays.asList(validators);
			
			// Each name is trimmed before lookup, so 'int, notnull' is accepted, but the
			// comparison is case-sensitive, so 'Int' cancels the build.
			while(tkn.hasMoreTokens()){
				
				if(!rules.contains(tkn.nextToken().trim()))
					throw new Exception("Validator Type given for "+field.getName()+" is not in the validators list available...");

			}
		} catch(Exception e){
			// Any problem, including a null from resolution, is logged as an error and cancels the
			// build.
			support.logEvent(this,"err",e);
			support.setBuildCanceled(true);
		}

	}

	/**
	 * Returns false for empty validator data and at the first failing check, and names not in the
	 * dispatch chain are skipped; with 'notnull,int' an empty field shows only the NotNull
	 * message.
	 */
	public boolean validate(){
		
		boolean bValidFields=false;
		
		UserInputField field=getField();
		
		String token="";
		
		String validatorData=resolveString(field.getValidatorData().trim());
		
		if(validatorData==null)return false;
		
		if(validatorData.length()==0)return false;
		
		StringTokenizer tkn=new StringTokenizer(validatorData,",");
		
		while(tkn.hasMoreTokens()){

			token=tkn.nextToken();

			if(token==null)return bValidFields;
			
			token=token.trim();
			
			if(token.equals("nullorint")){
			
				if(!ValidateNullOrInt(field))return bValidFields;
			
			}else
			if(token.equals("notnull")){
				
				if(!ValidateAsNotNull(field))return bValidFields;

			}else
			if(token.equals("int")){

				if(!ValidateAsInt(field))return bValidFields;
			
			}else
			if(token.equals("fileexist")){

				if(!ValidateAsExistingFile(field))return bValidFields;
			
			}else
			if(token.equals("ipcheck")){

				if(!ValidateAsIpAddress(field))return bValidFields;
			
			}else
			if(token.equals("emailcheck")){

				if(!ValidateAsEmail(field))return bValidFields;
			
			}
			
		}
		
		// Reached only when every listed check has passed.
		bValidFields=true;
		
		return bValidFields;
		
	}
	
	
}
