/*
 * Exercises HomeActivity's category buttons, MainActivity's MyGallery and its background
 * MediaPlayer through Robolectric. Launches are read back as the shadow's next started intent, and
 * the extras ID, id and CATE carry the category and picture index from screen to screen. Before
 * each test the music resource is registered with ShadowMediaPlayer so its shadow can prepare that
 * source.
 */
package com.obnenia.kidcoloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import vn.edu.eltano.colorme.widget.MyGallery;

/** Home opens a category's gallery; the gallery opens a picture and plays the music. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Before
	public void knowTheMusic() {
		// 1000 is the clip's duration in milliseconds and 0 its preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.obnenia.kidcoloring/" + R.raw.bg),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void homeOpensThreeCategoriesAndAnnouncesTheFourth() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// The button at position i must start MainActivity with ID i.
		int[] buttons = { R.id.ivpt, R.id.ivhh, R.id.ivnn };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(i, started.getIntExtra("ID", -1));
		}
		// The fourth button only shows a toast, so no further activity is queued.
		home.findViewById(R.id.ivdv).performClick();
		assertEquals("Coming Soon!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void galleryShowsTheCategoryAndOpensThePictureTapped() {
		// Expected picture counts for categories 0, 1 and 2. Each gallery is tapped at position 4,
		// which exists in all three.
		int[] counts = { 9, 12, 8 };
		for (int cate = 0; cate < counts.length; cate++) {
			MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("ID", cate)).setup().get();
			MyGallery gallery = (MyGallery) main.findViewById(R.id.gallery);
			ListAdapter adapter = (ListAdapter) gallery.getAdapter();
			assertEquals(counts[cate], adapter.getCount());
			// The view, position and id all refer to item 4. The started PaintingActivity must
			// receive it as id and the category as CATE.
			gallery.performItemClick(adapter.getView(4, null, gallery), 4, 4);
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(PaintingActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(4, started.getIntExtra("id", -1));
			assertEquals(cate, started.getIntExtra("CATE", -1));
		}
	}

	@Test
	public void musicFollowsTheScreenAndTheSoundButton() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("ID", 1)).setup();
		// The activity's own player is read so its state can be followed across lifecycle calls.
		MediaPlayer player = Probe.field(controller.get(), "mediaPlayerBackground");
		ImageView sound = (ImageView) controller.get().findViewById(R.id.ivsound);
		assertTrue(player.isPlaying());
		controller.pause();
		assertFalse(player.isPlaying());
		controller.resume();
		assertTrue(player.isPlaying());

		sound.performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
		// Once muted, a pause and resume leave the player stopped.
		controller.pause().resume();
		assertFalse("a muted player is not restarted", player.isPlaying());
		sound.performClick();
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.sound, shadowOf(sound.getDrawable()).getCreatedFromResId());
		// Destroying the activity must release the player, leaving its shadow in END.
		controller.pause().stop().destroy();
		assertEquals("released", ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
