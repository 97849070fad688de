/*
 * Defines the status codes that download operations send as Message.what values. It also holds a
 * lazily created singleton whose newDownloadRequest builds an unstarted AsyncDownloadOperation
 * from a URL, a destination path and a Handler.
 */
package com.mirevel.downloader;

import android.os.Handler;

public class Downloader {
	
	// downloading operation status
	public static final int     DOWNLOAD_STATUS_FINISHED 		= 0;
	public static final int     DOWNLOAD_STATUS_IN_PROGRESS 	= 1;
	public static final int     DOWNLOAD_STATUS_FAILED			= 2;
	public static final int     DOWNLOAD_STATUS_CANCELED		= 3;
	public static final int     DOWNLOAD_STATUS_PAUSED			= 4;
	public static final int		DOWNLOAD_STATUS_RESUMED			= 5;
	
	/**
	 * Number of status codes above, 0 through 5.
	 */
	public static final int     DOWNLOAD_STATUS_COUNT           = 6;
	
	/**
	 * Shares the value 6 with DOWNLOAD_STATUS_COUNT, so it never collides with a download status.
	 */
	public static final int     GPU_TYPE_QUERY_FINISHED         = 6;
	
	private static Downloader instance = null;
	private static Object lockObj = new Object();
	
	// singleton
	public static Downloader getInstance()
	{
		// Locking on lockObj makes concurrent first calls create only one instance.
		synchronized( lockObj ){
			if( instance == null )
				instance = new Downloader();
			return instance;
		}
	}
	
	private Downloader(){
	}
	
	/**
	 * Each call returns a new operation, which does not run until startDownload is called on it.
	 */
	public AsyncDownloadOperation newDownloadRequest( String _fileUrl, String _downloadPath, Handler _eventsHandler ){
		
		AsyncDownloadOperation downloadOperation = new AsyncDownloadOperation();
		downloadOperation.eventsHandler  = _eventsHandler;
		downloadOperation.fileUrl 	     = _fileUrl;
		downloadOperation.downloadPath   = _downloadPath;
		
		return downloadOperation;
	}
}
