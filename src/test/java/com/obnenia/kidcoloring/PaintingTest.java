/*
 * Drives PaintingActivity on picture 0 of category 0 through Robolectric with native graphics.
 * Tests read its Surface through Probe.field and check the mMask bitmap, stroke list, colour and
 * mode after taps, drags, pinches, menu clicks and sensor events. Before every test the music is
 * registered, storage is mounted and an accelerometer is added for the shake handling; the
 * activity is then set up with window focus and the looper idled. touch sends events straight to a
 * view's onTouchEvent, while tap dispatches through the activity so the hierarchy routes them.
 * Saved and shared files are decoded back from storage to check their pixels.
 */
package com.obnenia.kidcoloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import vn.edu.eltano.colorme.colorpicker.PickerView;
import vn.edu.eltano.colorme.surface.Surface;
import vn.edu.eltano.colorme.utils.CoreLib;

/**
 * The painting screen on maybay_stroke.png: a white square (20 to 179) on a transparent ground, a
 * black outline 4 pixels wide and a black line down the middle (98 to 101).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintingTest {
	private ActivityController<PaintingActivity> controller;
	private PaintingActivity activity;
	private Surface surface;

	@Before
	public void openPicture() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.obnenia.kidcoloring/" + R.raw.bg),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Window focus is sent after setup, and the looper is idled afterwards so anything posted
		// during start-up has run before the surface is read.
		controller = Robolectric.buildActivity(PaintingActivity.class, new Intent().putExtra("id", 0).putExtra("CATE", 0))
				.setup().windowFocusChanged(true);
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		surface = Probe.field(activity, "imageView");
		// The rendered bitmap is discarded; the call only makes the surface draw once before any
		// test acts on it.
		drawn();
	}

	private Bitmap drawn() {
		// Renders the whole view, so strokes that never reach mMask still show up here.
		return CoreLib.loadBitmapFromView(surface);
	}

	private static Bitmap decode(File file) throws Exception {
		byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time 0 and meta state 0. Coordinates are in the view's own space because the event
		// bypasses dispatch.
		view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/**
	 * Coordinates come in x, y pairs: the first pair is the DOWN point, each later pair a MOVE,
	 * and the last pair is repeated for UP. drag(40, 60, 60, 60) sends DOWN (40,60), MOVE (60,60),
	 * UP (60,60).
	 */
	private void drag(float... xy) {
		touch(surface, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			touch(surface, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		touch(surface, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	/** A finger's tap at the middle of the view on the laid-out screen. */
	private void tap(View view) {
		// The view's top-left in window coordinates is what the activity's dispatch expects.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// A click from ACTION_UP is posted rather than run inline, so idling is needed for it to
		// take effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private ImageView pen(int index) {
		// ivColor is read as an array of pen views; the phone test uses index 6 as the magic pen.
		return ((ImageView[]) Probe.field(activity, "ivColor"))[index];
	}

	private void chooseMode(int item) {
		// The paint-bucket button opens a popup with three items. In these tests item 0 selects
		// the brush, 1 the bucket and 2 the eraser, and choosing one closes the popup.
		click(R.id.ivpaintbucket);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup items = (ViewGroup) popup.getContentView();
		assertEquals(3, items.getChildCount());
		items.getChildAt(item).performClick();
		assertFalse(popup.isShowing());
	}

	private static int resId(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aTapFloodsTheAreaAndAnotherColourRefillsIt() {
		// The first tap fills the default green from (60,100). The region stops at the middle
		// line, so (25,175) is filled while (140,100) on the other half stays white.
		touch(surface, MotionEvent.ACTION_DOWN, 60, 100);
		assertEquals(Color.GREEN, surface.mMask.getPixel(60, 100));
		assertEquals(Color.GREEN, surface.mMask.getPixel(25, 175));
		assertEquals("the other half", Color.WHITE, surface.mMask.getPixel(140, 100));
		assertEquals("the outline", Color.BLACK, surface.mMask.getPixel(21, 100));
		assertEquals("the ground", Color.TRANSPARENT, surface.mMask.getPixel(5, 5));

		// Taps on the transparent ground and on the black outline change nothing.
		touch(surface, MotionEvent.ACTION_DOWN, 5, 5);
		touch(surface, MotionEvent.ACTION_DOWN, 21, 100);
		assertEquals(Color.TRANSPARENT, surface.mMask.getPixel(5, 5));
		assertEquals(Color.BLACK, surface.mMask.getPixel(21, 100));

		// Pen 0 switches to red, and a tap refills the already green region. Two undos step back
		// to green, then to white.
		pen(0).performClick();
		touch(surface, MotionEvent.ACTION_DOWN, 60, 100);
		assertEquals(Color.RED, surface.mMask.getPixel(60, 100));
		assertEquals(Color.WHITE, surface.mMask.getPixel(140, 100));

		click(R.id.ivundo);
		assertEquals(Color.GREEN, surface.mMask.getPixel(60, 100));
		click(R.id.ivundo);
		assertEquals(Color.WHITE, surface.mMask.getPixel(60, 100));
	}

	@Test
	public void brushAndEraserDrawStrokesAndUndoRemovesThem() {
		// The mode button starts with the bucket icon. Choosing the brush sets isFill to false and
		// swaps to the brush icon.
		assertEquals(R.drawable.bucket_hover, resId((ImageView) activity.findViewById(R.id.ivpaintbucket)));
		chooseMode(0);
		assertFalse(surface.isFill);
		assertEquals(R.drawable.brush_hover, resId((ImageView) activity.findViewById(R.id.ivpaintbucket)));
		// A stroke at y=60 from x=40 to 100 is stored as one line whose first point has the
		// current colour and size 5. It shows in the rendered view at (70,60), but the mask stays
		// white there.
		drag(40, 60, 60, 60, 80, 60, 100, 60);
		assertEquals(1, surface.lines.size());
		assertEquals(Color.GREEN, surface.lines.get(0).get(0).color);
		assertEquals(5f, surface.lines.get(0).get(0).size, 0f);
		assertEquals(Color.GREEN, drawn().getPixel(70, 60));
		assertEquals("a stroke does not fill", Color.WHITE, surface.mMask.getPixel(70, 60));

		chooseMode(2);
		assertEquals(R.drawable.eraser_hover, resId((ImageView) activity.findViewById(R.id.ivpaintbucket)));
		// The eraser stroke is stored as a second line in white and covers the green at (70,60).
		// Undo removes only that last line.
		drag(40, 60, 60, 60, 80, 60, 100, 60);
		assertEquals(Color.WHITE, surface.lines.get(1).get(0).color);
		assertEquals(Color.WHITE, drawn().getPixel(70, 60));

		click(R.id.ivundo);
		assertEquals(1, surface.lines.size());
		assertEquals(Color.GREEN, drawn().getPixel(70, 60));

		// Back in bucket mode, the drawing colour is still green.
		chooseMode(1);
		assertTrue(surface.isFill);
		assertEquals(Color.GREEN, surface.colorDraw);
		assertEquals(R.drawable.bucket_hover, resId((ImageView) activity.findViewById(R.id.ivpaintbucket)));
	}

	/**
	 * Runs at a 640 by 360 dp landscape size, the phone layout this test targets.
	 */
	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void onAPhoneEachPenPaintsItsOwnColourAndTheMagicPenAnyOfSix() {
		// Each row pairs a pen's plain drawable with the colour it sets; selected holds the
		// highlighted drawables in the same order.
		int[][] pens = { { R.drawable.pen_red, Color.RED }, { R.drawable.pen_orange, Color.parseColor("#FFA500") },
				{ R.drawable.pen_yellow, Color.YELLOW }, { R.drawable.pen_green, Color.GREEN }, { R.drawable.pen_blue, Color.BLUE },
				{ R.drawable.pen_puple, Color.parseColor("#800080") } };
		int[] selected = { R.drawable.pen_red_sel, R.drawable.pen_orange_sel, R.drawable.pen_yellow_sel, R.drawable.pen_green_sel,
				R.drawable.pen_blue_sel, R.drawable.pen_puple_sel };
		// Pens are tapped from last to first. Before each tap, the selected pen and its plain
		// drawable are taken from posColor. After the tap, the new pen must show its highlight and
		// the previous pen its plain icon. The plain-icon check before tapping is skipped for
		// index 3.
		for (int i = pens.length - 1; i >= 0; i--) {
			ImageView previous = pen((Integer) Probe.field(activity, "posColor"));
			int previousPlain = pens[(Integer) Probe.field(activity, "posColor")][0];
			if (i != 3) {
				assertEquals(pens[i][0], resId(pen(i)));
			}
			tap(pen(i));
			assertEquals(pens[i][1], surface.colorDraw);
			assertEquals(selected[i], resId(pen(i)));
			if (previous != pen(i)) {
				assertEquals(previousPlain, resId(previous));
			}
		}
		Set<Integer> seen = new HashSet<Integer>();
		// Up to 300 taps on the magic pen collect colours until six distinct ones appear. The
		// collected set must equal colorRandom's contents, so no colour outside it may appear.
		for (int i = 0; i < 300 && seen.size() < 6; i++) {
			tap(pen(6));
			seen.add(surface.colorDraw);
		}
		Set<Integer> six = new HashSet<Integer>();
		for (int c : (int[]) Probe.field(activity, "colorRandom")) {
			six.add(c);
		}
		assertEquals(six, seen);
		assertEquals(R.drawable.pen_magic_sel, resId(pen(6)));
	}

	@Test
	public void zoomPansAndPinchesAndSaveUnzooms() throws Exception {
		// The fill is made before zooming, so the panned and saved images have green to find.
		touch(surface, MotionEvent.ACTION_DOWN, 60, 100);
		click(R.id.ivzoom);
		assertTrue(surface.inZoom);
		assertEquals(R.drawable.ivunzoom, resId((ImageView) activity.findViewById(R.id.ivzoom)));
		// While zoomed, a drag pans instead of filling. Moving 50 pixels right brings the ground
		// under x=60 and the green to x=110, and (140,100) stays unfilled.
		drag(100, 100, 120, 100, 150, 100);
		Bitmap panned = drawn();
		assertEquals("the ground moved under x=60", Color.TRANSPARENT, panned.getPixel(60, 100));
		assertEquals(Color.GREEN, panned.getPixel(110, 100));
		assertEquals("no fill while zoomed", Color.WHITE, surface.mMask.getPixel(140, 100));

		float before = (Float) Probe.field(surface, "mScaleFactor");
		// The fingers start at x 10 and 200 and end at 0 and 260, so they move apart and the scale
		// factor must grow.
		pinch(10, 200, 0, 260);
		assertTrue((Float) Probe.field(surface, "mScaleFactor") > before);

		// Export writes one PNG named after the picture plus 14 digits into the folder on external
		// storage. Its pixels are at picture coordinates despite the pan: green at (60,100) and
		// white where the ground was transparent.
		click(R.id.ivexport);
		assertEquals("SAVED", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Color And Draw").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("maybay_stroke\\d{14}\\.png"));
		Bitmap picture = decode(saved[0]);
		assertEquals(Color.GREEN, picture.getPixel(60, 100));
		assertEquals("white behind", Color.WHITE, picture.getPixel(5, 5));
		assertEquals(Color.WHITE, picture.getPixel(140, 100));

		click(R.id.ivzoom);
		assertFalse(surface.inZoom);
		assertEquals(R.drawable.ivzoom, resId((ImageView) activity.findViewById(R.id.ivzoom)));
	}

	private void pinch(float a0, float b0, float a1, float b1) {
		// The first finger goes down alone and the second joins as pointer index 1. Five MOVEs 20
		// ms apart step both fingers linearly, so step 1 of (10,200) to (0,260) is (8,212).
		// Pointer 1 lifts last.
		long t = SystemClock.uptimeMillis();
		surface.onTouchEvent(twoFingers(t, MotionEvent.ACTION_DOWN, a0, a0, 1));
		// The pointer index goes into the action's index bits, marking the pointer at index 1 as
		// the one going down.
		surface.onTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a0, b0, 2));
		for (int step = 1; step <= 5; step++) {
			surface.onTouchEvent(twoFingers(t + step * 20, MotionEvent.ACTION_MOVE, a0 + (a1 - a0) * step / 5, b0 + (b1 - b0) * step / 5, 2));
		}
		surface.onTouchEvent(twoFingers(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a1, b1, 2));
	}

	/**
	 * With count 1 only x0 is used; every pointer gets an id equal to its index and y=100.
	 */
	private static MotionEvent twoFingers(long time, int action, float x0, float x1, int count) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		float[] xs = { x0, x1 };
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		// Down and event time are equal. Meta state, button state, device id, edge flags, source
		// and flags are all 0, and both precisions are 1.
		return MotionEvent.obtain(time, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void brushSizeDialogSetsTheSizeOnOkOnly() {
		// The dialog opens with the bar at the current size, and the label follows the bar as it
		// moves; OK applies the value to surface.size.
		click(R.id.ivbrush);
		ShadowAlertDialogView dialog = new ShadowAlertDialogView();
		assertEquals(5, dialog.bar.getProgress());
		assertEquals("Brush size: 5", dialog.label.getText().toString());
		dialog.bar.setProgress(20);
		assertEquals("Brush size: 20", dialog.label.getText().toString());
		dialog.button(R.id.b_ok).performClick();
		assertEquals(20, surface.size);

		// Reopened, the bar starts at the applied 20. Cancel leaves the size at 20 even though the
		// bar was moved to 40.
		click(R.id.ivbrush);
		dialog = new ShadowAlertDialogView();
		assertEquals(20, dialog.bar.getProgress());
		dialog.bar.setProgress(40);
		dialog.button(R.id.b_cancel).performClick();
		assertEquals(20, surface.size);
	}

	/** The views of the latest brush size dialog. */
	private static class ShadowAlertDialogView {
		/**
		 * All three fields are read when the helper is built, so it must be created after the
		 * dialog is shown.
		 */
		final android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final SeekBar bar = (SeekBar) dialog.findViewById(R.id.mSize);
		final TextView label = (TextView) dialog.findViewById(R.id.amount);

		View button(int id) {
			return dialog.findViewById(id);
		}
	}

	@Test
	public void shareWritesTheJpegAndOffersIt() throws Exception {
		touch(surface, MotionEvent.ACTION_DOWN, 60, 100);
		click(R.id.ivshare);
		File file = new File(Environment.getExternalStorageDirectory(), "temporary_file.jpg");
		Bitmap shared = decode(file);
		assertNotNull(shared);
		// Sharing writes temporary_file.jpg to external storage. OR-ing 0x0f0f0f into the corner
		// pixel tolerates small JPEG colour error: 0xFFF4F8FB passes, while a dark or transparent
		// pixel does not.
		assertEquals(Color.WHITE, shared.getPixel(5, 5) | 0x0f0f0f);
		// The share is offered through a chooser wrapping an ACTION_SEND with an image type, the
		// file's Uri as stream, and the subject and title texts.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("My colorful picture from Kids Coloring. FREE Google Play: Kids Coloring"));
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("?id=com.obnenia.kidcoloring"));
		assertEquals(activity.getString(R.string.share_text) + "com.obnenia.kidcoloring", send.getStringExtra(Intent.EXTRA_TITLE));
	}

	@Test
	public void aShakeStartsAgainSoundMutesAndBackCloses() {
		// Kept to check by identity that the shake leaves the same mask object in place.
		Bitmap outline = surface.mMask;
		touch(surface, MotionEvent.ACTION_DOWN, 60, 100);
		chooseMode(0);
		drag(40, 60, 60, 60, 80, 60);
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// An acceleration equal to gravity counts as rest. A z value of 20 is enough to clear
		// every stroke.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 0, SensorManager.GRAVITY_EARTH }).build());
		assertEquals("at rest nothing happens", 1, surface.lines.size());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 0, 20 }).build());
		assertTrue(surface.lines.isEmpty());
		assertSame(outline, surface.mMask);

		MediaPlayer player = Probe.field(activity, "mediaPlayerBackground");
		assertTrue(player.isPlaying());
		// The sound button stops the music and swaps to the muted icon.
		click(R.id.ivsound);
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.sound_off, resId((ImageView) activity.findViewById(R.id.ivsound)));

		// Back finishes the activity, and taking it through pause, stop and destroy must release
		// the player.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertEquals("released", ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void dragAcrossThePickerTakesTheStripColour() {
		// The picker is laid out 70 by 20 and drawn once before the MOVEs. A MOVE at x=35 must set
		// rgb(0,180,0) and one at x=45 rgb(0,0,230), so the picked colour depends on the x
		// position across the strip.
		PickerView picker = new PickerView(activity);
		picker.setmPaintingView(surface);
		picker.layout(0, 0, 70, 20);
		picker.draw(new android.graphics.Canvas(Bitmap.createBitmap(70, 20, Bitmap.Config.ARGB_8888)));
		touch(picker, MotionEvent.ACTION_MOVE, 35, 10);
		assertEquals(Color.rgb(0, 180, 0), surface.colorDraw);
		touch(picker, MotionEvent.ACTION_MOVE, 45, 10);
		assertEquals(Color.rgb(0, 0, 230), surface.colorDraw);
	}
}
