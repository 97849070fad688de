/*
 * Decides at startup whether the downloaded game data APK can be used, keeping the app version
 * code, an update flag and download progress in SharedPreferences. onCreate picks a status for
 * preInstallerInit, which either calls onGameCanStart at once or posts GPU_TYPE_QUERY_FINISHED to
 * installerEventsHandler; handleMessage then runs installerInit, which starts the download when
 * data is missing and calls onInstallerInit. Later download events reach the same handler and
 * become the onDownload hooks, with -1 stored as progress once finished. GAME_DATA_LOCAL_PATH is
 * the static path the launcher activities return as their code path.
 */
package com.mirevel.installer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mirevel.downloader.AsyncDownloadOperation;
import com.mirevel.downloader.Downloader;

import java.io.File;

public abstract class InstallerBaseActivity extends Activity implements Handler.Callback {
    /**
     * Status codes passed from onCreate through preInstallerInit to onInstallerInit; installerInit
     * swaps MISSING_GAME_DATA for GAME_DATA_REQUIRES_UPDATE when an installer update is pending.
     */
    public static final int INSTALLER_STATUS_MISSING_GAME_DATA = 0;
    public static final int INSTALLER_STATUS_GAME_DATA_REQUIRES_UPDATE = 1;
    public static final int INSTALLER_STATUS_INCOMPLETE_GAME_DATA = 2;
    public static final int INSTALLER_STATUS_CAN_SKIP_INSTALL = 3;

    public static final int INSTALLER_STATUS_EXTERNAL_STORAGE_CANT_READ = 4;
    public static final int INSTALLER_STATUS_EXTERNAL_STORAGE_CANT_WRITE = 5;

    /**
     * GPU codes meant for getGameDataUrl and getRemoteGameDataApkFilename; installerInit always
     * passes GPU_TYPE_GENERIC.
     */
    public static final int GPU_TYPE_SNAPDRAGON=6;
    public static final int GPU_TYPE_POWERVR=7;
    public static final int GPU_TYPE_TEGRA=8;
    public static final int GPU_TYPE_GENERIC=9;

    /**
     * The version code lives in one preferences file, while the update flag and the
     * bytesDownloaded progress share the other.
     */
    public static final String PREFS_APP_SETTINGS = "_InstallerAppSettings";
    public static final String PREFS_GAME_DATA_DOWNLOAD = "_GameDataState";
    public static final String PREFS_APP_VERSION = "_installerAppVersion";
    public static final String PREFS_GAME_DATA_IS_UPDATING = "_isGameDataUpdating";

    /**
     * Written by preInstallerInit and read by the launcher activities' getPackageCodePath, so it
     * stays null until preInstallerInit has run in this process.
     */
    public static String GAME_DATA_LOCAL_PATH;

    /**
     * Chosen in onCreate and read by installerInit once the GPU query message arrives.
     */
    private int installerInitStatus;

    protected Handler installerEventsHandler;
    protected AsyncDownloadOperation asyncDownload;
    protected File gameDataFile;

    /**
     * True when the stored version differs from the running one, or when an earlier launch left
     * the update flag set; it only changes the status reported for a started download.
     */
    private boolean installerUpdateAvailable;

