package com.adventnet.la.Reports;

import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import net.sf.jasperreports.engine.JRExporter;

/**
 * One queued report export: the template, the fill parameters, the exporter (none for pdf and
 * html) and the callback with its arguments. Lower priority values are exported first.
 */
public class ReportExportData implements Comparable<ReportExportData> {

    private URL jasPertemplate;
    private HashMap params;
    private JRExporter exporter;
    private ReportsCallback callBack;
    private Properties callBackargs;
    private long priority;

    public URL getJasPertemplate() {
        return jasPertemplate;
    }

    public void setJasPertemplate(URL jasPertemplate) {
        this.jasPertemplate = jasPertemplate;
    }

    public HashMap getParams() {
        return params;
    }

    public void setParams(HashMap params) {
        this.params = params;
    }

    public JRExporter getExporter() {
        return exporter;
    }

    public void setExporter(JRExporter exporter) {
        this.exporter = exporter;
    }

    public ReportsCallback getCallBack() {
        return callBack;
    }

    public void setCallBack(ReportsCallback callBack) {
        this.callBack = callBack;
    }

    /** The callback arguments; an export queued without any gets an empty set. */
    public Properties getCallBackargs() {
        if (callBackargs == null) {
            callBackargs = new Properties();
        }
        return callBackargs;
    }

    public void setCallBackargs(Properties callBackargs) {
        this.callBackargs = callBackargs;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(ReportExportData other) {
        return Long.compare(priority, other.priority);
    }
}
