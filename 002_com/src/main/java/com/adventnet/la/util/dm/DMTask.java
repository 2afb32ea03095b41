package com.adventnet.la.util.dm;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/** One run of a data-management task: its handler (DMProcessHandler when none is named) on a new connection. */
public class DMTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(DMTask.class.getName());

    private final DMTaskConfig config;

    public DMTask(DMTaskConfig config) {
        this.config = config;
    }

    public DMTaskConfig getConfig() {
        return config;
    }

    /** Runs the task once; a failure is logged. */
    public void run() {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement()) {
            String handlerClass = config.getHandler() != null ? config.getHandler() : DMProcessHandler.class.getName();
            DMProcessHandler handler = (DMProcessHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
            handler.config = config;
            handler.executeProcess(statement);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Data management task " + config.getName() + " failed", e);
        }
    }
}
