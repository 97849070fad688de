package vn.me.mesdk;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The page's JavaScript bridge ("Android"): the page hands text to keep, and WebDialog gives it back
 * to the page's setText(id, text) on the next layout, the id counting the texts handed over.
 */
public class WebAppInterface {
	private int textID;
	private String textStr;

	public WebAppInterface(Context context, WebView webView) {
	}

	@JavascriptInterface
	public int getTextID() {
		return textID;
	}

	@JavascriptInterface
	public String getTextStr() {
		return textStr;
	}

	@JavascriptInterface
	public void setTextStr(String text) {
		if (text != null) {
			textID++;
		}
		textStr = text;
	}
}
