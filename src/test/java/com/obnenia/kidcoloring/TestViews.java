package com.obnenia.kidcoloring;

import android.view.View;
import android.view.ViewGroup;

/** Finds views that have no id. */
public final class TestViews {
	private TestViews() {
	}

	/** The first view of the type in the tree, depth first. */
	public static View find(View root, Class<?> type) {
		if (type.isInstance(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
