/*
 * Launches the app's two entry activities under Robolectric and checks that each shows its
 * starting controls. The installer test runs with a PortalServer set up as the proxy. It stops
 * that server in a finally block, so a failed assertion does not leave it running.
 */
package com.obnenia.kidcoloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.mirevel.installer.InstallerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import portal.PortalServer;

/** Each launcher starts in its host. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void homeShowsItsFourCategories() {
		// setupActivity drives the activity through create, start and resume, so the layout is
		// inflated before the four category views are looked up.
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		for (int id : new int[] { R.id.ivpt, R.id.ivhh, R.id.ivdv, R.id.ivnn }) {
			assertNotNull(home.findViewById(id));
		}
	}

	@Test
	public void installerShowsItsStartButton() throws Exception {
		// The server is started before the installer activity is created, so the installer's first
		// requests go to it.
		PortalServer server = new PortalServer("1_0", 1000).useAsProxy();
		try {
			InstallerActivity installer = Robolectric.setupActivity(InstallerActivity.class);
			// Running the main looper dry lets the installer finish work it posted before its
			// button is looked for.
			shadowOf(Looper.getMainLooper()).idle();
			// Probe.find returns the first Button in a depth-first walk, so this assertion depends
			// on the start button coming before any other Button in the tree.
			Button start = (Button) Probe.find(installer.getWindow().getDecorView(), Button.class);
			assertEquals("B\u1eaft \u0111\u1ea7u t\u1ea3i", start.getText().toString());
		} finally {
			server.stop();
		}
	}
}
