package com.adventnet.la.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Observable;
import java.util.Observer;

/**
 * Restores the program's database from a backup file: a plain SQL dump of the database made with
 * pg_dump --clean (see the README). psql replays it in one transaction on the database of
 * conf/database_params.conf, so a failed restore leaves the data as it was. Each line psql prints
 * is progress, handed to the observers (the RestoreDialog window when it is open).
 */
public class RestoreBackup extends Observable {

	private static int errorCode = -1;
	private static String errorString = "";
	private static boolean dataRestored = false;

	public static void main(String[] args) throws Exception {
		errorCode = -1;
		RestoreBackup restore = new RestoreBackup();
		Object dialog = RestoreDialog.getObject();
		if (dialog != null) {
			restore.addObserver((Observer) dialog);
		}
		try {
			restore.restore(args[0]);
		} catch (Exception e) {
			e.printStackTrace();
			errorString = "Restore failed: " + e.getMessage();
			errorCode = 1;
		} finally {
			dataRestored = false;
		}
		System.out.println(errorString);
	}

	private void restore(String fileName) throws Exception {
		File backup = new File(fileName);
		if (!backup.isFile()) {
			errorString = "Backup file not found: " + fileName;
			errorCode = 1;
			return;
		}
		ConnectionUtil.parseDSFile("postgres");
		// psql takes the JDBC URL without its "jdbc:" prefix and the driver's own properties.
		String url = ConnectionUtil.getConnectionURL().replaceFirst("^jdbc:", "").replaceFirst("\\?.*", "");
		ProcessBuilder builder = new ProcessBuilder("psql", "-X", "-v", "ON_ERROR_STOP=1", "--single-transaction",
				"-U", ConnectionUtil.getUserName(), "-d", url, "-f", backup.getAbsolutePath());
		builder.environment().put("PGPASSWORD", ConnectionUtil.getPassword());
		builder.redirectErrorStream(true);
		dataRestored = true;
		Process process = builder.start();
		String last = "";
		try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println(line);
				last = line;
				setChanged();
				notifyObservers(line);
			}
		}
		if (process.waitFor() == 0) {
			errorString = "Data restored successfully from " + fileName;
			errorCode = 0;
		} else {
			errorString = "Restore failed: " + last;
			errorCode = 1;
		}
	}

	/** -1 while a restore runs, 0 when it succeeded, 1 when it failed. */
	public static int getErrorCode() {
		return errorCode;
	}

	public static String getErrorString() {
		return errorString;
	}

	/** True while the backup is being written into the database. */
	public static boolean isDataRestored() {
		return dataRestored;
	}
}
