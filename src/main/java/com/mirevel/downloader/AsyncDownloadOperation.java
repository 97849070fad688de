package com.mirevel.downloader;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AsyncDownloadOperation implements Runnable {

	protected volatile 	Handler			eventsHandler;
	
	protected volatile 	String			downloadPath;
	protected volatile 	String			fileUrl;
	protected volatile int 				downloadProgress;
	protected volatile int 				downloadStatus;
	
	private 			Thread			downloadThread;
	private 			int    			lastSentStatusMsgType = -1;
	
	private volatile Object pauseMonitor = new Object();
	private volatile Object cancelMonitor = new Object();
	
	/**
	 * Notifies AsyncDownloadOperation's Handler with an event
	 * @param msgArgument An integer value for this event, e.g. the download progress
	 * @param statusMsgType The type of the event
	 * @param onlyProgress If true, the message is always sent and is not remembered as the last sent status
	 *  
	 * @return Bool. Returns True if event notification was sent, False otherwise 
	 */
	private boolean notifyEventsHandler( int msgArgument, int statusMsgType, boolean onlyProgress ){
		
		boolean retVal = false;
		if( (eventsHandler != null) && (lastSentStatusMsgType != statusMsgType || onlyProgress) ){
			if( !onlyProgress )
				lastSentStatusMsgType = statusMsgType;
			
			Message newMsg = Message.obtain();
			newMsg.arg1 = msgArgument;
			newMsg.what = statusMsgType;
			eventsHandler.sendMessage(newMsg);
			retVal = true;
		}
		return retVal;
	}
	
	protected AsyncDownloadOperation(){
		
	}
	
	public void startDownload( ){
		
		// if the thread is still alive, a previous request is still executing,
		// so this method does nothing
		if( downloadThread == null || (downloadThread != null && downloadThread.isAlive() == false )){
			
			downloadStatus 		= Downloader.DOWNLOAD_STATUS_IN_PROGRESS;
			downloadProgress 	= 0;
			lastSentStatusMsgType = -1;			
			
			downloadThread = new Thread(this);
			downloadThread.start();
		}
	} // startDownload( ) 
	
	/**
	 * Gets the download progress percentage integer(0 to 100)
	 */
	public int getDownloadProgress(){	
		return downloadProgress;
	}
	
	/**
	 * Gets an integer value representing the current download status (one of the Downloader.DOWNLOAD_STATUS_* values)
	 */
	public int getDownloadStatus(){
		return downloadStatus;
	}
	
	/**
	 * Gets the remote file's overall length in bytes
	 * Useful for realizing the progress percentage of an ongoing download
	 */
	public long peekRemoteFileSize( ) throws Exception{
		
		URL url = new URL(fileUrl);
		URLConnection ucon = url.openConnection();
		
		return ucon.getContentLength();
	}
	
	/**
	 * Cancel current running download operation. This call will block calling thread until the download operation is cancelled.
	 */
	public void cancelDownload( ){
		if( downloadThread != null && downloadThread.isAlive() ){
			
			// set the downloadStatus flag to STATUS_CANCELED
			// this flag will be verified by the data transfer loop in the download thread
			// if detected true, the loop stops and the download is cancelled.
			downloadStatus = Downloader.DOWNLOAD_STATUS_CANCELED;
			
			try {
				synchronized (pauseMonitor) {
					pauseMonitor.notifyAll();
				}
				downloadThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Pauses the current running download operation(if any). If download operation not currently running, does nothing.
	 */
	public void pauseDownload( ){
		
		if( downloadThread != null && downloadThread.isAlive()){
			downloadStatus = Downloader.DOWNLOAD_STATUS_PAUSED;
		}
	}
	
	public void resumeDownload( ){
		
		// only act if the download thread is currently running;
		// a paused download thread is waiting on the pause monitor
		if( downloadThread != null && downloadThread.isAlive()){
			
			// set the downloadStatus flag to STATUS_IN_PROGRESS
			downloadStatus = Downloader.DOWNLOAD_STATUS_IN_PROGRESS;
			
			try {
				synchronized( pauseMonitor){
					pauseMonitor.notifyAll();
				}
			} catch( Exception ex ) {
			}
		}
	}
	
	@Override
	public void run() {
		File file = new File(downloadPath);

		try{
			URL url = new URL(fileUrl);
      Log.d("Downloader", "download begining...");
      Log.d("Downloader", "download url:" + url);
      Log.d("Downloader","download location:" + downloadPath); 
			 
			URLConnection urlConnection = url.openConnection();
			
			FileOutputStream fileOutput = new FileOutputStream(file, true);
			int totalBytesDownloaded = 0;
			int totalFileSize = 0;
			if (file.isFile()) { 
				// resume from the already downloaded part of the file
				totalBytesDownloaded = (int)file.length();
				String  rangeStr = String.format("bytes=%d-", totalBytesDownloaded);
				urlConnection.setRequestProperty("RANGE", rangeStr);
				Log.d("Downloader", "RANGE=" + rangeStr);
			}
			
			HttpURLConnection conn = (HttpURLConnection)urlConnection;
			int respCode;
			respCode = conn.getResponseCode();
			
			Log.d("Downloader", "resp code: " + respCode);
			
			if (respCode < 400) {
				
				if (respCode != HttpURLConnection.HTTP_PARTIAL) {
					// the server sent the whole file, not the rest: start the file over
					fileOutput.getChannel().truncate(0);
					totalBytesDownloaded = 0;
				}
				// might be -1: server did not report the length
				totalFileSize = urlConnection.getContentLength();
				Log.d("Downloader", "totalFileSize: " + totalFileSize);
				// the whole file is what is already on disk plus what is still to come
				totalFileSize += totalBytesDownloaded;
				Log.d("Downloader", "totalFileSize: " + totalFileSize);
				
				InputStream  inputStream = urlConnection.getInputStream();
				BufferedInputStream bufferedInput =  new BufferedInputStream(inputStream);
				byte[] downloadBuffer     = new byte[8192];
				int    bytesRead		  =	0;
				
				while ((bytesRead = bufferedInput.read(downloadBuffer)) != -1 && downloadStatus != Downloader.DOWNLOAD_STATUS_CANCELED) {
										
					// if request is paused, wait on pause object
					if( downloadStatus == Downloader.DOWNLOAD_STATUS_PAUSED ){
						if( notifyEventsHandler(0, Downloader.DOWNLOAD_STATUS_PAUSED, false ) )
							Log.d("Downloader", "Download operation PAUSED!");
						
						Log.d("Downloader", "Waiting for pause object...");
						synchronized( pauseMonitor ){
							if( downloadStatus == Downloader.DOWNLOAD_STATUS_PAUSED )
								pauseMonitor.wait();
						}
					}else if( lastSentStatusMsgType == Downloader.DOWNLOAD_STATUS_PAUSED ){
						if( notifyEventsHandler(0, Downloader.DOWNLOAD_STATUS_RESUMED, false ) )
							Log.d("Downloader", "Download operation RESUMED!");
					}
					
					fileOutput.write(downloadBuffer,0,bytesRead);
					totalBytesDownloaded += bytesRead;
					
					downloadProgress = (int) (((float)totalBytesDownloaded / (float)totalFileSize) * 100.0f);
					
					notifyEventsHandler(downloadProgress, Downloader.DOWNLOAD_STATUS_IN_PROGRESS, true);
				}
				try {
					synchronized (cancelMonitor) {
						Log.d("Downloader", "Releasing cancelMonitor...");
						cancelMonitor.notifyAll();
					}
				} catch (Exception ex) {
				}
				
				downloadProgress = (int) (((float)totalBytesDownloaded / (float)totalFileSize) * 100.0f);
				
				fileOutput.close();
				bufferedInput.close();
				
				if( downloadStatus != Downloader.DOWNLOAD_STATUS_CANCELED && downloadProgress >= 100 ){

					notifyEventsHandler(downloadProgress, Downloader.DOWNLOAD_STATUS_IN_PROGRESS, true);

			        if( notifyEventsHandler(0, Downloader.DOWNLOAD_STATUS_FINISHED, false ) )
                                      Log.d("Downloader", "Download operation FINISHED succesfully!");
				}else{
          if( notifyEventsHandler(0, Downloader.DOWNLOAD_STATUS_CANCELED, false ) )
                Log.d("Downloader", "Download CANCELED!");
				}
                
			} else {
				fileOutput.close();
				InputStream errStream = conn.getErrorStream();
        int len = Math.max(conn.getContentLength(), 0);
        byte[] errorBuffer     = new byte[len];
        if (errStream != null)
          errStream.read(errorBuffer);
        
        String errorMessage = new String(errorBuffer);
        Log.d("Downloader", "err msg: " + errorMessage);
        
        if( notifyEventsHandler(0, Downloader.DOWNLOAD_STATUS_FAILED, false ) )
              Log.d("Downloader", "Download FAILED!");
			}
			
		} catch (Exception ex) {
			
			if( notifyEventsHandler(0, Downloader.DOWNLOAD_STATUS_FAILED, false ) )
				Log.d("Downloader", "Download FAILED!");
			
			// delete partially downloaded file as well...
			if( file.exists() ){
				Log.d("Downloader", "Deleted partially downloaded file...");
				file.delete();
			}
			
			Log.d("Downloader", "Download exception in AsyncDownloadOperation...");
			ex.printStackTrace();
		}	
	}
}