    public InstallerBaseActivity(){
        installerUpdateAvailable = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Log.i("Installer","Installer current version is: " + this.getAppVersion());
        Log.i("Installer", "Previous installer version is: " + this.getPreviousAppVersion());

        // Without external storage no file is checked and the status becomes CANT_READ;
        // preInstallerInit still posts the GPU query, and installerInit then reports that status
        // without downloading.
        if(InstallerUtils.isExternalStorageAvailable()){
            // Get the apk data cache file
            gameDataFile = new File(InstallerUtils.getAppExternalStoragePath(this) +
                "/" + this.getLocalGameDataApkFilename());

            // Check the game data is up to date with the current installer version
            if(getAppVersion() != getPreviousAppVersion()){
                // Both version getters yield 0 on failure or when nothing is stored, so a first
                // install with versionCode 5 compares 5 against 0 and takes this branch.
                Log.i("Installer", "Installer update detected!");
                // Resetting progress to 0 sends the check below to the download branch even if the
                // old file survives deletion, since a stale -1 would mark it finished.
                saveFileDownloadProgress(0);
                if(gameDataFile.exists())
                    gameDataFile.delete();

                installerUpdateAvailable = true;
                // Persisting the flag lets a later launch, where the versions already match, still
                // report the download as an update.
                setIsUpdatingGameDataFileFlag(installerUpdateAvailable);

                // The version is stored only after the cleanup and the flag are committed, so a
                // process killed earlier repeats this branch on the next launch.
                saveAppVersion();
            }else{
                Log.i("Installer", "Installer version is already updated!");

                installerUpdateAvailable = isUpdatingGameDataFile();
            }

            // A negative progress marks a finished download, while its file is still there
            if(getFileDownloadProgress() < 0 && gameDataFile.exists()){
                // The two conditions are exact opposites, so preInstallerInit runs once per
                // onCreate; a finished file clears the update flag and skips the installer.
                setIsUpdatingGameDataFileFlag(false);
                this.preInstallerInit(INSTALLER_STATUS_CAN_SKIP_INSTALL);
            }else if(!gameDataFile.exists() || getFileDownloadProgress() >= 0){
                // Reached when the file is absent or progress is 0 or more, such as an interrupted
                // download that saved a positive value.
                this.preInstallerInit(INSTALLER_STATUS_MISSING_GAME_DATA);
            }
        }else{
            this.preInstallerInit(INSTALLER_STATUS_EXTERNAL_STORAGE_CANT_READ);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
    }


    /**
     * Initialize the installer while getting the GPU information
     */
    protected void preInstallerInit(int initStatus){
        installerInitStatus = initStatus;

        // Setup the local app storage path for download operations
        InstallerUtils.setupAppGameDataPath(this);
        // Same folder and file name as gameDataFile in onCreate, so the download target is the
        // file onCreate checked.
        GAME_DATA_LOCAL_PATH = InstallerUtils.getAppExternalStoragePath(this) +
            "/" + this.getLocalGameDataApkFilename();

        // Only CAN_SKIP_INSTALL bypasses the handler round trip; every other status, storage
        // errors included, goes through installerInit.
        if(initStatus != INSTALLER_STATUS_CAN_SKIP_INSTALL)
            this.getGPUInfo();
        else
            this.onGameCanStart();
    }

    /**
     * Initialize the installer after getting the GPU information
     */
    protected void installerInit(Message msg){
        // GPUVersion stays GPU_TYPE_GENERIC, so the URL does not depend on msg.
        int GPUVersion = GPU_TYPE_GENERIC;

        getGameDataFullUrl(GPUVersion);

        if(installerInitStatus == INSTALLER_STATUS_MISSING_GAME_DATA){
            // Kept if getGPUInfo already made one, so download events arrive on the handler that
            // also handled the GPU query.
            if(installerEventsHandler == null)
                installerEventsHandler = new Handler(this);

            asyncDownload = Downloader.getInstance().newDownloadRequest(
                    getGameDataFullUrl(GPUVersion),
                    GAME_DATA_LOCAL_PATH,
                    installerEventsHandler);

            // Only a started download is relabelled as an update; other statuses pass through
            // unchanged.
            if(installerUpdateAvailable)
                installerInitStatus = INSTALLER_STATUS_GAME_DATA_REQUIRES_UPDATE;
        }

        this.onInstallerInit(installerInitStatus);
    }

    protected abstract void onInstallerInit(int initStatus);
    protected abstract void onGameCanStart();

    protected abstract void onDownloadProgressUpdated(int progress);
    protected abstract void onDownloadFailed();
    protected abstract void onDownloadPaused();
    protected abstract void onDownloadResumed();
    protected abstract void onDownloadCanceled();

    @Override
    public boolean handleMessage(Message msg) {
        // Handles Downloader status codes and the GPU query message alike, all on the thread that
        // created installerEventsHandler.
        switch(msg.what){
            case Downloader.DOWNLOAD_STATUS_IN_PROGRESS:
                // msg.arg1 is widened to long and stored, so an interrupted download leaves a
                // value of 0 or more, which onCreate treats as missing data.
                this.saveFileDownloadProgress(msg.arg1);
                this.onDownloadProgressUpdated(msg.arg1);
                break;
            case Downloader.DOWNLOAD_STATUS_FINISHED:
                // -1 is the finished marker onCreate looks for together with the file being
                // present.
                this.saveFileDownloadProgress(-1);
                this.onGameCanStart();
                break;
            case Downloader.DOWNLOAD_STATUS_FAILED:
                this.onDownloadFailed();
                break;
            case Downloader.DOWNLOAD_STATUS_PAUSED:
                this.onDownloadPaused();
                break;
            case Downloader.DOWNLOAD_STATUS_RESUMED:
                this.onDownloadResumed();
                break;
            case Downloader.DOWNLOAD_STATUS_CANCELED:
                this.onDownloadCanceled();
                break;
            case Downloader.GPU_TYPE_QUERY_FINISHED:
                this.installerInit(msg);
                break;

        }
        // Returning false lets the Handler go on to its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }

    private void getGPUInfo(){
        // Handler(this) binds to the current thread's Looper, so the message is handled on a later
        // pass of that thread's loop, not inside this call.
        installerEventsHandler = new Handler(this);

        Message newMessage = Message.obtain();
        newMessage.what = Downloader.GPU_TYPE_QUERY_FINISHED;
        installerEventsHandler.sendMessage(newMessage);
    }

    private void saveAppVersion(){
        SharedPreferences pref;
        SharedPreferences.Editor prefEditor;

        pref = this.getSharedPreferences(PREFS_APP_SETTINGS, MODE_PRIVATE);
        prefEditor = pref.edit();
        prefEditor.putInt(PREFS_APP_VERSION, this.getAppVersion());
        prefEditor.commit();
    }

    public int getPreviousAppVersion(){
        SharedPreferences pref;

        pref = this.getSharedPreferences(PREFS_APP_SETTINGS, MODE_PRIVATE);

        // 0 when nothing was stored yet, which onCreate treats as a version change for any
        // non-zero versionCode.
        return pref.getInt(PREFS_APP_VERSION, 0);
    }

    private int getAppVersion(){

        // Stays 0 if the package lookup throws; against an unset stored version of 0 that means no
        // update is detected.
        int versionCode = 0;

        try {
            PackageManager pm =  this.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(this.getPackageName(), 0);

            versionCode = pInfo.versionCode;

        } catch (Exception e) {
            Log.e("Installer", "Error while trying to get the version code for the current app!");
            e.printStackTrace();
        }

        return versionCode;
    }

    private void setIsUpdatingGameDataFileFlag(boolean flagValue){
        SharedPreferences pref;
        SharedPreferences.Editor prefEditor;

        pref = this.getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);
        prefEditor = pref.edit();
        prefEditor.putBoolean(PREFS_GAME_DATA_IS_UPDATING, flagValue);
        prefEditor.commit();
    }

    private boolean isUpdatingGameDataFile(){
        SharedPreferences pref;

        pref = this.getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);

        return pref.getBoolean(PREFS_GAME_DATA_IS_UPDATING, false);
    }

