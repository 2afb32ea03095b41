package com.adventnet.la.enterprise.dc;

import com.adventnet.la.ssh.ScpFileUploader;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Managed server: what SendDataServlet adds to its answer to the admin server's poll. Table rows
 * travel by the distributed sync, so only "archive" writes anything: with central archive on, the
 * state of the SCP upload of the archive files and, once it is complete, their checksums (JSON,
 * AFID to CRC32), ended by ARCHIVE_END.
 */
public class DefaultDataSynchronizer
{
	/**
	 * Last line of the archive part; the admin server's DataCollector reads up to it.
	 */
	public static final String ARCHIVE_END = "archiveProcessing=Completed";

	protected boolean getCentralArchiveStatus()
	{
		return false;
	}

	public void sync(String toProcess, OutputStream out) throws IOException
	{
		if ("archive".equals(toProcess) && getCentralArchiveStatus())
		{
			boolean complete = ScpFileUploader.isScpfileTransferComplete;
			out.write(("isScpfileTransferComplete=" + complete + "\n").getBytes(StandardCharsets.UTF_8));
			if (complete)
			{
				out.write(ScpFileUploader.getCheckSumValues().getBytes(StandardCharsets.UTF_8));
			}
			out.write((ARCHIVE_END + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}
}
