// Stand-in for the framework's task-engine persistence helper (com.adventnet.taskengine.util.PersistenceUtil): a task input as stored.
package com.adventnet.taskengine.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class PersistenceUtil {

    /**
     * The Task_Input row of the instance with its Scheduled_Task and Schedule rows, and the rows
     * that refer to it by foreign key (the task's own input, such as ReportTaskInput).
     */
    public static DataObject getTaskInputDO(long instanceId) throws DataAccessException {
        DataObject input = DataAccess.get(Arrays.asList("Task_Input", "Scheduled_Task", "Schedule"),
                new Criteria(new Column("Task_Input", "INSTANCE_ID"), instanceId, 0));
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet keys = connection.getMetaData().getExportedKeys(null, connection.getSchema(), "task_input")) {
            while (keys.next()) {
                String table = keys.getString("FKTABLE_NAME");
                input.merge(DataAccess.get(table, new Criteria(new Column(table, keys.getString("FKCOLUMN_NAME")), instanceId, 0)));
            }
        } catch (SQLException e) {
            throw new DataAccessException("Unable to read the input of task instance " + instanceId + ": " + e.getMessage(), e);
        }
        return input;
    }
}
