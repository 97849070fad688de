/*
 * Moves its own overlay window through the window manager's layout params, so it must be added as
 * an overlay first.
 */
package vn.me.mesdk.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import vn.me.mesdk.Preference;

/**
 * The floating ME button: dragging moves it and keeps its place, with docking it snaps to the nearer
 * side when let go, and a tap opens the ME menu (TouchActivity).
 */
public class METouchView extends TextView {
	public static boolean isEnableDocking;

	private float downX, downY;
	private int startX, startY;
	private boolean moved;

	public METouchView(Context context) {
		super(context);
		ShapeDrawable oval = new ShapeDrawable(new OvalShape());
		oval.getPaint().setColor(Color.rgb(230, 81, 0));
		setBackgroundDrawable(oval);
		setText("ME");
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			startX = params.x;
			startY = params.y;
			// Moves are measured from this point and start position, not from the previous move.
			moved = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - downX;
			float dy = event.getRawY() - downY;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// Jitter within the touch slop stays a tap; past it, moved latches. Down at x 100,
			// window at 10, slop 16: moving to 130 puts the window at 40.
			if (moved || Math.abs(dx) > slop || Math.abs(dy) > slop) {
				moved = true;
				params.x = startX + (int) dx;
				params.y = startY + (int) dy;
				windowManager.updateViewLayout(this, params);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				// A non-activity context, such as the service that adds this view, needs NEW_TASK
				// to start an activity.
				getContext().startActivity(new Intent(getContext(), TouchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			}
			if (isEnableDocking) {
				int screenWidth = getResources().getDisplayMetrics().widthPixels;
				// Snaps by centre: screen 1080, button 150, x 400 gives centre 475, under 540, so
				// x becomes 0; x 500 gives 575, so 930.
				params.x = params.x + getWidth() / 2 < screenWidth / 2 ? 0 : screenWidth - getWidth();
				windowManager.updateViewLayout(this, params);
			}
			// Saved after docking, so the service restores the snapped place.
			Preference.getInstance(getContext()).setMETouchPosition(params.x, params.y);
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
