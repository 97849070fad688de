/*
 * Static entry point that connects a game to the portal's account, social, push and payment web
 * pages. Most calls read the game and mobo tokens from Preference and the channel from
 * MgoSDKProperties. They join these with caller values into a string hashed by Utilities.md5 for
 * the token parameter, then open the resulting URL in a WebDialog. Login goes through
 * openActiveSession: with SSO and the client app installed it starts the client's login activity
 * for a result, and with WEBVIEW it reuses a valid saved token or opens the account page, whose
 * results pass through handleWebDialogResult until a valid_type of 2 stores tokens, host, port and
 * server id and fires loginCallBack. State lives in static fields, so initConfigurations must run
 * first to set the context that showMEButton, hideMEButton and the shared page dialog depend on.
 */
package vn.me.mesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;

import vn.me.mesdk.gui.METouchView;
import vn.me.mesdk.gui.WebDialog;
import vn.me.mesdk.social.facebook.FaceBookUtils;
import vn.me.mesdk.utils.Utilities;

public class Mobo {
    /**
     * Page URLs for the floating button menu; they stay null until showMEButton has built them,
     * and the four open methods load whatever is stored here.
     */
    private static String FACEBOOK;
    private static String FORUM;
    private static String HOME;
    private static String NOTICE;
    /**
     * Name of the shared-preferences file that openActiveSession reads utm_source and utm_medium
     * from.
     */
    static String INSTALL_PREFERENCE = "installPrefrences";
    /**
     * Overwritten by openPaymentWebDialog with the latest transaction id and server passed to it;
     * both start as empty strings.
     */
    public static String sTransactionId = "";
    public static String sServerId = "";

    private static final String TAG = "MOBO";
    public static final String MOBO_PACKAGE = "vn.me.mobo";
    public static final String MOBO_LOGIN_ACTIVITY = "vn.me.mobo.LoginActivity";
    public static final int REQUEST_CODE_LOGIN = 100;
    public static final int REQUEST_CODE_REGISTER = 101;
    /**
     * One session object for the process, returned by getActiveSession; the login, logout and
     * payment paths replace its access token, and showWebView throws unless it reports opened.
     */
    private static final MgoSession activeSession = new MgoSession();
    /**
     * openActiveSession takes the client-app path only when this is SSO and the client package is
     * installed, and the web path only when it is WEBVIEW; WEBVIEW is the starting value.
     */
    public static SessionLoginBehavior sessionLoginBehavior = SessionLoginBehavior.WEBVIEW;
    public static int currentTastID = 0;
    public static String sessionInfo = null;
    public static boolean isAllowNativeUI = false;
    public static String lang = "vi";
    /**
     * Listener for the pending login, set by changeAccount, mapTryAccount and the web login path;
     * handleWebDialogResult calls it on a valid_type 2 result and then sets it back to null, so it
     * fires at most once per assignment.
     */
    public static OnCompleteListener loginCallBack;
    public static String notificationSenderId;
    /**
     * appID is filled lazily by getAppIDFromManifest from the same meta-data key that
     * initConfigurations reads into moboAppID; appDomain holds the appdomain meta-data entry.
     */
    public static String moboAppID, appID, appDomain;

    /**
     * Context stored by initConfigurations and used by showMEButton, hideMEButton and
     * getWebDialog; it is null until initConfigurations runs.
     */
    private static Context context;

    METouchService mService;

    /**
     * Reads three meta-data entries from this app's own manifest and stores the context and the
     * native-UI flag. The package lookup can throw NameNotFoundException to the caller, and
     * ai.metaData is read without a null check, so the manifest must declare at least one
     * meta-data entry for this call to succeed.
     */
    public static void initConfigurations(Context activity, boolean isUseNativeUI) throws NameNotFoundException{

        ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        moboAppID = ai.metaData.getString("vn.me.mobo.ApplicationId");
        appDomain = ai.metaData.getString("vn.me.mobo.appdomain");
        notificationSenderId = ai.metaData.getString("vn.me.notification.key");
        isAllowNativeUI = isUseNativeUI;
        context = activity;
        // the shared page dialog belongs to the activity it was made on
        webDialog = null;
    }