    private void saveFileDownloadProgress(long bytesDownloaded){
        SharedPreferences pref;
        SharedPreferences.Editor prefEditor;

        pref = this.getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);
        prefEditor = pref.edit();
        // commit writes synchronously, so the value is stored before handleMessage calls the
        // subclass hook.
        prefEditor.putLong("bytesDownloaded", bytesDownloaded);
        prefEditor.commit();
    }

    private long getFileDownloadProgress(){
        SharedPreferences pref;

        pref = this.getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);
        Log.i("GameDataSize", "call me ~~~~~~~~~~~~~~");
        Log.i("GameFileSize", Long.toString(pref.getLong("bytesDownloaded", 0)));
        // The default 0 makes a never-started download read the same as a just-reset one, both
        // taken as missing data.
        return pref.getLong("bytesDownloaded", 0);
    }

    private String getLocalGameDataApkFilename(){
        return "gameData.apk";
    }

    public abstract String getGameDataUrl(int GPUVersionCode);
    public abstract String getRemoteGameDataApkFilename(int GPUVersionCode);
    /**
     * The base URL and file name are joined without a separator, so getGameDataUrl must end with
     * any slash the URL needs.
     */
    public String getGameDataFullUrl(int GPUVersionCode){
        return getGameDataUrl(GPUVersionCode) +
                getRemoteGameDataApkFilename(GPUVersionCode);
    }
}
