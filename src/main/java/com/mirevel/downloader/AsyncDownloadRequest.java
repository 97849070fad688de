/*
 * Carries a source URL and a local destination path into AsyncDownloadTask, which reads only those
 * two public fields.
 */
package com.mirevel.downloader;

public class AsyncDownloadRequest
{
	public String   fileUrl;
	public String	downloadPath;
	private int		downloadProgress;
	private int		downloadStatus;
	
	public int getDownloadProgress()
	{
		return downloadProgress;
	}
	
	public int getDownloadStatus()
	{
		return downloadStatus;
	}
}
