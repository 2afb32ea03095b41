package com.adventnet.la.enterprise;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a command line on its own thread (the words of the line split at spaces), with the
 * server's output, and logs its exit code.
 */
public class RunCmd extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(RunCmd.class.getName());

	private final String command;

	public RunCmd(String command)
	{
		this.command = command;
	}

	@Override
	public void run()
	{
		try
		{
			Process process = new ProcessBuilder(Arrays.asList(command.trim().split("\\s+"))).inheritIO().start();
			LOGGER.log(Level.INFO, "RunCmd : {0} ended with {1}", new Object[] { command, process.waitFor() });
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "RunCmd : unable to run " + command, e);
		}
	}
}
