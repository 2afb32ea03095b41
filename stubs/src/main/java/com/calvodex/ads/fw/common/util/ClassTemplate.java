// Stand-in for the framework's class template (com.calvodex.ads.fw.common.util.ClassTemplate): the parts of a class that ClassGenerator compiles.
package com.calvodex.ads.fw.common.util;

import java.util.ArrayList;
import java.util.List;

/** A public class named getClassName(), with the field declarations and the method source set here. */
public class ClassTemplate {

    private String className;
    private String classFileLocation;
    private boolean writeToFile;
    private List<String> fields = new ArrayList<>();
    private String method = "";

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /** The folder the .class file is written to when setWriteToFile(true). */
    public void setClassFileLocation(String classFileLocation) {
        this.classFileLocation = classFileLocation;
    }

    public String getClassFileLocation() {
        return classFileLocation;
    }

    public void setWriteToFile(boolean writeToFile) {
        this.writeToFile = writeToFile;
    }

    public boolean isWriteToFile() {
        return writeToFile;
    }

    /** Each entry is one complete field declaration. */
    public void setFields(ArrayList<String> fields) {
        this.fields = new ArrayList<>(fields);
    }

    public List<String> getFields() {
        return fields;
    }

    /** The source of one complete method. */
    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    /** The Java source of the class. */
    public String getSource() {
        String name = className;
        StringBuilder source = new StringBuilder();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            source.append("package ").append(name, 0, dot).append(";\n");
            name = name.substring(dot + 1);
        }
        source.append("public class ").append(name).append(" {\n");
        for (String field : fields) {
            source.append(field).append('\n');
        }
        return source.append(method).append("\n}\n").toString();
    }
}
