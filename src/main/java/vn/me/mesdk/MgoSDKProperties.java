/*
 * Lazily created singleton that loads config.properties from the classpath, trying /META-INF
 * first, then the root, and resolves a channel string. The channel is fixed on the first call that
 * finds no Exist marker in the PREFS_NAME store: a non-empty utm_source from the install store
 * wins, otherwise the config Channel property, otherwise DEFAULT_CHANNEL. saveProperties then
 * writes the marker and the channel, and later calls read the saved value back. getSource and
 * getMedium read the install store directly.
 */
package vn.me.mesdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.Properties;

import vn.me.mesdk.utils.Log;

public class MgoSDKProperties {
	/**
	 * Mutable fallbacks used when the config file lacks the matching key.
	 */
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

	/**
	 * Not synchronized; the first context passed is kept and later contexts are ignored.
	 */
	public static MgoSDKProperties getInstance(Context _context) {
		if (mgoSDKProperties == null)
			mgoSDKProperties = new MgoSDKProperties(_context);
		return mgoSDKProperties;
	}

	static boolean isLoaded = false;
	private String sChannel = "";
	final Properties properties = new Properties();

	private MgoSDKProperties(Context _context) {
		Log.debug("MgoSDKProperties", " contructor");
		context = _context;
		// A missing resource yields a null stream, so load throws and the root path is tried; if
		// both fail, properties stays empty and the defaults apply.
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
				Context.MODE_PRIVATE);
		String sExist = settings.getString(KEY_EXIST, null);
		if (sExist == null) {
			SharedPreferences installSettings = context
					.getSharedPreferences(INSTALL_PREFERENCE, Context.MODE_PRIVATE);
			// A stored install referrer takes priority over the configured channel.
			if (installSettings.getString(KEY_SOURCE, "").equalsIgnoreCase(
					"")) {
				sChannel = properties.getProperty(KEY_CHANNEL, DEFAULT_CHANNEL);
			} else {
				sChannel = installSettings.getString(KEY_SOURCE,
						properties.getProperty(KEY_CHANNEL, DEFAULT_CHANNEL));
			}
			// Persisting here makes later calls return this channel even if the referrer changes.
			saveProperties();
		} else {
			sChannel = settings.getString(KEY_CHANNEL,
					properties.getProperty(KEY_CHANNEL, DEFAULT_CHANNEL));
		}
		return sChannel;
	}

	/**
	 * Returns null when the config has no Version entry.
	 */
	public String getVersion() {
		return properties.getProperty(KEY_VERSION, null);
	}

	public String getSource() {
		SharedPreferences installSettings = context
				.getSharedPreferences(INSTALL_PREFERENCE, Context.MODE_PRIVATE);
		return installSettings.getString(KEY_SOURCE, "");
	}

	public String getMedium() {
		SharedPreferences installSettings = context
				.getSharedPreferences(INSTALL_PREFERENCE, Context.MODE_PRIVATE);
		return installSettings.getString(KEY_MEDIUM, "");
	}

	/**
	 * Resolves the channel by the same steps as getChannel, adding debug logging.
	 */
	private void loadProperties() {
		Log.debug("MgoSDKProperties", "loadProperties");
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences installSettings = context
				.getSharedPreferences(INSTALL_PREFERENCE, Context.MODE_PRIVATE);
		Log.debug(
				"MgoSDKProperties",
				"referrer="
						+ installSettings.getString(KEY_SOURCE, ""));
		String sExist = settings.getString(KEY_EXIST, null);
		Log.debug("MgoSDKProperties", "sExist=" + sExist);
		if (sExist == null) {
			if (installSettings.getString(KEY_SOURCE, "").equalsIgnoreCase(
					"")) {
				sChannel = properties.getProperty(KEY_CHANNEL, DEFAULT_CHANNEL);
			} else {
				sChannel = installSettings.getString(KEY_SOURCE, properties
						.getProperty(KEY_CHANNEL, DEFAULT_CHANNEL));
			}
			saveProperties();
		} else {
			sChannel = settings.getString(KEY_CHANNEL,
					properties.getProperty(KEY_CHANNEL, DEFAULT_CHANNEL));
		}

		Log.debug("MgoSDKProperties", "sChannel=" + sChannel);

	}

	/**
	 * Commits synchronously; the marker is only checked for being non-null.
	 */
	private void saveProperties() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_EXIST, "LMQ");
		editor.putString(KEY_CHANNEL, sChannel);
		editor.commit();
	}
}
