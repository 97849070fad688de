/*
 * Holds one popup choice: the id QuickAction hands to its listener when the choice is tapped, and
 * its icon.
 */
package vn.edu.eltano.colorme.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One choice in a QuickAction popup.
 */
public class ActionItem {
	private final int actionId;
	private final Drawable icon;

	public ActionItem(int actionId, Drawable icon) {
		this.actionId = actionId;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public Drawable getIcon() {
		return icon;
	}
}
