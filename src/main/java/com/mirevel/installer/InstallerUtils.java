package com.mirevel.installer;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class InstallerUtils {
    /**
     * Checks if the external device is available.
     * @return True if the external storage is available, False otherwise.
     */
    public static boolean isExternalStorageAvailable(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getAppExternalStoragePath(Context appContext){
        String externalStoragePath = "";

        if(isExternalStorageAvailable())
            externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Android/data/" + appContext.getPackageName() + "/files";

        return externalStoragePath;
    }

    /**
     * Sets up the local storage for download operations
     * @param appContext The current Android Context
     * @return True if the external storage was accessed correctly, False otherwise
     */
    public static boolean setupAppGameDataPath(Context appContext){
        boolean successInit = false;

        if(InstallerUtils.isExternalStorageAvailable()){
            File gameDataLocationFolder = new File(InstallerUtils.getAppExternalStoragePath(appContext) + "/");
            successInit = gameDataLocationFolder.mkdirs() || gameDataLocationFolder.isDirectory();
        }

        return successInit;
    }
}
