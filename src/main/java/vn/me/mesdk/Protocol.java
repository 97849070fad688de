package vn.me.mesdk;

/**
 * Names of the parameters the SDK appends to a page's URL.
 */
public enum Protocol {
	accesstoken("access_token"), channel("channel");

	private final String value;

	Protocol(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
