/*
 * Holds one add or edit user request as String properties, plus a boolean plugin flag and a String
 * array of selected devices. Struts fills the form through the setters from request parameters of
 * the same names, and the action reads the values back through the getters. No setter checks or
 * converts its value, so each getter answers exactly what was last set, or null (false for plugin)
 * when nothing was.
 */
package com.adventnet.la.webclient;

import org.apache.struts.action.ActionForm;

/**
 * The add/edit user form of UserManagementAction: addField "true" adds the user, else the user
 * userID is edited and the request goes on to the forward named by next.
 */
public class UserManagementForm extends ActionForm {

    private String userName;
    private String userID;
    private String addField;
    private String next;
    private String password;
    private String userGroup;
    private String email;
    private String domainName;
    private String productName;
    private String licType;
    private String changePassword;
    /**
     * A primitive, so it reads false until set. JavaBeans also accepts getPlugin, rather than
     * isPlugin, as the read method of a boolean property.
     */
    private boolean plugin;
    /**
     * Null until set. When a request sends several values under this name, the whole array is set
     * at once.
     */
    private String[] selectedDevices;

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserID() { return userID; }
    public void setUserID(String userID) { this.userID = userID; }
    public String getAddField() { return addField; }
    public void setAddField(String addField) { this.addField = addField; }
    public String getNext() { return next; }
    public void setNext(String next) { this.next = next; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getUserGroup() { return userGroup; }
    public void setUserGroup(String userGroup) { this.userGroup = userGroup; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getDomainName() { return domainName; }
    public void setDomainName(String domainName) { this.domainName = domainName; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getLicType() { return licType; }
    public void setLicType(String licType) { this.licType = licType; }
    public String getChangePassword() { return changePassword; }
    public void setChangePassword(String changePassword) { this.changePassword = changePassword; }
    public boolean getPlugin() { return plugin; }
    public void setPlugin(boolean plugin) { this.plugin = plugin; }
    /**
     * The array is returned and stored as the same reference, not copied, so changing its elements
     * through the caller's reference also changes the form's.
     */
    public String[] getSelectedDevices() { return selectedDevices; }
    public void setSelectedDevices(String[] selectedDevices) { this.selectedDevices = selectedDevices; }
}
