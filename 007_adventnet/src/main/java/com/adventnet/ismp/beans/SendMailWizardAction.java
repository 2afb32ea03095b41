/*
 * Wizard action that posts a user's contact details as a form to an HTTP host. The bean properties
 * hold unresolved strings. execute resolves them and stops with an error log if name, mail, phone
 * and OS are all empty. Otherwise it packs six values into one tagged message string and POSTs
 * subject, message and nickname to internalUrl on url with a 20 second timeout. Exceptions and
 * status codes of 300 or more are logged rather than thrown, so the wizard continues either way.
 */
package com.adventnet.ismp.beans;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

public class SendMailWizardAction extends WizardAction {
  
    private String name = "";
    private String mail = "";
    private String phone = ""; 
    private String company = "";
    private String country = ""; 
    private String subject = "";
    private String nickName = "";
    /**
     * Passed as-is to the HTTPConnection constructor; internalUrl is the path the form is posted
     * to.
     */
    private String url = "www.mailhost.example";
    private String internalUrl = "cgi-bin/mail";
    private String osName = "";
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setMail(String mail) {
        this.mail = mail;
    }
    
    public String getMail() {
        return this.mail;
    }
    
    public void setPhone(String phone) {
        this.phone = phone;
    }
    
    public String getPhone() {
        return this.phone;
    }
    
    public void setCompany(String company) {
        this.company = company;
    }
    
    public String getCompany() {
        return this.company;
    }
    
    public void setCountry(String country) {
        this.country = country;
    }
    
    public String getCountry() {
        return this.country;
    }
    
    public void setSubject(String subject) {
        this.subject = subject;
    }
    
    public String getSubject() {
        return this.subject;
    }
    
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
    
    public String getNickName() {
        return this.nickName;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getUrl() {
        return this.url;
    }
    
    public void setInternalUrl(String internalUrl) {
        this.internalUrl = internalUrl;
    }
    
    public String getInternalUrl() {
        return this.internalUrl;
    }
    
    public void setOsName(String osName) {
        this.osName = osName;
    }
    
    public String getOsName() {
        return this.osName;
    }
    
    /**
     * Throws on "" and on whitespace-only values such as "  "; a null property throws
     * NullPointerException from equals instead.
     */
    private void checkProperty(String property, String errorString) throws Exception {
        if ((property.equals("")) || (property.trim().length() == 0)) {
            throw new Exception(errorString+" cannot be empty");
        }
    }
    
    @Override
    public void execute(WizardBeanEvent event) {
        try {

            String sName=resolveString(name);
            String sMail=resolveString(mail);
            String sPhone=resolveString(phone);
            String sOsName=resolveString(osName);


            // Sending is skipped only when all four are empty; one non-empty field, such as the
            // phone, is enough. Company and country are not checked.
            if((sName==null || sName.length()==0) && (sMail==null || sMail.length()==0) && (sPhone==null || sPhone.length()==0) && (sOsName==null || sOsName.length()==0)) {
                logEvent(this, "err", "Mail Form name, mailID, osname and phone all cannot be empty");
                return;
            }

            String sCountry=resolveString(country);
            String sCompany=resolveString(company);

            // For example, name "N", mail "M" and the rest empty give
            // "(userName)N(emailID)M(tel)(companyName)(country)(os)". A null resolved value is
            // concatenated as the text "null".
            String message = "(userName)"+sName+"(emailID)"+sMail+"(tel)"+sPhone+"(companyName)"+sCompany+"(country)"+sCountry+"(os)"+sOsName;

            String sSubject=resolveString(subject);
            String sNickName=resolveString(nickName);

            HTTPConnection con = new HTTPConnection(url);
            // 20000 milliseconds.
            con.setTimeout(20000);
            HTTPClient.NVPair e =new HTTPClient.NVPair("subject",sSubject);
            HTTPClient.NVPair m =new HTTPClient.NVPair("message",message);
            HTTPClient.NVPair n =new HTTPClient.NVPair("nickname",sNickName);
            HTTPClient.NVPair[] formData=new HTTPClient.NVPair[3];
            formData[0]=e;
            formData[1]=m;
            formData[2]=n;
            HTTPResponse rsp = con.Post(internalUrl,formData);
            int statusCode= rsp.getStatusCode();
            // Anything below 300 counts as success; 3xx, 4xx and 5xx replies are logged with their
            // body text.
            if(statusCode >=300)
            {
                logEvent(this, "err", rsp.getText());
            }
        } catch (Exception e) {
            logEvent(this, "err", e);
        }
    }
}
