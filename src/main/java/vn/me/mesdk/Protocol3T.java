package vn.me.mesdk;

public class Protocol3T {
	/**
	 * Takes three values in order: device id, channel, version.
	 */
	public static String LOGIN = "account/login?&device_id=%s&platform=ANDROID&channel=%s&version=%s";
	/**
	 * The control= templates share nine values in order: lang, client_id, access_token, channel,
	 * version, device_id, info, bundle_id, device_token; platform is fixed to ANDROID.
	 */
	public static String GENERAL = "control=general&func=default&lang=%s&client_id=%s&access_token=%s&channel=%s&platform=ANDROID&version=%s&device_id=%s&info=%s&bundle_id=%s&device_token=%s";
	/**
	 * The social_v2 templates take eight values and differ only in the action parameter.
	 */
	public static String HOME = "social_v2/?&character_name=%s&character_id=%s&server_id=%s&mobo_access_token=%s&fb_access_token=%s&game_access_token=%s&channel=%s&app=3t&token=%s&action=home";
	public static String FORUM = "social_v2/?&character_name=%s&character_id=%s&server_id=%s&mobo_access_token=%s&fb_access_token=%s&game_access_token=%s&channel=%s&app=3t&token=%s&action=forum";
	public static String NOTICE = "social_v2/?&character_name=%s&character_id=%s&server_id=%s&mobo_access_token=%s&fb_access_token=%s&game_access_token=%s&channel=%s&app=3t&token=%s&action=event";
	public static String FACEBOOK= "social_v2/?&character_name=%s&character_id=%s&server_id=%s&mobo_access_token=%s&fb_access_token=%s&game_access_token=%s&channel=%s&app=3t&token=%s&action=facebook";
	public static String PAYMENT = "control=payment&func=pay_list&lang=%s&client_id=%s&access_token=%s&channel=%s&platform=ANDROID&version=%s&device_id=%s&info=%s&bundle_id=%s&device_token=%s";
	public static String LOGOUT = "control=user&func=logout&lang=%s&client_id=%s&access_token=%s&channel=%s&platform=ANDROID&version=%s&device_id=%s&info=%s&bundle_id=%s&device_token=%s";
	public static String SEND_PUSH_NOTIFICATION_TOKEN = "control=notification&func=store_device_token&lang=%s&client_id=%s&access_token=%s&channel=%s&platform=ANDROID&version=%s&device_id=%s&info=%s&bundle_id=%s&device_token=%s";
	public static String LOCAL_PUSH_NOTIFICATION = "control=notification&func=local_push&lang=%s&client_id=%s&access_token=%s&channel=%s&platform=ANDROID&version=%s&device_id=%s&info=%s&bundle_id=%s&device_token=%s";
	
	public static String getURLProtocol(String protocol){
		return "http://"+Mobo.appDomain + "/"+protocol;
	}
}
