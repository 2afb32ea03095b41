/*
 * Management bean that builds a DMProcessor from an XML configuration file and controls its
 * scheduler and its named task groups. create must run first, because it constructs the processor
 * that start, stop and the task-group methods all use. The task-group methods look a group up by
 * name in the processor's task group table. startTaskGroup and stopTaskGroup delegate to that
 * group, and runTaskGroupNow forces an immediate one-shot run through the scheduler.
 * executeTaskGroups runs the tasks directly on the calling thread.
 */
package com.adventnet.la.util.dm;

import com.adventnet.persistence.DataObject;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataManagement implements DataManagementMBean
{
    private static final Logger LOGGER = Logger.getLogger(DataManagement.class.getName());
    private DMProcessor processor = null;
    /**
     * Read once at construction from the Context system property; the default "event" makes create
     * build its own file path.
     */
    private String product=System.getProperty("Context","event");
    /**
     * create uses this value as-is only when product is not "event". A value given to setFileName
     * must be set before create to take effect, and in event mode it is overwritten.
     */
    private String fileName="/conf/DataManagement.xml";

    public DataManagement()
    {
    }

    public void create(DataObject serviceDO)
    {
	// Example: with server.home set to H and no DBType property, the path becomes
	// H/data/conf/SysDataManagement_postgres.xml, using the platform separator.
	String DBType=System.getProperty("DBType","postgres");
	if(product.equals("event"))
	{
    	StringBuffer sb = new StringBuffer();
    	
	   	sb.append(System.getProperty("server.home"));
	    sb.append(File.separator);
	    sb.append("data");
	    sb.append(File.separator);
	    sb.append("conf");
	    sb.append(File.separator);
	    sb.append("SysDataManagement_");
	    sb.append(DBType);
	    sb.append(".xml");
	    fileName=sb.toString();
    	}
        this.processor = new DMProcessor(fileName);
    }

     public void start()
     {
         this.processor.startScheduler();
      }

    public void destroy()
    {
    }

       public void stop()
    {
        this.processor.shutdown();
    }

      public String showStatus()
    {
       return "Under progress...";
    }

    public DMProcessor getDMProcessor()
    {
        return processor;
    }

    public void setFileName(String fileName)
    {
    	this.fileName=fileName;
    }
    
    public String getFileName()
    {
    	return fileName;
    }

    public void startTaskGroup(String name)
    {
        // An unknown group name is ignored without any log.
        DMTaskGroup tskGrp = (DMTaskGroup)processor.getTaskGroupHash().get(name);
        if(tskGrp!=null) tskGrp.startTaskGroup();
    }

    /**
     * Each task is rescheduled as a one-shot with a 1-second interval and START_IMMEDIATELY set,
     * then rescheduled again with its old interval, type and unit. The unit is set to SEC in the first step.
     * A failure on one task is logged and the loop moves on to the next.
     */
    public void runTaskGroupNow(String name)
    {
        LOGGER.log(Level.FINER,"hash:{0}",processor.getTaskGroupHash());
        DMTaskGroup tskGrp = (DMTaskGroup)processor.getTaskGroupHash().get(name);
        if(tskGrp!=null)
        {
            Vector tasks = tskGrp.getConfig().getTasks();

        for(int i=0;i<tasks.size();i++)
        {
            try{
                // START_IMMEDIATELY is a static field of DMTaskGroup, so it is shared by every
                // group; it is true only during the first reschedule of each task.
                DMTaskGroup.START_IMMEDIATELY = true;
                DMTaskConfig taskConfig = (DMTaskConfig)tasks.elementAt(i);
                String tcname = taskConfig.getName();
                   LOGGER.log(Level.FINER,"tc:{0}",tcname);
                // The old values are captured before they are overwritten so the second reschedule
                // can restore the normal schedule. If the first reschedule throws, the catch skips
                // the restore and the task keeps the one-shot settings.
                int old = taskConfig.getInterval();
                String old_type=taskConfig.getType();                                       
                String old_unit=taskConfig.getIntervalUnit();
                taskConfig.setInterval(1);
                taskConfig.setType("once");
                taskConfig.setIntervalUnit("SEC");
                tskGrp.reScheduleTask(tcname);
                DMTaskGroup.START_IMMEDIATELY = false;
                taskConfig.setInterval(old);
                taskConfig.setIntervalUnit(old_unit);
                taskConfig.setType(old_type);
                tskGrp.reScheduleTask(tcname);
            }catch(Exception e)
            {
            	e.printStackTrace();
                LOGGER.log(Level.FINER,"rt:{0}",e);
            }
        }
        }
        else
        	LOGGER.log(Level.FINER,"No Such Task Group:{0}",name);

    }

    public void stopTaskGroup(String name)
    {
        DMTaskGroup tskGrp = (DMTaskGroup)processor.getTaskGroupHash().get(name);
        // As with startTaskGroup, an unknown name does nothing.
        if(tskGrp!=null) tskGrp.stopTaskGroup();
    }

    /**
     * Each entry must be the name of a task group in the processor's table. Tasks run in the order
     * of the group's configuration by calling run directly, not through the scheduler. The method
     * therefore returns only after every task finishes, and an exception from one task stops the
     * rest.
     */
    public void executeTaskGroups(List taskGroups)
    {
        for(int i=0; i<taskGroups.size();i++)
        {
            String tgName = (String)taskGroups.get(i);
            LOGGER.log(Level.FINER,"Start Executing executing TaskGroup ::: {0}",tgName);

            DMTaskGroup taskGroup  =  (DMTaskGroup)processor.getTaskGroupHash().get(tgName);
            Vector taskConfigs = taskGroup.getConfig().getTasks();

            for(int j=0;j<taskConfigs.size();j++)
            {
                DMTaskConfig org_config = null;
                DMTask task = null;
                String tName=((DMTaskConfig)taskConfigs.get(j)).getName();
                task = taskGroup.getTask(tName);

                LOGGER.log(Level.FINER,"Going to run task<->{0}",tName);
                task.run();
                LOGGER.log(Level.FINER,"Running of task complete<->{0}",tName);
            }
        }
    }
}
