/*
 * Lays the action icons out in one horizontal row inside a wrap-sized dark-grey popup; each item's
 * click handler reports its position and action id to whichever listener is set at click time,
 * then dismisses the popup.
 */
package vn.edu.eltano.colorme.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A popup row of action items shown below an anchor view. A tap on an item tells the listener, then
 * the popup closes.
 */
public class QuickAction extends PopupWindow {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final LinearLayout track;
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		super(context);
		track = new LinearLayout(context);
		track.setOrientation(LinearLayout.HORIZONTAL);
		setContentView(track);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		// The position is the child count before adding, so items are numbered 0, 1, 2 in the
		// order they were added.
		final int pos = track.getChildCount();
		ImageView item = new ImageView(track.getContext());
		item.setImageDrawable(action.getIcon());
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time, so a listener set after the items were added is still used;
				// with none the popup just closes.
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				dismiss();
			}
		});
		track.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}
}
