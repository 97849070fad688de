/*
 * Drives the installer screen that downloads game data and then launches the game. onCreate
 * installs StrictMode policies on newer releases and gets a cpid and a package name from static
 * methods of the app's .MWActivity class, found by reflection. onInstallerInit builds a progress
 * bar, a message and a start button; a click checks external storage, starts a repeating timer and
 * starts asyncDownload. The base-class hooks get an apk filename built from the package name and a
 * base URL fetched once from a server and cached. The download callbacks update the bar, report
 * failure or launch the game.
 */
package com.mirevel.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mirevel.unityLauncher.CustomUnityPlayerProxyActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class InstallerActivity extends InstallerBaseActivity implements View.OnClickListener {
	
	/**
	 * These views are created in onInstallerInit and stay null until it runs.
	 */
	private Button 			btnOk;
	private ProgressBar 	progressBar;
	private TextView		msgTxtView;
	
  /**
   * Used only as text in the log line of getRemoteGameDataApkFilename.
   */
  private String debugGpu = "Error!!!";
  
  /**
   * Both defaults remain if the reflective calls in onCreate fail; m_cpid becomes a query
   * parameter of the URL request and m_packageName the prefix of the apk filename.
   */
  private String m_cpid = "nocpid";
  private String m_packageName = "nopackageName";
  
  /**
   * Empty means no URL has been fetched yet; a failed fetch leaves it empty, so the next call to
   * getGameDataUrl asks the server again.
   */
  private String m_gameDataUrlCache = "";
  
  /**
   * Scans the activities declared by this app's own package and loads the first whose class name
   * ends with ".MWActivity". Returns null when none matches, when the package lists no activities,
   * or when lookup or class loading throws; in that last case the stack trace is printed.
   */
  public static Class<?> getMWActivityClass(Context ctx)
  {
    Class<?> mwClass = null;
    PackageInfo packageInfo;
    try {
      PackageManager pm = ctx.getPackageManager();
      packageInfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
      if (packageInfo.activities != null) {
        for (int i = 0; i < packageInfo.activities.length; i++) {
          ActivityInfo ai = packageInfo.activities[i];
          String clsName = ai.name;
          if (clsName.endsWith(".MWActivity")) {
            mwClass = Class.forName(clsName);
            break;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return mwClass;
  }
  
  /**
   * StrictMode is configured before super.onCreate, so the policies already apply while the base
   * class's onCreate runs.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Parses at most the first three characters of the release string: "4.4.2" gives 4.4, which
    // passes, while "2.3.7" gives 2.3, which does not. The thread policy logs disk and network
    // access on this thread; the VM policy kills the process on leaked SQLite objects.
    float releaseVersion = Float.valueOf(Build.VERSION.RELEASE.substring(0, Math.min(3, Build.VERSION.RELEASE.length()))
        .trim()).floatValue();
    if (releaseVersion > 2.3F) {
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
          .detectDiskReads().detectDiskWrites().detectNetwork()
          .penaltyLog().build());

      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
          .detectLeakedSqlLiteObjects().penaltyLog()
          .penaltyDeath().build());
    }
    
    super.onCreate(savedInstanceState);
    
    try {
      // If no .MWActivity class is found, cls is null and getMethod throws; the catch keeps both
      // defaults. Both methods are invoked with a null target, so they must be static, and a
      // failure in the first skips the second.
      Class<?> cls = getMWActivityClass(this);
      Method method = cls.getMethod("_getCPID", Context.class);       
      m_cpid = (String)method.invoke(null, getApplicationContext());
      Log.d("Install", "cpid: " + m_cpid);
      
      Method packageNameMethod = cls.getMethod("_getPackageName", Context.class);      
      m_packageName = (String)packageNameMethod.invoke(null, getApplicationContext());
      Log.d("Install", "packageName" + m_packageName);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
		
	/**
	 * gpuCode is not used; the name depends only on the package name, so "com.example.game" gives
	 * "com.example.game_data.apk".
	 */
	@Override
	public String getRemoteGameDataApkFilename( int gpuCode ){
		
		Log.i("Installer", "The Installer picked the game data: " + debugGpu);
                
                return m_packageName + "_data" + ".apk";
	}
	
	
	
	/**
	 * Returns the cached URL when one exists. Otherwise it asks the server on the calling thread,
	 * blocking until the response arrives, and returns an empty string on any failure.
	 */
	@Override
	public String getGameDataUrl( int gpuCode ){
		
		String gameDataUrl = "";
                
                if (!m_gameDataUrlCache.equals("")) {
			gameDataUrl = m_gameDataUrlCache;
			return gameDataUrl;
		} else {
		
        try {
              
              PackageManager manager
              = getPackageManager();
              PackageInfo info = manager.getPackageInfo(
                      getPackageName(), 0);
              String version = info.versionName;
              
              // Dots become underscores before going into the query, so version name "1.2.3" is
              // sent as "1_2_3".
              String version_str = version.replace(".", "_");
              
              String urlStr = String.format("http://entry.game-portal.example/mw/microclienturls?version=%s&qudao=%s",
                      version_str, m_cpid);
              
              Log.d("Install", "get url: " + urlStr);
              
              URL url = new URL(urlStr);
          URLConnection ucon = url.openConnection();

			int respCode;
          HttpURLConnection conn = (HttpURLConnection)ucon;
			// The code is only logged; for error codes getInputStream throws, and the catch turns
			// that into an empty result.
			respCode = conn.getResponseCode();
                      Log.d("Install", "resp: " + respCode);
          InputStream is = ucon.getInputStream();
          
          ByteArrayOutputStream body = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          // The whole body is collected in memory in 1 KB reads before it is decoded.
          for (int len; (len = is.read(buffer)) != -1;)
              body.write(buffer, 0, len);
          is.close();
          // toString decodes the bytes with the platform's default charset.
          String baseurl = body.toString();
          gameDataUrl = baseurl.trim();
          // Whitespace is trimmed and a slash appended if missing, so a body of " base " yields
          // "base/".
          if (gameDataUrl.endsWith("/") == false) {
              gameDataUrl += "/";
          }
          
          m_gameDataUrlCache = gameDataUrl;
          Log.d("Install", "gameDataUrl:" + gameDataUrl);
        } catch (Exception e) {
          e.printStackTrace();
	}
		}
      
	return gameDataUrl;
	}
	
	/**
	 * installerState is not used. Locks the screen to landscape and sets a full-screen theme, then
	 * builds the screen in code.
	 */
	@Override
	protected void onInstallerInit(int installerState) {
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		Log.d("Installer", "onInstallerInit( ) called!");		
		
		setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
		
		
		// Diplay default progress
		
		String displayMsg = "Nh\u1ea5n n\u00fat b\u1eaft \u0111\u1ea7u \u0111\u1ec3 t\u1ea3i";
		
		// Two-row table: the top row has weight 1 and fills the remaining height. Its bottom
		// gravity pushes the progress bar and message down toward the bottom row, which wraps the
		// start button at its natural size.
		TableLayout templateLayout = new TableLayout(this);
		TableRow topRow = new TableRow(this);
		topRow.setGravity(Gravity.BOTTOM);
		TableRow bottomRow = new TableRow(this);
		bottomRow.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		TableLayout.LayoutParams topRowLP = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT, 1.0f);
		TableLayout.LayoutParams bottomRowLP = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		templateLayout.addView(topRow, topRowLP);
		templateLayout.addView(bottomRow, bottomRowLP);
		
		LinearLayout progressContainer = new LinearLayout(this);
		progressContainer.setOrientation(LinearLayout.VERTICAL);
		topRow.addView(progressContainer, new TableRow.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		
		// Determinate, with a maximum of 100 to match the percentage passed to
		// onDownloadProgressUpdated.
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);		
		progressBar.setProgress(0);							
		progressContainer.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		
		msgTxtView = new TextView(this);
		msgTxtView.setText(displayMsg);
		msgTxtView.setGravity(Gravity.CENTER_HORIZONTAL);
		msgTxtView.setTextColor(Color.WHITE);
		progressContainer.addView(msgTxtView);
		
		btnOk = new Button(this);
		btnOk.setText("B\u1eaft \u0111\u1ea7u t\u1ea3i");
		bottomRow.addView(btnOk, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.0f));
		
		// The layout is shown before the background is loaded; if opening the asset throws, the
		// error is only logged and the screen keeps its default background.
		setContentView(templateLayout);
		
		try {

			InputStream ims = getAssets().open("install_assets/0_720.jpg");
			Bitmap bmp = BitmapFactory.decodeStream(ims);
			ims.close();
			BitmapDrawable ob = new BitmapDrawable(getResources(), bmp);
			templateLayout.setBackgroundDrawable(ob);

		} catch (Exception e) {
			Log.d("Install", e.toString());
		}
		
		
		if( btnOk != null )
			btnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the start button is handled; clicks from other views are ignored.
		if( v == btnOk ){
			
			// Check wether or not we can use the external storage of the current device
	        if( InstallerUtils.isExternalStorageAvailable() == false ){
	        	// Without external storage a non-cancelable notice appears whose OK button only
	        	// closes it. Nothing starts and the start button stays visible, so the user can
	        	// tap again.
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false)
					   .setMessage("Kh\u00f4ng th\u1ec3 d\u00f9ng b\u1ed9 nh\u1edb ngo\u00e0i")
					   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							
						}
					  });
				
				builder.show();
	        }else{
	        	// Disable button and show the progress bar
				btnOk.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				
				Log.d("Installer", "onClick( ) => btnOk => starting download!");
				
				// Any earlier timer is cancelled first, so repeated starts never leave two timers
				// running.
				if (m_timer != null) {
					m_timer.cancel();
					m_timer.purge();
				}
					
				m_timerTask = new MyTimerTask(m_timerHandler);
				m_timer = new Timer();
				// First tick after 1 second, then one every 5 seconds, each on the Timer's own
				// background thread.
				m_timer.schedule(m_timerTask, 1000, 5000);
				
				asyncDownload.startDownload( );
			}			
		} 
	}
	
	/**
	 * Cancels asyncDownload, then returns the screen to its idle state: start button shown with
	 * its original label and progress bar hidden.
	 */
	private void cancelDownload(){
		asyncDownload.cancelDownload( );
		
		btnOk.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		
		btnOk.setText( "B\u1eaft \u0111\u1ea7u t\u1ea3i" );
		
		Log.d("Installer", "onClick( ) => btnCancel");
	}
	
	/**
	 * m_timer and m_timerTask stay null until the first start click.
	 */
	Timer   	 m_timer;
	TimerTask    m_timerTask;
	/**
	 * Created during construction, so the handler binds to the main thread's Looper, the thread on
	 * which Android constructs activities.
	 */
	Handler      m_timerHandler = new MyHandler(this);
	
	/**
	 * Holds a reference to the activity and leaves message handling to Handler's default behavior.
	 */
	class MyHandler extends Handler {
		Activity m_self;
		public MyHandler(Activity _self) {
			m_self = _self;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Runs on the Timer thread and hands each tick to the main thread as a message with what set
	 * to 1, posted through the activity's m_timerHandler.
	 */
	class MyTimerTask extends java.util.TimerTask {
		Handler m_handler;
		
		public MyTimerTask(Handler handler) {
			m_handler = handler;
		}

		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			m_timerHandler.sendMessage(message);
		}
	};
	
	/**
	 * Expects 0 to 100, the bar's range; the message shows the value followed by a percent sign,
	 * so 42 displays as 42%.
	 */
	@Override
	protected void onDownloadProgressUpdated(int newProgressValue) {
		progressBar.setProgress(newProgressValue);
		msgTxtView.setText(String.format("\u0110ang t\u1ea3i\uff1a%d%%", newProgressValue));
	}
	
	@Override
	protected void onDownloadCanceled( ) {
		Log.d("Installer", "onDownloadCanceled() called!");
	}
	
	/**
	 * Back presses cannot dismiss the dialog; its single button finishes the activity.
	 */
	@Override
	protected void onDownloadFailed( ) {
		Log.d("Installer", "onDownloadFailed() called!");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("T\u1ea3i th\u1ea5t b\u1ea1i, vui l\u00f2ng th\u1eed l\u1ea1i")
			   .setCancelable(false)
			   .setPositiveButton("X\u00e1c nh\u1eadn", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			  });
		builder.show();
	}
	
	@Override
	protected void onDownloadPaused( ) {
		Log.d("Installer", "onDownloadPaused() called!");
	}
	
	@Override
	protected void onDownloadResumed( ) {
		Log.d("Installer", "onDownloadResumed() called!");
	}
	
	/**
	 * finish only marks the activity for closing, so the code after it still runs and launches the
	 * game activity from the application context, leaving the installer out of the back stack.
	 */
	@Override
	protected void onGameCanStart(){
		
		Log.d("Installer", "onGameCanStart() called!");
		
		finish();
		
		Log.d("Installer", "Loading game from: " + InstallerBaseActivity.GAME_DATA_LOCAL_PATH);
		
		Intent launchIntent = new Intent(getApplicationContext(), CustomUnityPlayerProxyActivity.class);           
		
		startActivity(launchIntent);
		
		Log.d("Installer", "Closing the Installer activity...");
	}

	@Override
    protected void onDestroy() {
       super.onDestroy();
       Log.d("Installer", "onDestroy");
       // Stops the timer and cancels asyncDownload if present, so neither outlives the activity.
       if (m_timer != null)
    	   m_timer.cancel();
       
       if (asyncDownload != null)
    	   asyncDownload.cancelDownload( );
    }
      
}
