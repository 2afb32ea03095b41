package com.adventnet.la.tools;

/**
 * The shutdown hook RestoreDialog adds when a restore starts: if the program ends while the
 * backup is still being written, it tells which restore was cut off and where.
 */
public class ShutdownThread extends Thread {

	private final RestoreDialog dialog;

	public ShutdownThread(RestoreDialog dialog) {
		this.dialog = dialog;
	}

	public void run() {
		if (RestoreBackup.isDataRestored() && RestoreBackup.getErrorCode() == -1) {
			System.out.println("The restore of " + dialog.getFileName() + " was interrupted at: " + dialog.getStatusBar());
			System.out.println("Run the restore again before starting the server.");
		}
	}
}
