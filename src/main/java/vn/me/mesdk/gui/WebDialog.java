/*
 * Shows a full-screen translucent dialog that hosts a WebView, with an optional background and
 * title image, a close button and a refresh button, all placed with margins chosen by screen-size
 * class. setURL stores the address and calls show(), which loads it and picks the cache mode from
 * connectivity. DialogWebViewClient runs a progress dialog during page loads. It turns any URL
 * that starts with Mobo.moboAppID into a Bundle, hands it to the OnCompleteListener and then
 * dismisses the dialog. A google_in_app method also starts MeBillingActivity with the item id.
 * onDismiss may finish a hosting TouchActivity and may restart METouchService.
 */
package vn.me.mesdk.gui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.Locale;

import vn.me.mesdk.METouchService;
import vn.me.mesdk.Mobo;
import vn.me.mesdk.OnCompleteListener;
import vn.me.mesdk.Preference;
import vn.me.mesdk.WebAppInterface;
import vn.me.mesdk.billing.util.IabHelper;
import vn.me.mesdk.billing.util.IabResult;
import vn.me.mesdk.billing.util.Inventory;
import vn.me.mesdk.billing.util.MeBillingActivity;
import vn.me.mesdk.billing.util.Purchase;
import vn.me.mesdk.billing.util.ServiceHandler;
import vn.me.mesdk.utils.Utilities;

/**
 * The dialog is its own dismiss listener; onCreate registers it.
 */
public class WebDialog extends Dialog implements DialogInterface.OnDismissListener {

	IInAppBillingService mService;
	/**
	 * Set only by the Activity constructor; both billing listeners below return early while it is
	 * null.
	 */
	IabHelper mHelper;
	/**
	 * Created lazily by onPageStarted on the first page start that happens while the dialog is
	 * showing, then reused for later loads.
	 */
	public ProgressDialog loadingDialog;

	static final String SKU_TEST = "android.test.purchased";
	static final String REDIRECT_URI = "mgoappID://";
	protected OnCompleteListener	onCompleteListener;

	public static String SCHEME = "mgo";
	/**
	 * Name under which the WebAppInterface bridge is exposed to page JavaScript.
	 */
	public static String JSNAME = "Android";
	/**
	 * Keeps the payload of the last google_in_app redirect that carried one; a redirect without a
	 * payload leaves the old value in place.
	 */
	String payloaddata = "";
	protected Activity mActivity;
	protected Context mContext;
	protected WebView webView;
	private String url;
	private String TAG = "WebDialog";
	/**
	 * When true, onDismiss starts METouchService once and resets the flag.
	 */
	public Boolean isShowMeButtonWhenDimiss= false;
	/**
	 * Read only in initUI, so it must be set before the first show() to take effect.
	 */
	public boolean isHideCloseButton = false;
	
	public WebDialog(Context context, boolean hideCloseBtn) {
		// The translucent no-title theme lets the drawn background and margins form the visible
		// frame; both other constructors delegate here.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		isHideCloseButton = hideCloseBtn;
		mContext = context;
	}

