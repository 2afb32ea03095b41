// Stand-in for the installer host's user-input field (com.installshield.wizardx.panels.UserInputField): name, caption, value and an optional validator with its data.
package com.installshield.wizardx.panels;

import java.awt.Component;

public class UserInputField {

    private final String name;
    private final String caption;
    private String value;
    private UserInputFieldValidator validator;
    private String validatorData = "";
    /** The Swing view's input for this field, when it has one. */
    Component component;

    public UserInputField(String name, String caption, String value) {
        this.name = name;
        this.caption = caption;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValidator(UserInputFieldValidator validator, String validatorData) {
        this.validator = validator;
        this.validatorData = validatorData;
        validator.field = this;
    }

    public UserInputFieldValidator getValidator() {
        return validator;
    }

    public String getValidatorData() {
        return validatorData;
    }
}
