package vn.me.mesdk;

/**
 * The game's session: open while its token is valid.
 */
public class MgoSession {
	private AccessToken accessToken = AccessToken.create();

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isOpend() {
		return accessToken.isValid();
	}
}