	public WebDialog(Activity activity, IabHelper myhelper) {
		this(activity,false);
		// Here mActivity and mContext refer to the same activity.
		mActivity = activity;
		mHelper = myhelper;
	}
	public WebDialog(Context context) {
		this(context,false);
		mContext = context;
	}
	/**
	 * Converts density-independent pixels and truncates toward zero, e.g. 30dp at density 1.5
	 * gives 45.0, so 45px; 3dp at density 0.75 gives 2.25, so 2px.
	 */
	protected int convertDP2Pixel (int dp){
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getContext().getResources().getDisplayMetrics());
		return (int)px;
	}

	protected ImageView createCloseImage(){
		ImageView crossImageView = new ImageView(getContext());
		crossImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing here runs onDismiss, the same as a handled redirect does.
				WebDialog.this.dismiss();
			}
		});
		String pkgName = getContext().getPackageName();
		// getIdentifier returns 0 when the app ships no such drawable, which selects the platform
		// icon below.
		int resID = getContext().getResources().getIdentifier("close_button", "drawable", pkgName);
		if(resID == 0){
			resID = android.R.drawable.ic_delete;
		}
		Drawable crossDrawable = getContext().getResources().getDrawable(resID);
		crossImageView.setImageDrawable(crossDrawable);		
		return crossImageView;
	}
	
	protected ImageView createRefreshImage(){
		ImageView refreshImageView = new ImageView(getContext());
		refreshImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// webView is read when the click happens; it is assigned later, in initWebView,
				// during the same initUI call.
				webView.reload();
			}
		});
		String pkgName = getContext().getPackageName();
		int resID = getContext().getResources().getIdentifier("refresh_button", "drawable", pkgName);
		if(resID == 0){
			// The fallback is the same platform icon the close button uses.
			resID = android.R.drawable.ic_delete;
		}
		Drawable refreshDrawable = getContext().getResources().getDrawable(resID);
		refreshImageView.setImageDrawable(refreshDrawable);		
		return refreshImageView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cancelable, so the back key does not close it; it closes through the close button or
		// a handled redirect.
		this.setCancelable(false);
		// Builds the views; show() relies on webView existing after this runs.
		initUI();
		setOnDismissListener(this);
	}
	/**
	 * Created in initWebView; its pending text is pushed into the page by the layout listener.
	 */
	protected WebAppInterface	webApp;

	private void initWebView() {
		webView = new WebView(getContext());
		webView.setWebViewClient(new DialogWebViewClient());
		webView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Updates the percentage text only while the progress dialog is visible.
				if(loadingDialog!=null && loadingDialog.isShowing())
					loadingDialog.setMessage("Đang tải "+newProgress+"% ...");
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// Runs on every layout pass of the WebView, so it works as a polling point for text left
		// in the bridge.
		webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				if(webApp!=null && webApp.getTextStr()!=null){
					System.err.println(" webApp.getTextID() : "+webApp.getTextID()+" webApp.getTextStr()"+webApp.getTextStr());
					// quote the values so the text cannot break out of the JavaScript string literals
					webView.loadUrl("javascript:setText("+JSONObject.quote(String.valueOf(webApp.getTextID()))+","+JSONObject.quote(String.valueOf(webApp.getTextStr()))+")");
					// Clearing the text makes each value go to the page once, not on every layout
					// pass.
					webApp.setTextStr(null);
				}
			}
			
		});
		webView.getSettings().setSavePassword(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setUseWideViewPort(true);
		// The bridge gets both the context and the WebView it serves.
		webApp = new WebAppInterface(mContext, webView);
		webView.addJavascriptInterface(webApp, JSNAME);
		// The application cache is capped at 5 * 1024 * 1024 = 5,242,880 bytes and kept in the
		// app's cache directory.
		webView.getSettings().setAppCacheMaxSize(5 * 1024 * 1024); // 5MB
		webView.getSettings().setAppCachePath(mContext.getCacheDir().getAbsolutePath());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		// show() replaces this mode on each call, based on connectivity.
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	protected void initUI() {
		// Only the size bits of screenLayout choose the margin set.
		int screenLayout = this.getContext().getResources().getConfiguration().screenLayout;
		int WEBVIEW_LANDSCAPE_PADDING_SIDE;
		int BACKGROUND_PADDING;
		int WEBVIEW_LANDSCAPE_PADDING_BOTTOM;
		int WEBVIEW_LANDSCAPE_PADDING_TOP;
		int BUTTON_PADDING_SIDE;
		int BUTTON_PADDING_TOP;

		// Large screens and unknown sizes share one set of values; normal screens use smaller side
		// and top margins. For example, on a normal screen at density 2 the side margin is 23dp,
		// so 46px.
		switch(screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK){
		case Configuration.SCREENLAYOUT_SIZE_LARGE: 
			WEBVIEW_LANDSCAPE_PADDING_SIDE = convertDP2Pixel(30);
			BACKGROUND_PADDING = convertDP2Pixel(3);
			WEBVIEW_LANDSCAPE_PADDING_BOTTOM = convertDP2Pixel(8);
			WEBVIEW_LANDSCAPE_PADDING_TOP = convertDP2Pixel(40);
			BUTTON_PADDING_SIDE = convertDP2Pixel(30);
			BUTTON_PADDING_TOP = convertDP2Pixel(6);
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL: 
			WEBVIEW_LANDSCAPE_PADDING_SIDE = convertDP2Pixel(23);
			BACKGROUND_PADDING = convertDP2Pixel(3);
			WEBVIEW_LANDSCAPE_PADDING_BOTTOM = convertDP2Pixel(10);
			WEBVIEW_LANDSCAPE_PADDING_TOP = convertDP2Pixel(32);
			BUTTON_PADDING_SIDE = convertDP2Pixel(20);
			BUTTON_PADDING_TOP = convertDP2Pixel(2);
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			WEBVIEW_LANDSCAPE_PADDING_SIDE = convertDP2Pixel(20);
			BACKGROUND_PADDING = convertDP2Pixel(3);
			WEBVIEW_LANDSCAPE_PADDING_BOTTOM = convertDP2Pixel(8);
			WEBVIEW_LANDSCAPE_PADDING_TOP = convertDP2Pixel(40);
			BUTTON_PADDING_SIDE = convertDP2Pixel(20);
			BUTTON_PADDING_TOP = convertDP2Pixel(6);
			break;
		default:
			WEBVIEW_LANDSCAPE_PADDING_SIDE = convertDP2Pixel(30);
			BACKGROUND_PADDING = convertDP2Pixel(3);
			WEBVIEW_LANDSCAPE_PADDING_BOTTOM = convertDP2Pixel(8);
			WEBVIEW_LANDSCAPE_PADDING_TOP = convertDP2Pixel(40);
			BUTTON_PADDING_SIDE = convertDP2Pixel(30);
			BUTTON_PADDING_TOP = convertDP2Pixel(6);
			break;
		}
		ImageView crossImageView = createCloseImage();
		ImageView refreshImageView = createRefreshImage();

		// Must run before the layout below, which adds webView to its container.
		initWebView();

		LinearLayout.LayoutParams webviewLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The top margin leaves room above the page for the title and the two buttons.
		webviewLayoutParams.setMargins(WEBVIEW_LANDSCAPE_PADDING_SIDE, WEBVIEW_LANDSCAPE_PADDING_TOP, WEBVIEW_LANDSCAPE_PADDING_SIDE,WEBVIEW_LANDSCAPE_PADDING_BOTTOM);
		LinearLayout webviewContainer = new LinearLayout(getContext());
		webviewContainer.addView(webView, webviewLayoutParams);
		//Webview background
		FrameLayout content = new FrameLayout(this.getContext());
		String pkgName = getContext().getPackageName();
		int bkg_ID = getContext().getResources().getIdentifier("background", "drawable", pkgName);
		// title
		int title_ID = getContext().getResources().getIdentifier("title", "drawable", pkgName);
		// A background view is added only when the app provides a "background" drawable, because a
		// lookup that fails returns 0.
		if(bkg_ID > 0){
			View bkgView = new View(getContext());
			bkgView.setBackgroundResource(bkg_ID);
			FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			frameLayoutParams.setMargins(BACKGROUND_PADDING, BACKGROUND_PADDING, BACKGROUND_PADDING, BACKGROUND_PADDING);
			content.addView(bkgView, frameLayoutParams);
		}
		// kiem tra title
		if(title_ID > 0){
			ImageView titleImage = new ImageView(getContext());
			titleImage.setImageResource(title_ID);
			FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			titleLayoutParams.setMargins(0, BUTTON_PADDING_TOP, 0, 0);
			titleImage.setLayoutParams(titleLayoutParams);
			
			content.addView(titleImage);
		}
		// FrameLayout draws later children on top, so the buttons added after this container sit
		// over the page.
		content.addView(webviewContainer);
		if(!isHideCloseButton)
		{
			FrameLayout.LayoutParams crossViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			crossViewLayoutParams.gravity = Gravity.RIGHT;
			// The close button sits at the top right, inset by the button margins.
			crossViewLayoutParams.setMargins(0, BUTTON_PADDING_TOP, BUTTON_PADDING_SIDE,0);
			content.addView(crossImageView, crossViewLayoutParams);
		}

		FrameLayout.LayoutParams refreshViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// The refresh button mirrors the close button at the top left.
		refreshViewLayoutParams.setMargins(BUTTON_PADDING_SIDE, BUTTON_PADDING_TOP, 0,0);
		refreshViewLayoutParams.gravity = Gravity.LEFT;
		content.addView(refreshImageView, refreshViewLayoutParams);

		this.addContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Fullscreen hides the status bar while the dialog is up.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}
	/**
	 * webView exists only after onCreate has run, so this call has to come after the first show().
	 */
	public void addJavascriptInterface(Object object, String name){
		webView.addJavascriptInterface(object, name);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public class DialogWebViewClient extends WebViewClient {
		/**
		 * Only logs the outcome of a consumption.
		 */
		IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {

				Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

				if (mHelper == null) return;

				if (result.isSuccess()) {
					Log.d(TAG, "Consumption successful. Provisioning.");
				}

				Log.d(TAG, "End consumption flow.");
			}
		};

		/**
		 * Only logs the inventory it receives.
		 */
		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener(){
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				Log.d(TAG, "Query inventory finished.");
				if (mHelper == null) return;
				Log.d(TAG, "Query inventory was successful inventory="+ inventory);
				Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			}
		};

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG,"onPageFinished URL: " + url);
			super.onPageFinished(view, url);
			// Any exception here, for example when no progress dialog was created before this
			// point, is logged and ignored.
			try {
				if (loadingDialog.isShowing() && WebDialog.this.isShowing() )
					loadingDialog.dismiss();
			}
			catch(Exception e){Log.d(TAG, "loi start web");}
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG,"onPageStarted URL: " + url);
			// The first page start while the dialog is visible creates the progress dialog; it can
			// be cancelled with back.
			if (WebDialog.this.isShowing() && loadingDialog==null)
			{
				loadingDialog = ProgressDialog.show(WebDialog.this.getContext(), "", "");
				loadingDialog.setCancelable(true);
			}
			else if (!loadingDialog.isShowing() && WebDialog.this.isShowing())
			{

				loadingDialog.show();
			}
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			Log.d(TAG,"onReceivedError URL: " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Hides the progress dialog and tells the user the page could not be reached.
			if (loadingDialog.isShowing() && WebDialog.this.isShowing() )
				loadingDialog.dismiss();
			Toast.makeText(mContext,"Cannot connect to service", Toast.LENGTH_SHORT).show();			
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
			Log.d(TAG,"onReceivedSslError URL.");
			// The default WebViewClient handling cancels the load on an SSL error; this method
			// then hides the progress dialog and shows the same message as for other errors.
			super.onReceivedSslError(view, handler, error);
			if (loadingDialog.isShowing() && WebDialog.this.isShowing() )
				loadingDialog.dismiss();
			Toast.makeText(mContext,"Cannot connect to service", Toast.LENGTH_SHORT).show();			
		}

		// the developer payload is read but not checked; every purchase is accepted
		boolean verifyDeveloperPayload(Purchase p) {
			p.getDeveloperPayload();
			return true;
		}
		
		/**
		 * Sends purchase data to the payment server from a background task. It reads uid from the
		 * "mecorp" preferences and the channel from the stored utm_source; ketqua reads the same
		 * value only to log it.
		 */
		public void calltoweb(String purchasejson)
		{
			String ketqua = mContext.getApplicationContext().getSharedPreferences(
			        "installPrefrences", Context.MODE_PRIVATE).getString("utm_source", "TSL");
			Log.i("xuat utm_source > ",ketqua);
			String game_access_token = Preference.getInstance().getAccessToken().getToken();
			String mobo_access_token = Preference.getInstance().getMoboAccessToken().getToken();
			String provider = "";
			String refcode = "";
			String uid = mContext.getSharedPreferences("mecorp", Context.MODE_PRIVATE).getString("info","tsl");
			String channel =  mContext.getApplicationContext().getSharedPreferences(
			        "installPrefrences", Context.MODE_PRIVATE).getString("utm_source", "TSL");
			String app = "3t";
			// The server has to hash the same fields in this same order: game token, mobo token,
			// provider, refcode, uid, purchase JSON, channel.
			String token = Utilities.md5(game_access_token+mobo_access_token+provider+refcode+uid+purchasejson+channel);
			String myuri = "http://service.game.example/payment/check_google_inapp?game_access_token="+game_access_token+"&mobo_access_token="+mobo_access_token+"&provider="+provider+"&refcode="+refcode+"&uid="+uid+"&purchasejson="+purchasejson+"&channel="+channel+"&app="+app+"&token="+token;
			// log only the endpoint, the query carries access tokens
			Log.i("xuat url >", myuri.substring(0, myuri.indexOf('?')));
			// gọi đến link này
			new MyService(myuri).execute();
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG,"Redirect URL: " + url);
			if ((Mobo.moboAppID!=null) && (url.toLowerCase(Locale.US).startsWith(Mobo.moboAppID.toLowerCase())))
			{
				Bundle bundle = Utilities.decodeUrl(url.substring(Mobo.moboAppID.length()));
				Object giatrimethod = bundle.get("method");
				Log.d(TAG,"giatrimethod: "+giatrimethod);
				Log.d(TAG,"Bundle: "+bundle);
				// The google_in_app branch expects the bundle to carry item_id, which is passed to
				// MeBillingActivity.
				if ((giatrimethod!=null) && (bundle.get("method").equals("google_in_app")))
				{
					Log.d(TAG," mHelper > "+mHelper);
					if(bundle.get("payload")!=null)
						payloaddata = bundle.get("payload").toString();
					Intent i = new Intent(mContext,MeBillingActivity.class);
					Bundle mybundle = new Bundle();
					mybundle.putString("itemid", bundle.get("item_id").toString());
					i.putExtras(mybundle);
					mContext.startActivity(i);
					// The bundle has already been decoded by now, so this addition shows only in
					// the log line below.
					url += "&payload_purchase="+payloaddata;
				}
				Log.d(TAG,"Parse " + url + " to parameter bundle.");
				// The listener receives the parameters before the dialog closes.
				WebDialog.this.sendSuccessToListener(bundle);
				CookieSyncManager syncManager = CookieSyncManager.createInstance(getContext().getApplicationContext());
				// Flushes the WebView's cookies to storage before the dialog goes away.
				syncManager.sync();

				if (loadingDialog.isShowing() && WebDialog.this.isShowing())
					loadingDialog.dismiss();
				// Dismissing triggers onDismiss, which may finish a hosting TouchActivity.
				WebDialog.this.dismiss();
				return true;
			}
			return false;
		}

		/**
		 * Runs the server call on a background thread; the response is only logged.
		 */
		private class MyService extends AsyncTask<Void, Void, Void> {
			public MyService(String url)
			{
				server = url;
			}
			/**
			 * Field initializers run before the constructor body, so the constructor's URL
			 * replaces this empty default.
			 */
			private String server="";
			@Override
			protected Void doInBackground(Void... arg0) {
				callMyServer(server);
				return null;
			}

			public void callMyServer(String myurl) {

				ServiceHandler sh = new ServiceHandler();
				// Posts to the full URL, with its query string.
				String jsonStr = sh.makeServiceCall(myurl, ServiceHandler.POST);
				Log.i("Response: > ", jsonStr);


			}

		}
	}


	/**
	 * The listener gets a null bundle with the exception; with no listener set, nothing happens.
	 */
	private void sendErrorToListener(Exception e){
		if (onCompleteListener!=null){
			onCompleteListener.onComplete(null, e);
		}
	}
	/**
	 * The listener gets the bundle with a null exception.
	 */
	private void sendSuccessToListener(Bundle values){
		if (onCompleteListener!=null){
			onCompleteListener.onComplete(values, null);
		}	
	}
	public void setOnCompleteListener(OnCompleteListener l){
		onCompleteListener = l;
	}

	/**
	 * Calling this again on a showing dialog loads the new address.
	 */
	public void setURL(String url){
		this.url = url;
		Log.v(TAG,url);
		show();
	}
	@Override
	public void show() {
		// On the first call, super.show() runs onCreate, which creates webView before the load
		// below.
		super.show();
		if(Mobo.checkNetworkConnected(getContext())==false)
		{
			// Offline, the page is served from cache only.
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}
		else 
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.loadUrl(url);
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// mContext must be an Activity or null here; only a TouchActivity host is finished.
		Activity activity = (Activity)mContext;
		if(activity!=null && activity instanceof TouchActivity)
			activity.finish();
		if(isShowMeButtonWhenDimiss)
		{
			getContext().startService(new Intent(getContext(), METouchService.class));
			// Resetting the flag keeps later dismissals from starting the service again.
			isShowMeButtonWhenDimiss = false;
		}
		
	}

}
