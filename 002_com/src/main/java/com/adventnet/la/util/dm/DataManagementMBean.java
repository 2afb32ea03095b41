package com.adventnet.la.util.dm;

import com.adventnet.persistence.DataObject;

import java.util.List;

/** The management operations of the data-management service (the platform MBean server shows them). */
public interface DataManagementMBean {

    void create(DataObject serviceDO);

    void start();

    void stop();

    void destroy();

    String showStatus();

    DMProcessor getDMProcessor();

    void setFileName(String fileName);

    String getFileName();

    void startTaskGroup(String name);

    void stopTaskGroup(String name);

    void runTaskGroupNow(String name);

    void executeTaskGroups(List taskGroups);
}