    /**
     * Builds the social page URL that includes a Facebook token and shows it. The hash input joins
     * m_token, g_token, name, id, server, Facebook token and channel in the same order the URL
     * lists them. character_id and server_id go into the URL without encoding, so they must
     * already be URL-safe.
     */
    static void facebook(Activity activity, String serverID, String characterID, String characterName, String fbtoken) {
        String g_token = Preference.getInstance(activity).getGameToken();
        String m_token = Preference.getInstance(activity).getMoboToken();
        String channel = MgoSDKProperties.getInstance(activity.getApplicationContext()).getChannel();
        String pass = m_token + g_token + characterName + characterID + serverID + fbtoken + channel;

        String facebookUrl = "http://social.portal.example/?app=3t&mobo_access_token=" + Utilities.encodeParam(m_token) + "&game_access_token=" + Utilities.encodeParam(g_token) + "&character_name="
                + Utilities.encodeParam(characterName) + "&character_id=" + characterID + "&server_id=" + serverID + "&fb_access_token=" + Utilities.encodeParam(fbtoken) + "&channel=" + Utilities.encodeParam(channel)
                + "&token=" + Utilities.md5(pass);
        showWeb(facebookUrl, activity);
    }

    /**
     * Facebook page, opened after getting a Facebook access token.
     */
    public static void facebookWebview(final Activity activity, final String serverID, final String characterID, final String characterName) {
        Log.d(TAG, "facebookWebview, serverID: " + serverID);
        // FaceBookUtils returns an Object[] whose element 0 is the Facebook token and element 1 is
        // the activity to use; the listener reads both by position and casts them.
        FaceBookUtils.getAccessToken(activity, new FaceBookUtils.IFaceBookListener() {

            @Override
            public void onSucceed(final Object data) {
                final String fbtoken = (String) ((Object[]) data)[0];
                final Activity activity = (Activity) ((Object[]) data)[1];
                // When the token came back through a LoginActivity, that activity is finished on
                // its UI thread unless it is already finishing, and the page is then requested
                // from that same activity.
                if (activity instanceof LoginActivity) {
                    // remove login activity
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                    });
                }
                facebook(activity, serverID, characterID, characterName, fbtoken);
            }

            // A failure to obtain the Facebook token is dropped here, so no page opens and the
            // caller is not told.
            @Override
            public void onFailed(Object e) {

            }

        });
    }

    /**
     * Builds the same kind of URL as facebook but without a Facebook token; the hash input is
     * m_token, g_token, name, id, server and channel, in that order.
     */
    public static void meWebview(Activity activity, String serverID, String characterID, String characterName) {
        Log.d(TAG, "meWebview, serverID: " + serverID);
        String g_token = Preference.getInstance(activity).getGameToken();
        String m_token = Preference.getInstance(activity).getMoboToken();
        String channel = MgoSDKProperties.getInstance(activity.getApplicationContext()).getChannel();
        String pass = m_token + g_token + characterName + characterID + serverID + channel;

        String meUrl = "http://api.portal.example/social/?app=3t&mobo_access_token=" + Utilities.encodeParam(m_token) + "&game_access_token=" + Utilities.encodeParam(g_token) + "&character_name="
                + Utilities.encodeParam(characterName) + "&character_id=" + characterID + "&server_id=" + serverID + "&channel=" + Utilities.encodeParam(channel) + "&token=" + Utilities.md5(pass);
        showWeb(meUrl, activity);
    }

    /**
     * Uses the same parameters and hash order as meWebview; only the page path differs.
     */
    public static void tutorialWebview(Activity activity, String serverID, String characterID, String characterName) {
        Log.d(TAG, "tutorialWebview, serverID: " + serverID);
        String g_token = Preference.getInstance(activity).getGameToken();
        String m_token = Preference.getInstance(activity).getMoboToken();
        String channel = MgoSDKProperties.getInstance(activity.getApplicationContext()).getChannel();
        String pass = m_token + g_token + characterName + characterID + serverID + channel;

        String tutorialUrl = "http://api.portal.example/tutorial/?app=3t&mobo_access_token=" + Utilities.encodeParam(m_token) + "&game_access_token=" + Utilities.encodeParam(g_token) + "&character_name="
                + Utilities.encodeParam(characterName) + "&character_id=" + characterID + "&server_id=" + serverID + "&channel=" + Utilities.encodeParam(channel) + "&token=" + Utilities.md5(pass);
        showWeb(tutorialUrl, activity);
    }

    /**
     * Posts to the activity's UI thread, so callers such as the Facebook listener may run on any
     * thread; each call builds a new WebDialog rather than reusing one.
     */
    private static void showWeb(final String link, final Activity activity) {
        // show on main thread
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WebDialog dialog = new WebDialog(activity);
                dialog.setURL(link);
                dialog.show();
            }
        });
    }

    /**
     * Builds the four menu URLs from the Protocol3T format strings, then starts METouchService
     * with the stored context. Each format receives eight arguments in order, with an empty string
     * in the fifth slot. All four share one hash whose input order differs from the other pages:
     * name, id, server, m_token, g_token, channel. The stored context is dereferenced here, so
     * initConfigurations must have run.
     */
    public static void showMEButton(boolean isDock, String serverID, String characterID, String characterName) {
        String g_token = Preference.getInstance(context).getGameToken();
        String m_token = Preference.getInstance(context).getMoboToken();
        String channel = MgoSDKProperties.getInstance(context).getChannel();
        String pass = characterName + characterID + serverID + m_token + g_token + channel;

        HOME = "http://api.portal.example/" + String.format(Protocol3T.HOME, Utilities.encodeParam(characterName), Utilities.encodeParam(characterID), Utilities.encodeParam(serverID), Utilities.encodeParam(m_token), "", Utilities.encodeParam(g_token),
                Utilities.encodeParam(channel), Utilities.md5(pass));
        FORUM = "http://api.portal.example/" + String.format(Protocol3T.FORUM, Utilities.encodeParam(characterName), Utilities.encodeParam(characterID), Utilities.encodeParam(serverID), Utilities.encodeParam(m_token), "", Utilities.encodeParam(g_token),
                Utilities.encodeParam(channel), Utilities.md5(pass));
        NOTICE = "http://api.portal.example/" + String.format(Protocol3T.NOTICE, Utilities.encodeParam(characterName), Utilities.encodeParam(characterID), Utilities.encodeParam(serverID), Utilities.encodeParam(m_token), "", Utilities.encodeParam(g_token),
                Utilities.encodeParam(channel), Utilities.md5(pass));
        FACEBOOK = "http://api.portal.example/" + String.format(Protocol3T.FACEBOOK, Utilities.encodeParam(characterName), Utilities.encodeParam(characterID), Utilities.encodeParam(serverID), Utilities.encodeParam(m_token), "",
                Utilities.encodeParam(g_token), Utilities.encodeParam(channel), Utilities.md5(pass));
        context.startService(new Intent(context, METouchService.class));
        // The docking flag is a static field on METouchView, so it is shared by every instance of
        // that view.
        METouchView.isEnableDocking = isDock;
    }

    /**
     * Stops METouchService through the stored context; Android treats stopping a service that is
     * not running as a no-op.
     */
    public static void hideMEButton() {
        context.stopService(new Intent(context, METouchService.class));
    }

    /**
     * @param info not used
     */
    public static void openHome(String info) {
        // Loads HOME into the shared page dialog and flags it to bring the button back when
        // dismissed, then stops the button service. getWebDialog returns the same instance on both
        // lines.
        getWebDialog().setURL(HOME);
        getWebDialog().isShowMeButtonWhenDimiss = true;
        hideMEButton();
    }

    /**
     * 
     * @param info not used
     */
    public static void openForum(String info) {
        // Same sequence as openHome, using the FORUM URL.
        getWebDialog().setURL(FORUM);
        getWebDialog().isShowMeButtonWhenDimiss = true;
        hideMEButton();
    }

    /**
     * 
     * @param info not used
     */
    public static void openNotice(String info) {
        // Same sequence as openHome, using the NOTICE URL.
        getWebDialog().setURL(NOTICE);
        getWebDialog().isShowMeButtonWhenDimiss = true;
        hideMEButton();
    }

    /**
     * 
     * @param info not used
     */
    public static void openFacebook(String info) {
        // Same sequence as openHome, using the FACEBOOK URL.
        getWebDialog().setURL(FACEBOOK);
        getWebDialog().isShowMeButtonWhenDimiss = true;
        hideMEButton();
    }

    /**
     * Lazily built dialog shared by the four menu open methods; initConfigurations resets it to
     * null so the next use builds it again on the newly stored context.
     */
    private static WebDialog webDialog;

    /**
     * Builds the dialog from the stored context on first use and returns that same instance on
     * later calls; it needs initConfigurations to have set the context.
     */
    private static WebDialog getWebDialog() {
        if (webDialog == null) {
            webDialog = new WebDialog(context);
        }
        return webDialog;
    }

    /**
     * Decodes the file as ARGB_8888 and re-encodes it as JPEG at quality 100, returning the bytes.
     * It returns null when BitmapFactory cannot decode the path. The output is always JPEG, so any
     * transparency in the source image is lost.
     */
    public static byte[] getImageFromFile(String photoPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] image = stream.toByteArray();
        return image;
    }

    /**
     * Gets a Facebook token, then uploads the bytes through Utilities.upload, using the same
     * parameter list and hash order as facebook. onCompleted receives the upload outcome, or the
     * raw failure object if no token was obtained. The failure path calls onCompleted without a
     * null check, so it must not be null.
     */
    public static void postPhoto(final Activity activity, final String serverID, final String characterID, final String characterName, final byte[] dataFromFileAsByteArray, final FaceBookUtils.IFaceBookListener onCompleted) {
        FaceBookUtils.getAccessToken(activity, new FaceBookUtils.IFaceBookListener() {

            @Override
            public void onSucceed(final Object data) {
                final String fbtoken = (String) ((Object[]) data)[0];
                final Activity activity = (Activity) ((Object[]) data)[1];
                if (activity instanceof LoginActivity) {
                    // remove login activity
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                    });
                }

                String g_token = Preference.getInstance(activity).getGameToken();
                String m_token = Preference.getInstance(activity).getMoboToken();
                String channel = MgoSDKProperties.getInstance(activity.getApplicationContext()).getChannel();
                String pass = m_token + g_token + characterName + characterID + serverID + fbtoken + channel;

                String uploadUrl = "http://photos.portal.example/?control=api&func=upload&app=3t&mobo_access_token=" + Utilities.encodeParam(m_token) + "&game_access_token=" + Utilities.encodeParam(g_token)
                        + "&character_name=" + Utilities.encodeParam(characterName) + "&character_id=" + characterID + "&server_id=" + serverID + "&fb_access_token=" + Utilities.encodeParam(fbtoken)
                        + "&channel=" + Utilities.encodeParam(channel) + "&token=" + Utilities.md5(pass);
                Utilities.upload(uploadUrl, dataFromFileAsByteArray, onCompleted);
            }

            @Override
            public void onFailed(Object e) {
                // The failure object is also read as an Object[] with the activity at index 1, so
                // a LoginActivity is finished on failure as well as on success.
                final Activity activity = (Activity) ((Object[]) e)[1];
                if (activity instanceof LoginActivity) {
                    // remove login activity
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                    });
                }
                onCompleted.onFailed(e);
            }

        });
    }

    /**
     * Returns true when the package manager knows the package and false on NameNotFoundException;
     * any other exception propagates to the caller.
     */
    public static boolean isExistApp(String packageName, Activity activity) {
        PackageManager manager = activity.getPackageManager();
        try {
            manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Stores callBack as the pending login listener and opens the account chooser with the saved
     * mobo token; the listener fires later from handleWebDialogResult.
     */
    public static void changeAccount(final Activity activity, final String scope, OnCompleteListener callBack) {
        String token = Preference.getInstance(activity).getMoboAccessToken().getToken();
        loginCallBack = callBack;
        openChooseAccountWebDialog(activity, token, scope);
    }

    /**
     * 
     * @param context The current application context
     */
    public static void closeAndClearTokenInformation(Context context) {
        // A null context does nothing. Otherwise the tokens are read first, because the logout
        // request needs them, and the request is sent with no listener, so its outcome is not
        // observed. Then the saved game token, the saved mobo token and the session token are all
        // replaced.
        if (context != null) {
            Log.i(TAG, "closeAndClearTokenInformation");
            String m_token = Preference.getInstance(context).getMoboToken();
            String g_token = Preference.getInstance(context).getGameToken();
            String pass = m_token + g_token;
            pass = Utilities.md5(pass);
            String doLogout = "http://relay.portal.example/?control=api&func=logout";
            doLogout += "&mobo_access_token=" + Utilities.encodeParam(m_token);
            doLogout += "&game_access_token=" + Utilities.encodeParam(g_token);
            doLogout += "&app=3t";
            doLogout += "&token=" + pass;
            Utilities.sendHttpRequest(doLogout, null);
            // clear sharepreference
            AccessToken acToken = AccessToken.create();
            // The same AccessToken.create() instance replaces both stored tokens and, below, the
            // session token.
            Preference.getInstance(context).saveAccessToken(acToken);
            Preference.getInstance(context).saveMoboAccessToken(acToken);

            // reset the current session token
            getActiveSession().setAccessToken(acToken);
        }
    }


    /**
     * Logs in, either through the installed client app (SSO) or a web dialog.
     * 
     * @param scope
     * @param activity
     * @param callback
     * @see LoginActivity
     */
    @SuppressWarnings("deprecation")
    public static void openActiveSession(final String scope, final Activity activity, final OnCompleteListener callback) {
        // appID is read from the manifest at most once; both the SSO intent and the web dialog
        // listener use it.
        getAppIDFromManifest(activity);
        // do login here
        boolean haveMoboClient = ApplicationManager.getInstance(activity.getApplicationContext()).isExistApp(MOBO_PACKAGE);
        // SSO path: the client's login activity is started for REQUEST_CODE_LOGIN, so its result
        // arrives in the calling activity's onActivityResult, not in callback; a failure to start
        // it is only printed.
        if (sessionLoginBehavior == SessionLoginBehavior.SSO && haveMoboClient) {

            Intent myIntent = new Intent();
            myIntent.setClassName(MOBO_PACKAGE, MOBO_LOGIN_ACTIVITY);
            myIntent.putExtra("requestCode", REQUEST_CODE_LOGIN);
            myIntent.putExtra("appId", appID);
            myIntent.putExtra("deviceId", Utilities.getDeviceID(activity));
            myIntent.putExtra("channel", MgoSDKProperties.getInstance(activity.getApplicationContext()).getChannel());
            myIntent.putExtra("scope", scope);
            try {
                activity.startActivityForResult(myIntent, REQUEST_CODE_LOGIN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (sessionLoginBehavior == SessionLoginBehavior.WEBVIEW) {
            // WEBVIEW path with a valid saved game token: there is no network call, and callback
            // immediately receives a bundle holding the saved host, port, server id and token,
            // with a null error.
            AccessToken accessToken = Preference.getInstance(activity).getAccessToken();
            if (accessToken.isValid()) {

                getActiveSession().setAccessToken(accessToken);
                if (callback != null) {
                    Bundle b = new Bundle();
                    b.putString("ip", Preference.getInstance(activity).getHost());
                    b.putString("port", Preference.getInstance(activity).getPort());
                    b.putString("server_id", Preference.getInstance(activity).getServerId());
                    b.putString("access_token", accessToken.getToken());
                    callback.onComplete(b, null);
                }

            } else {
                // Without a valid token, the account page opens with the saved mobo token;
                // callback becomes loginCallBack and fires only after handleWebDialogResult sees a
                // valid_type 2 result.
                final String deviceUID = Utilities.getDeviceID(activity);
                final String channel = MgoSDKProperties.getInstance(activity.getApplicationContext()).getChannel();
                final String version = MgoSDKProperties.getInstance(activity.getApplicationContext()).getVersion();
                Log.i("Mobo channel > ", channel);//Test log
                Log.i("utm_source refer > ", activity.getApplicationContext().getSharedPreferences(INSTALL_PREFERENCE, Context.MODE_PRIVATE).getString("utm_source", "")); //Test log
                Log.i("utm_medium refer > ", activity.getApplicationContext().getSharedPreferences(INSTALL_PREFERENCE, Context.MODE_PRIVATE).getString("utm_medium", "")); //Test log
                AccessToken acToken = Preference.getInstance(activity).getMoboAccessToken();

                final String url = "http://api.portal.example/account/?access_token=" + Utilities.encodeParam(acToken.getToken()) + "&device_id=" + Utilities.encodeParam(deviceUID) + "&platform=ANDROID&channel=" + Utilities.encodeParam(channel) + "&game_version="
                        + Utilities.encodeParam(version) + "&package_name=" + Utilities.encodeParam(Utilities.getPackageName(activity));
                loginCallBack = callback;
                // get login dialog and show it
                WebDialog dialog = new WebDialog(activity, true);
                dialog.setURL(url);
                dialog.setOnCompleteListener(new OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, Exception error) {

                        // scope and channel are captured when the dialog is built, while appID is
                        // read from the static field when the result arrives.
                        handleWebDialogResult(activity, values, scope, channel, error, appID);
                    }
                });
                dialog.show();

            }
        }
    }

    /**
     * An empty registration id from GCMRegistrar means none is stored: it registers with senderID
     * and waits for GCMIntentService to call the static callback, which then sends the id. A
     * stored id is saved to Preference and sent at once. onCompleted may be null.
     */
    public static void registerPushNotification(final Activity activity, final String senderID, final String serverID, final String characterName, final String characterID, final IPushNotificationCallback onCompleted) {

        Log.d(TAG, "registerPushNotification, serverID: " + serverID);
        String regId = GCMRegistrar.getRegistrationId(activity);
        Log.d(TAG, "registerPushNotification, regId: " + regId);
        if ("".equals(regId)) {
            GCMIntentService.onRegisterCompleted = new IPushNotificationCallback() {

                @Override
                public void onFail(Object obj) {
                    if (onCompleted != null) {
                        onCompleted.onFail(obj);
                    }
                }

                @Override
                public void onOK(String regID) {
                    Log.e(TAG, "registerPushNotification: " + regID);
                    sendNotificationID(activity, regID, serverID, characterName, characterID, onCompleted);
                }
            };
            // Because onRegisterCompleted is a static field, a second call before registration
            // finishes replaces the first call's callback.
            GCMRegistrar.register(activity, senderID);
        } else {
            Preference.getInstance(activity).setRegNotifyID(regId);
            sendNotificationID(activity, regId, serverID, characterName, characterID, onCompleted);
        }
    }

    /**
     * Reports the push id, character and versions to the relay. The hash input is regID, g_token,
     * server, m_token, platform, g_token again, name, id, version and channel. last_update is the
     * current time in epoch milliseconds and is not part of the hash.
     */
    private static void sendNotificationID(final Activity activity, final String regID, final String serverID, final String characterName, final String characterID, final IPushNotificationCallback onCompleted) {
        String g_token = Preference.getInstance(activity).getGameToken();
        String m_token = Preference.getInstance(activity).getMoboToken();
        String channel = MgoSDKProperties.getInstance(activity.getApplicationContext()).getChannel();
        String version = MgoSDKProperties.getInstance(activity.getApplicationContext()).getVersion();
        String platform = "ANDROID";
        String pass = regID + g_token + serverID + m_token + platform + g_token + characterName + characterID + version + channel;

        String url = "http://relay.portal.example/?control=push&func=store_device_token&app=3t&device_token=" + Utilities.encodeParam(regID) + "&game_access_token=" + Utilities.encodeParam(g_token) + "&server_id=" + serverID + "&mobo_access_token="
                + Utilities.encodeParam(m_token) + "&platform=" + platform + "&character_name=" + Utilities.encodeParam(characterName) + "&character_id=" + characterID + "&last_update=" + System.currentTimeMillis() + "&game_version="
                + Utilities.encodeParam(version) + "&channel=" + Utilities.encodeParam(channel) + "&token=" + Utilities.md5(pass);
        // On success onOK receives the regID rather than the response data; on failure the raw
        // error object is forwarded to onFail.
        Utilities.sendHttpRequest(url, new FaceBookUtils.IFaceBookListener() {

            @Override
            public void onSucceed(Object data) {
                Log.d(TAG, "sendNotificationID is OK");
                if (onCompleted != null) {
                    onCompleted.onOK(regID);
                }

            }

            @Override
            public void onFailed(Object e) {
                Log.d(TAG, "sendNotificationID is fail");

                if (onCompleted != null) {
                    onCompleted.onFail(e);
                }
            }
        });
    }

    /**
     * Shows a web dialog containing the url, with the game token and channel appended.
     * 
     * @param url The url should be shown
     */
    public static void showWebView(String url, Activity context) throws Exception {
        // Throws unless the session reports opened. It appends the game token and channel,
        // starting with '?' when the url has none and '&' otherwise: "a/b" becomes
        // "a/b?<token>=...&<channel>=...", while "a?x=1" becomes "a?x=1&<token>=...". The
        // parameter names come from Protocol.
        if (activeSession.isOpend()) {
            String params = "";
            if (!url.contains("?")) {
                params += "?";
            } else {
                params += "&";
            }
            final String channel = MgoSDKProperties.getInstance(context).getChannel();
            final String accessToken = Preference.getInstance(context).getGameToken();

            params += Protocol.accesstoken.value() + "=" + Utilities.encodeParam(accessToken) + "&" + Protocol.channel.value() + "=" + Utilities.encodeParam(channel);

            url += params;
            WebDialog webdialog = new WebDialog(context);
            webdialog.setURL(url);
            // The completion listener ignores whatever the dialog returns.
            webdialog.setOnCompleteListener(new OnCompleteListener() {

                @Override
                public void onComplete(Bundle values, Exception error) {

                }
            });
            webdialog.show();
        } else {
            throw new Exception("Please login first.");
        }
    }

    /**
     * Delegates directly to openPaymentWebDialog with the same arguments.
     */
    public static void payment(Activity activity, String transaction_id, String server) {
        openPaymentWebDialog(activity, transaction_id, server);
    }

    /**
     * Fills appID only while it is null, so the first successful read is kept for the process. A
     * missing package or an absent meta-data bundle (the NullPointerException case) is logged and
     * leaves appID null, which string concatenation writes as "null" in the oauth URLs.
     */
    private static void getAppIDFromManifest(Activity activity) {
        if (appID == null) {
            try {
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                appID = ai.metaData.getString("vn.me.mobo.ApplicationId");
            } catch (NameNotFoundException e) {
                Log.e("MgoSDK", "Failed to load meta-data, NameNotFound: " + e.getMessage());
            } catch (NullPointerException e) {
                Log.e("MgoSDK", "Failed to load meta-data, NullPointer: " + e.getMessage());
            }
        }
    }


    /**
     * Shows the account chooser for the given mobo token.
     */
    private static void openChooseAccountWebDialog(final Activity activity, final String accessToken, final String scope) {
        // This URL carries no game_version or package_name, and the dialog is built with the
        // one-argument WebDialog constructor. Its results go through handleWebDialogResult, which
        // may reopen this chooser with a new mobo token.
        final String deviceUID = Utilities.getDeviceID(activity);
        final String channel = MgoSDKProperties.getInstance(activity.getApplicationContext()).getChannel();
        final String characterUrl = "http://api.portal.example/account/?access_token=" + Utilities.encodeParam(accessToken) + "&device_id=" + Utilities.encodeParam(deviceUID) + "&platform=ANDROID&channel="
                + Utilities.encodeParam(channel);

        WebDialog dialog = new WebDialog(activity);
        dialog.setURL(characterUrl);
        dialog.setOnCompleteListener(new OnCompleteListener() {

            @Override
            public void onComplete(Bundle values, Exception error) {
                handleWebDialogResult(activity, values, scope, channel, error, appID);

            }
        });
        dialog.show();
    }

    /**
     * Đăng ký tài khoản từ tài khoản thử nghiệm.
     */
    public static void mapTryAccount(String signature, final Activity activity, OnCompleteListener onOK) {
        // Opens the registration page, with the encoded signature, in the same kind of dialog used
        // by openNativeBrowser, and makes onOK the pending login listener; no scope is sent.
        final String channel = MgoSDKProperties.getInstance(activity.getApplicationContext()).getChannel();
        String registerURL = "http://accounts.portal.example/oauth.html?client_id=" + appID + "&channel=" + Utilities.encodeParam(channel) + "&register=1&signature=" + Utilities.encodeParam(signature);
        loginCallBack = onOK;
        openNativeBrowser(activity, registerURL);
    }

    /**
     * A null bundle does nothing. method=login opens the oauth page, and method=register opens it
     * with register=1 plus the signature when one is present. Otherwise valid_type 1 saves a new
     * mobo token and reopens the chooser, and valid_type 2 completes the login; any other value is
     * ignored. error is used only as an argument to loginCallBack.
     */
    private static void handleWebDialogResult(final Activity activity, Bundle values, final String scope, final String channel, Exception error, final String appID) {
        if (values != null) {
            String method = values.getString("method");
            if ("login".equals(method)) {
                // LoginActivity.lastActivity is set only on the login branch, before the oauth
                // page opens.
                LoginActivity.lastActivity = activity;
                // scope is appended without encoding, so it must be URL-safe.
                String loadurl = "http://accounts.portal.example/oauth.html?client_id=" + appID + "&scope=" + scope + "&channel=" + Utilities.encodeParam(channel) + "&lite=1";
                openNativeBrowser(activity, loadurl);
            } else if ("register".equals(method)) {
                String signature = values.getString("signature");
                String loadurl = "http://accounts.portal.example/oauth.html?client_id=" + appID + "&scope=" + scope + "&channel=" + Utilities.encodeParam(channel) + "&register=1" + "&lite=1";
                if (!Utilities.isNullOrEmpty(signature)) {
                    loadurl += "&signature=" + Utilities.encodeParam(signature);

                }
                openNativeBrowser(activity, loadurl);
            } else {
                String valid_type = values.getString("valid_type");
                if ("1".equals(valid_type)) {
                    AccessToken newMoboToken = AccessToken.create(values);
                    Preference.getInstance(activity).saveMoboAccessToken(newMoboToken);
                    // reload url
                    openChooseAccountWebDialog(activity, newMoboToken.getToken(), scope);
                } else if ("2".equals(valid_type)) {
                    String moboAccessToken = values.getString("mobo_access_token");
                    String accessToken = values.getString("access_token");
                    String expire = values.getString("expires");
                    // expireTime stays 0 when expires is missing or not numeric, because
                    // Long.valueOf throws and the catch swallows it: "3600" gives 3600, "abc"
                    // gives 0. Both new tokens share this one value.
                    long expireTime = 0;
                    try {
                        expireTime = Long.valueOf(expire);
                    } catch (Exception e) {
                    }
                    AccessToken newAc = AccessToken.create(accessToken, expireTime);
                    AccessToken newMoboToken = AccessToken.create(moboAccessToken, expireTime);
                    
                    // Tokens, host, port and server id are saved before the session token is set
                    // and the listener fires, so the listener can read them back from Preference.
                    Preference.getInstance(activity).saveAccessToken(newAc);
                    Preference.getInstance(activity).saveMoboAccessToken(newMoboToken);

                    String ip = values.getString("ip");
                    String port = values.getString("port");
                    String serverid = values.getString("server_id");
                    Preference.getInstance(activity).saveHost(ip);
                    Preference.getInstance(activity).savePort(port);
                    Preference.getInstance(activity).saveServerId(serverid);
                    getActiveSession().setAccessToken(newAc);
                    // loginCallBack is cleared after one call, so a later valid_type 2 result does
                    // not fire it again unless a new listener has been set.
                    if (loginCallBack != null) {
                        loginCallBack.onComplete(values, error);
                        loginCallBack = null;
                    }
                }
            }

        }

    }

    /**
     * Shows the link in a WebDialog built with true as its second argument, like the login page,
     * and shows it on the UI thread so callers on other threads are fine. Its results reach
     * handleWebDialogResult with null scope, channel and appID; the valid_type 2 branch needs none
     * of them.
     */
    private static void openNativeBrowser(final Activity activity, String link) {
        final WebDialog dialog = new WebDialog(activity, true);
        dialog.setURL(link);
        dialog.setOnCompleteListener(new OnCompleteListener() {

            @Override
            public void onComplete(Bundle bundle, Exception error) {
                handleWebDialogResult(activity, bundle, null, null, error, null);
            }
        });
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Error codes 1 and 2 reopen the account chooser with the saved mobo token; every other code
     * does nothing.
     */
    public static void onLoginFail(int errorCode, Activity currentActivity, String scope) {
        switch (errorCode) {
        case 1:
        case 2:
            // open choose account dialog
            openChooseAccountWebDialog(currentActivity, Preference.getInstance(currentActivity).getMoboToken(), scope);
            break;
        default:
            break;
        }
    }

    /**
     * The saved game token goes into the URL whether or not it is valid; validity only decides
     * whether the session token is updated. The transaction and server are kept in sTransactionId
     * and sServerId. A non-null result bundle goes to PaymentService, and any exception it throws
     * is swallowed.
     */
    public static void openPaymentWebDialog(final Activity activity, String transaction_id, String server) {
        AccessToken accessToken = Preference.getInstance(activity).getAccessToken();
        if (accessToken.isValid()) {
            getActiveSession().setAccessToken(accessToken);
        }
        sTransactionId = transaction_id;
        sServerId = server;
        final String channel = MgoSDKProperties.getInstance(activity.getApplicationContext()).getChannel();
        final String version = MgoSDKProperties.getInstance(activity.getApplicationContext()).getVersion();
        final String source = MgoSDKProperties.getInstance(activity.getApplicationContext()).getSource();
        final String medium = MgoSDKProperties.getInstance(activity.getApplicationContext()).getMedium();
        final String refer = source + " - " + medium;

        final String url = "http://api.portal.example/payment/?access_token=" + Utilities.encodeParam(accessToken.getToken()) + "&channel=" + Utilities.encodeParam(channel) + "&transaction_id=" + Utilities.encodeParam(transaction_id) + "&server=" + Utilities.encodeParam(server)
                + "&carrier=" + Utilities.getCarrier(activity) + "&game_version=" + Utilities.encodeParam(version) + "&package_name=" + Utilities.encodeParam(Utilities.getPackageName(activity)) + "&platform=ANDROID";

        WebDialog dialog = new WebDialog(activity);
        // Soft input mode 0 means both the state and adjust flags are unspecified, which leaves
        // keyboard handling to the window's defaults.
        dialog.getWindow().setSoftInputMode(0);
        dialog.setURL(url);
        dialog.setOnCompleteListener(new OnCompleteListener() {

            @Override
            public void onComplete(Bundle values, Exception error) {
                if (values != null) {
                    try { PaymentService.getInstance(activity).handlePayment(values); } catch (Exception e) { }
                }
            }
        });
        dialog.show();
    }


    /**
     * Clears the stored tokens and logs out first, so the WEBVIEW path in openActiveSession checks
     * the freshly cleared token instead of the expired one.
     */
    public static void processExpiresAccessToken(Activity activity, String appID, String scope, OnCompleteListener callback) {
        closeAndClearTokenInformation(activity);
        openActiveSession(scope, activity, callback);
    }

    public static MgoSession getActiveSession() {
        return activeSession;
    }
    
    /**
     * Returns true when there is an active network that is connected or connecting; a null active
     * network, meaning no connection, returns false.
     */
    public static boolean checkNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
