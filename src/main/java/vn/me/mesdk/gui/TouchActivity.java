package vn.me.mesdk.gui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import vn.me.mesdk.Mobo;

/**
 * What the ME button opens: Home, Forum, Notice and Facebook. Each opens the shared page dialog over
 * this activity, which the dialog finishes when it closes.
 */
public class TouchActivity extends Activity implements View.OnClickListener {
	static final String[] CHOICES = { "Home", "Forum", "Notice", "Facebook" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// the page dialog is made on this activity
			Mobo.initConfigurations(this, Mobo.isAllowNativeUI);
		} catch (PackageManager.NameNotFoundException e) {
			finish();
			return;
		}
		LinearLayout menu = new LinearLayout(this);
		menu.setGravity(Gravity.CENTER);
		for (String choice : CHOICES) {
			Button button = new Button(this);
			button.setText(choice);
			button.setOnClickListener(this);
			menu.addView(button);
		}
		setContentView(menu);
	}

	@Override
	public void onClick(View v) {
		String choice = ((Button) v).getText().toString();
		if ("Home".equals(choice)) {
			Mobo.openHome(null);
		} else if ("Forum".equals(choice)) {
			Mobo.openForum(null);
		} else if ("Notice".equals(choice)) {
			Mobo.openNotice(null);
		} else {
			Mobo.openFacebook(null);
		}
	}
}
