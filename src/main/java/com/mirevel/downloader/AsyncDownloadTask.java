/*
 * Downloads one file in the background as an Android AsyncTask. doInBackground streams the URL of
 * the first AsyncDownloadRequest into its destination path in 8192-byte chunks, publishing a
 * percentage after each chunk and once more at the end. Cancelling the task stops the loop at the
 * next chunk. Any exception deletes the partial file and is only logged; the result is always
 * null, and the lifecycle overrides only defer to AsyncTask.
 */
package com.mirevel.downloader;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncDownloadTask extends AsyncTask<AsyncDownloadRequest, Integer, Long>{

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected Long doInBackground(AsyncDownloadRequest... params) {
		// Only the first request is used; any further params are ignored.
		String downloadPath = params[0].downloadPath;
		String fileUrl = params[0].fileUrl;
		
		File file = new File(downloadPath);

		try{			
			URL url = new URL(fileUrl);
			Log.d("Downloader", "download begining...");
			Log.d("Downloader", "download url:" + url);
			Log.d("Downloader","download location:" + downloadPath); 
			
			URLConnection urlConnection = url.openConnection();
			// this will be useful to display download percentage
			// might be -1: server did not report the length
			int totalFileSize = urlConnection.getContentLength();
			InputStream  inputStream = urlConnection.getInputStream();
			BufferedInputStream bufferedInput =  new BufferedInputStream(inputStream);
			// Opened without append, so an existing file is truncated and every run starts from
			// byte zero.
			FileOutputStream fileOutput = new FileOutputStream(file);
			int totalBytesDownloaded = 0;
			byte[] downloadBuffer     = new byte[8192];
			int    bytesRead		  =	0;
			
			// The read runs before the isCancelled check, so after cancellation one more chunk is
			// read and dropped; a cancelled run leaves its partial file on disk.
			while ((bytesRead = bufferedInput.read(downloadBuffer)) != -1 && isCancelled() == false ) {
				fileOutput.write(downloadBuffer,0,bytesRead);
				totalBytesDownloaded += bytesRead;
				// For example, 4096 of 16384 bytes gives 0.25 * 100 = 25.
				int downloadProgress = (int) (((float)totalBytesDownloaded / (float)totalFileSize) * 100.0f);

				publishProgress(downloadProgress);
			}
			// Notify progress one last time
			publishProgress((int) (((float)totalBytesDownloaded / (float)totalFileSize) * 100.0f));
			fileOutput.close();
			bufferedInput.close();
		}catch (Exception ex) {
			// delete partially downloaded file as well...
			if( file.exists() ){
				Log.d("Downloader", "Deleted partially downloaded file...");
				file.delete();
			}
			Log.d("Downloader", "Download exception in AsyncDownloadOperation...");
			ex.printStackTrace();
		}	
		return null;
	}
}
