/*
 * Process-wide singleton over one SharedPreferences file, holding SDK session data under short
 * numeric keys: app and device ids, game and mobo tokens with expiry, server, host and port,
 * notification text, the floating button's position and enabled flag, and a web payment version.
 * It must be created through init(Context) or getInstance(Context) before the no-argument
 * getInstance is used. Each setter commits synchronously before returning.
 */
package vn.me.mesdk;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {

	/**
	 * Guards creation of the instance in init and getInstance(Context).
	 */
	private static Object mLock = new Object();
	private static Preference instance;

	/** context */
	private static Context mContext;

	/**
	 * Keys are short numeric strings; changing one makes values stored under the old key
	 * unreachable.
	 */
	final String KEY_APP_ID = "1";
	final String KEY_TOKEN = "2";
	final String KEY_EXPIRES = "3";
	private static final String PREF_REG_NOTI_ID = "4";
	final String KEY_MOBO_TOKEN = "5";
	final String KEY_MOBO_EXPIRES = "6";
	final String KEY_DEVICE_UDID = "7";
	final String KEY_SERVER_ID = "8";
	final String KEY_CURRENT_HOST = "9";
	final String KEY_CURRENT_PORT = "10";
	final String KEY_LOCAL_NOTI_TEXT = "11";
	final String KEY_LOCAL_NOTIFICATION_STRING = "15";
	final String KEY_ME_TOUCH_POS_X = "16";
	final String KEY_ME_TOUCH_POS_Y = "17";
	private static final String KEY_ME_TOUCH_ENABLED = "18";
	final String KEY_MOPAY_WEB_VERSION = "19";
	private SharedPreferences sharedPreferences = null;

	/**
	 * Only the first context passed takes effect; later calls leave the instance unchanged.
	 */
	public static void init(Context context) {
		synchronized (mLock) {
			if (instance == null) {

				instance = new Preference(context);
			}
		}
	}

	public static Preference getInstance(Context context) {
		synchronized (mLock) {
			if (instance == null) {
				instance = new Preference(context);
			}
			return instance;
		}
	}

	/**
	 * Unsynchronized; throws when no constructor has run, since only the constructor sets
	 * mContext.
	 */
	public static Preference getInstance() {
		if (mContext == null)
			throw new NullPointerException("Preference is not intit. Context = null!");
		return instance;
	}

	/**
	 * Every instance reads and writes the same named preference file.
	 */
	private Preference(Context context) {
		mContext = context;
		sharedPreferences = mContext.getSharedPreferences(
				"vn.me.mobo.sdk", Context.MODE_PRIVATE);

	}

	public void setRegNotifyID(String regID) {

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_REG_NOTI_ID, regID);
		editor.commit();

	}

	public String getRegNotifyID() {

		return sharedPreferences.getString(PREF_REG_NOTI_ID, null);

	}

	public void saveAppID(String appID){
    	SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_APP_ID, appID);
		editor.commit();
	}
	
	 public String getAppID(){
	    	return sharedPreferences.getString(KEY_APP_ID, null);
	    }

	public void saveDeviceUDID(String UDID){
    	SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_DEVICE_UDID, UDID);
		editor.commit();
	}

	public String getDeviceUDID(){
    	return sharedPreferences.getString(KEY_DEVICE_UDID, null);
    }

	public void saveToken(String token){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_TOKEN, token);
		editor.commit();

	}

	public void saveExpires(long value){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(KEY_EXPIRES, value);
		editor.commit();
	}

	/**
	 * Returns null when no token has been saved.
	 */
	public String getGameToken(){

		return sharedPreferences.getString(KEY_TOKEN, null);
	}

	public long getExpires(){
		return sharedPreferences.getLong(KEY_EXPIRES, 0);
	}

	/**
	 * Token and expiry are written in two separate commits.
	 */
	public void saveAccessToken(AccessToken accessToken){
		saveToken(accessToken.getToken());
		saveExpires(accessToken.getExpires());
	}

	/**
	 * With nothing stored, passes null and 0 to AccessToken.create.
	 */
	public AccessToken getAccessToken(){
		return AccessToken.create(getGameToken(), getExpires());
	}

	/*---------store mobo token ---------*/

	public void saveMoboToken(String token){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_MOBO_TOKEN, token);
		editor.commit();
	}

	public void saveMoboExpires(long value){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(KEY_MOBO_EXPIRES, value);
		editor.commit();
	}

	public void saveMoboAccessToken(AccessToken accessToken){
		saveMoboToken(accessToken.getToken());
		saveMoboExpires(accessToken.getExpires());
	}

	public String getMoboToken(){
		return sharedPreferences.getString(KEY_MOBO_TOKEN, null);
	}

	public long getMoboExpires(){
		return sharedPreferences.getLong(KEY_MOBO_EXPIRES, 0);
	}

	public AccessToken getMoboAccessToken(){
		return AccessToken.create(getMoboToken(), getMoboExpires());
	}

	public void saveServerId(String serverID){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_SERVER_ID, serverID);
		editor.commit();
	}

	/**
	 * Falls back to "1" when no server id has been saved.
	 */
	public String getServerId(){
		return sharedPreferences.getString(KEY_SERVER_ID, "1");
	}

	/**
	 * Falls back to a built-in host string when none has been saved.
	 */
	public String getHost(){
		return sharedPreferences.getString(KEY_CURRENT_HOST, "203.0.113.10");
	}

	public void saveHost(String value){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_CURRENT_HOST, value);
		editor.commit();
	}

	/**
	 * Port is kept as a string, defaulting to "2000".
	 */
	public String getPort(){
		return sharedPreferences.getString(KEY_CURRENT_PORT, "2000");
	}

	public void savePort(String value){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_CURRENT_PORT, value);
		editor.commit();
	}

	// store local notification json
	public void setNotificationLocal(String json){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_LOCAL_NOTI_TEXT, json);
		editor.commit();
	}

	public String getNotificationLocal(){
		return sharedPreferences.getString(KEY_LOCAL_NOTI_TEXT, null);
	}
	
	public void setLocalNotificationString(String localNotificationStringFromServer) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_LOCAL_NOTIFICATION_STRING, localNotificationStringFromServer);
		editor.commit();
	}

	/**
	 * Edits and commits in one chained call.
	 */
	public void saveMETouchPositionX(int x){
		sharedPreferences.edit().putInt(KEY_ME_TOUCH_POS_X, x).commit();
	}

	public int getMETouchPositionX(){
		return sharedPreferences.getInt(KEY_ME_TOUCH_POS_X, 0);
	}

	public void saveMETouchPositionY(int y){
		sharedPreferences.edit().putInt(KEY_ME_TOUCH_POS_Y, y).commit();
	}

	public int getMETouchPositionY(){
		return sharedPreferences.getInt(KEY_ME_TOUCH_POS_Y, 0);
	}

	/**
	 * Writes x and y in two separate commits.
	 */
	public void setMETouchPosition(int x, int y){
		saveMETouchPositionX(x);
		saveMETouchPositionY(y);

	}

	public void saveEnableAssistiveTouch(boolean isEnabled){
		sharedPreferences.edit().putBoolean(KEY_ME_TOUCH_ENABLED,isEnabled).commit();
	}

	public boolean isEnableAssistiveTouch(){
		// Defaults to enabled when nothing has been saved.
		return sharedPreferences.getBoolean(KEY_ME_TOUCH_ENABLED, true);
	}

	/** return mopay version current */
	public String getMopayWebVersion(){
		// Returns "0.0.0" when no version has been saved.
		return sharedPreferences.getString(KEY_MOPAY_WEB_VERSION, "0.0.0");
	}

	public void setMopayWebVersion(String ver){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_MOPAY_WEB_VERSION, ver);
		editor.commit();
	}
	
	
}
