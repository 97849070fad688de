/*
 * Checks whether a package is installed by asking the package manager for its info; each
 * getInstance call makes a new manager.
 */
package vn.me.mesdk;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What is installed on the device.
 */
public class ApplicationManager {
	private final Context context;

	private ApplicationManager(Context context) {
		this.context = context;
	}

	public static ApplicationManager getInstance(Context context) {
		return new ApplicationManager(context);
	}

	public boolean isExistApp(String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
