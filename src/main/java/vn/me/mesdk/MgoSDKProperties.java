package vn.me.mesdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.Properties;

import vn.me.mesdk.utils.Log;

public class MgoSDKProperties {
	public static String DEFAULT_CHANNEL = "";
	public static String DEFAULT_REFCODE = "";

	public static String DEFAULT_MEDIUMCODE = "";
	public static String DEFAULT_SOUCECODE = "";

	public final static String PREFS_NAME = "MeAndroid20140815";
	final static String INSTALL_PREFERENCE = "installPrefrences";
	final static String KEY_VERSION = "Version";
	final static String KEY_CHANNEL = "Channel";
	final static String KEY_EXIST = "Exist";
	final static String KEY_REFCODE = "refcode";
	final static String KEY_SOURCE = "utm_source";
	final static String KEY_MEDIUM = "utm_medium";

	static MgoSDKProperties mgoSDKProperties;
	Context context;

	public static MgoSDKProperties getInstance(Context _context) {
		if (mgoSDKProperties == null)
			mgoSDKProperties = new MgoSDKProperties(_context);
		return mgoSDKProperties;
	}

	static boolean isLoaded = false;
	private String sChanel = "";
	final Properties properties = new Properties();

	private MgoSDKProperties(Context _context) {
		Log.debug("MgoSDKProperties", " contructor");
		context = _context;
		try {
			InputStream ins = getClass().getResourceAsStream(
					"/META-INF/config.properties");
			properties.load(ins);
			ins.close();
		} catch (Exception ex) {
			try {
				InputStream ins = getClass().getResourceAsStream(
						"/config.properties");
				properties.load(ins);
				ins.close();
			} catch (Exception ex1) {

			}
		}
	}

	public String getChannel() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				0);
		String sExist = settings.getString(KEY_EXIST, null);
		if (sExist == null) {
			SharedPreferences settingsPREFERENCE = context
					.getSharedPreferences(INSTALL_PREFERENCE, 0);
			if (settingsPREFERENCE.getString(KEY_SOURCE, "").equalsIgnoreCase(
					"")) {
				sChanel = properties.getProperty(KEY_CHANNEL, DEFAULT_CHANNEL);
			} else {
				sChanel = settingsPREFERENCE.getString(KEY_SOURCE,
						properties.getProperty(KEY_CHANNEL, DEFAULT_CHANNEL));
			}
			saveProperties();
		} else {
			sChanel = settings.getString(KEY_CHANNEL,
					properties.getProperty(KEY_CHANNEL, DEFAULT_CHANNEL));
		}
		return sChanel;
	}

	public String getVersion() {
		return properties.getProperty(KEY_VERSION, null);
	}

	public String getSource() {
		SharedPreferences settingsPREFERENCE = context
				.getSharedPreferences(INSTALL_PREFERENCE, 0);
		return settingsPREFERENCE.getString(KEY_SOURCE, "");
	}

	public String getMedium() {
		SharedPreferences settingsPREFERENCE = context
				.getSharedPreferences(INSTALL_PREFERENCE, 0);
		return settingsPREFERENCE.getString(KEY_MEDIUM, "");
	}

	private void loadProperties() {
		Log.debug("MgoSDKProperties", "loadProperties");
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				0);
		SharedPreferences settingsPREFERENCE = context
				.getSharedPreferences(INSTALL_PREFERENCE, 0);
		Log.debug(
				"MgoSDKProperties",
				"referrer="
						+ settingsPREFERENCE.getString(KEY_SOURCE, ""));
		String sExist = settings.getString(KEY_EXIST, null);
		Log.debug("MgoSDKProperties", "sExist=" + sExist);
		if (sExist == null) {
			if (settingsPREFERENCE.getString(KEY_SOURCE, "").equalsIgnoreCase(
					"")) {
				sChanel = properties.getProperty(KEY_CHANNEL, DEFAULT_CHANNEL);
			} else {
				sChanel = settingsPREFERENCE.getString(KEY_SOURCE, properties
						.getProperty(KEY_CHANNEL, DEFAULT_CHANNEL));
			}
			saveProperties();
		} else {
			sChanel = settings.getString(KEY_CHANNEL,
					properties.getProperty(KEY_CHANNEL, DEFAULT_CHANNEL));
		}

		Log.debug("MgoSDKProperties", "sChanel=" + sChanel);

	}

	private void saveProperties() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_EXIST, "LMQ");
		editor.putString(KEY_CHANNEL, sChanel);
		editor.commit();
	}
}
