package vn.me.mesdk;

/**
 * How a session logs in: through the installed Mobo app (SSO) or the account page (WEBVIEW).
 */
public enum SessionLoginBehavior {
	SSO, WEBVIEW
}
