/*
 * Runs as a thread that uploads archived files to the admin server over SCP and then records their
 * checksums. The host comes from adminserver.hostname in server.home/enterprise.txt, while the
 * user, password, port and target directory come from the public static fields, which must be set
 * before start(). After SSH2 password authentication it uploads the names from
 * SSHUtils.getSysArchivedFileNames and rebuilds afidVsChecksum through
 * SSHUtils.loadChecksumValues. isScpThreadAlive reports that run is in progress, and
 * isScpfileTransferComplete becomes true only after the upload and checksum steps finish.
 */
package com.adventnet.la.ssh;

import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.LicenseManager;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh1.Ssh1Client;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import com.sshtools.scp.ScpClient;
import com.zoho.za.commons.utils.properties.PropertiesHandler;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ScpFileUploader extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(ScpFileUploader.class.getName());
	public static String scpUserName = "";
	public static String scpPassword = "";
	public static String scpDirectory = "";
	public static int scpPort = 22;
	public static boolean isScpfileTransferComplete = false;
	public static boolean isScpThreadAlive = false;
	public static boolean isCentralArchiveEnabled = false;
	/**
	 * Stays null until an authenticated run finishes or resetVariable is called, and
	 * getCheckSumValues throws before then.
	 */
	private static JSONObject afidVsChecksum;

	@Override
	public void run() 
	{
		// Cleared in the finally block, so it drops back to false even on the early return after a
		// failed connect.
		isScpThreadAlive = true;
		LOGGER.log(Level.INFO, "------------------ScpFileUploader called--------------------");
		LicenseManager.addLicense("<MAVERICK_LICENSE_PLACEHOLDER>");
		try
		{
			String enterprisePath = System.getProperty("server.home") + File.separator + "enterprise.txt";
			Properties SSHServerProps = PropertiesHandler.getProperties(enterprisePath);

			// If the properties file or its hostname key is missing, the connection is attempted
			// with an empty host name.
			String sshServerName = "";
			if(SSHServerProps != null)
			{
				String adminServerName = SSHServerProps.getProperty("adminserver.hostname");

				if(adminServerName != null)
				{
					sshServerName = adminServerName;
				}
			}

			LOGGER.log(Level.INFO, "Connecting to.. {0}", sshServerName);
			LOGGER.log(Level.INFO, "scpUserName <-> {0} scpPort <-> {1}", new Object[]{scpUserName, scpPort});

			SshConnector con = SshConnector.getInstance();

			HostKeyVerification hkv =
					new HostKeyVerification()
			{
				public boolean verifyHost(String sshServerName, SshPublicKey key)
				{
					return true;
				}
			};

			con.setKnownHosts(hkv);

			Ssh2Context ssh2Context = (Ssh2Context) con.getContext(SshConnector.SSH2);
			ssh2Context.setPreferredPublicKey("ssh-dss");
			SshClient ssh = null;
			try
			{
				// Connect to the host
				SocketTransport t = new SocketTransport(sshServerName, scpPort);
				t.setTcpNoDelay(true);
				ssh = con.connect(t, scpUserName);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception while trying to connect to SSH Serever:"+ sshServerName + " & Port:" + scpPort);
				e.printStackTrace();
				// Leaves isScpfileTransferComplete false, and the finally block still runs.
				return;
			}
			if (ssh instanceof Ssh2Client)
			{
				LOGGER.log(Level.INFO, sshServerName + " is an SSH2 server");

				Ssh2Client ssh2 = (Ssh2Client) ssh;

				PasswordAuthentication pwd = new PasswordAuthentication();

				// Retry password authentication until it completes or the connection drops
				do {
					pwd.setPassword(scpPassword);
				} while (ssh2.authenticate(pwd) != SshAuthentication.COMPLETE
						&& ssh.isConnected());
				// If authentication stops because the connection dropped, nothing is uploaded and
				// the completion flag stays false.
				if (ssh.isAuthenticated()) {
					String productHome = System.getProperty("server.home");
					LOGGER.log(Level.INFO, "SCP FILE UPLAOD STARTED by <-> {0}", SSHUtils.now());
					// Holds at most ARCHIVE_FILE_LIMIT names, in ascending AFID order.
					List fileListToUpload = SSHUtils.getSysArchivedFileNames();
					if(fileListToUpload != null)
					{
						int fileListSize = fileListToUpload.size();
						LOGGER.log(Level.INFO, "Number of files to upload: " + fileListSize);
						for(int i=0; i < fileListSize ; i++)
						{
							String fileName = (String) fileListToUpload.get(i);
							LOGGER.log(Level.INFO, "Target Directory <-> {0}", scpDirectory);
							if(fileName != null)
							{
								LOGGER.log(Level.INFO, "FILE TO UPLOAD <-> {0} START_TIME <-> {1}", new Object[]{fileName, SSHUtils.now()});
								// Relative names are rebuilt under server.home/archive using only
								// the text after the last "/", e.g. "archive/sub/x.zip" becomes
								// server.home + "/archive/x.zip".
								if(fileName.startsWith("archive")) {
									fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
									fileName = productHome + File.separator + "archive" + File.separator + fileName;
								}
								ScpClient scp = new ScpClient(ssh2);
								// Files missing locally are skipped without a log entry, and
								// loadChecksumValues later deletes their rows.
								if(new File(fileName).exists())
								{
									scp.put(fileName, scpDirectory, true);
								}
							}
							else
							{
								LOGGER.log(Level.INFO, "File name is {0} hence not uploded.", fileName);
							}
							LOGGER.log(Level.INFO, "FILE TO UPLOAD <-> {0} END_TIME <-> ", new Object[]{fileName, SSHUtils.now()});
						}
					}
					else
					{
						LOGGER.log(Level.INFO, "No files found to upload using SCP.");
					}
					// Starts from an empty map, so checksums from an earlier run never carry over
					// into this one.
					afidVsChecksum = new JSONObject();
					SSHUtils.loadChecksumValues(SSHUtils.getArchivedFileDO(), afidVsChecksum);
					isScpfileTransferComplete = true;
					LOGGER.log(Level.INFO, "SCP FILE UPLAOD COMPLETED by <-> {0} ", SSHUtils.now());
				}
			}
			else if (ssh instanceof Ssh1Client)
			{
				LOGGER.log(Level.INFO, "{0} is an SSH1 server!! SCP is not supported", sshServerName);
				ssh.disconnect();
			}
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.INFO, "EXCEPTION:"+ex);
			ex.printStackTrace();
		}
		finally
		{
			isScpThreadAlive = false;
		}
	}

	public static String getCheckSumValues() {
		// Appends a newline to the JSON text of the AFID-to-checksum map.
		return afidVsChecksum.toString()+"\n";
	}

	public static void resetVariable() {
		afidVsChecksum = new JSONObject();
	}

	/**
	 * Starts the uploader with whatever the static fields hold, so the defaults give port 22 and
	 * empty credentials.
	 */
	public static void main(String[] args) {
		ScpFileUploader scp = new ScpFileUploader();
		scp.start();
	}
}
