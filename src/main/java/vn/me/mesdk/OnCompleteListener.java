package vn.me.mesdk;

import android.os.Bundle;

/**
 * Told what a page or a login returned: the values, or the error.
 */
public interface OnCompleteListener {
	void onComplete(Bundle values, Exception error);
}
