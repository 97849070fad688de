/*
 * Drives Downloader operations against a PortalServer used as a proxy, recording every message
 * sent to a main-looper handler as a (what, arg1) pair in events. Each test starts a download,
 * waits with InstallerTest.await until a status appears in that list, then checks pause, resume,
 * cancel and finish reports, file lengths and the bytes written. A fresh server is built before
 * each test and stopped after it. Its per-piece delay keeps a 400000-byte transfer running while
 * the test acts on it. The last test drops the delay and runs AsyncDownloadTask inline.
 */
package com.mirevel.downloader;

import static com.mirevel.installer.InstallerTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import portal.PortalServer;

/** The downloader's events, against the stand-in data server, slowed so that a download can be caught midway. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	private static final String URL = "http://" + PortalServer.DATA_HOST + "/1_0/nocpid/nopackageName_data.apk";
	private PortalServer server;
	private final List<int[]> events = new ArrayList<int[]>();
	/**
	 * Messages reach this callback only when the main looper is idled, which await does between
	 * polls, so events is filled on the test thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), msg -> events.add(new int[] { msg.what, msg.arg1 }));

	@Before
	public void startServer() throws Exception {
		server = new PortalServer("1_0", 400000).useAsProxy();
		// Twenty milliseconds per piece keeps the transfer slow enough that a pause or cancel
		// lands before the end.
		server.pieceDelayMillis = 20;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * An IN_PROGRESS event counts only once arg1 is above zero, so (IN_PROGRESS, 0) is skipped and
	 * (IN_PROGRESS, 3) matches; any other status matches whatever its arg1.
	 */
	private boolean got(int status) {
		for (int[] e : events) {
			if (e[0] == status && (status != Downloader.DOWNLOAD_STATUS_IN_PROGRESS || e[1] > 0)) {
				return true;
			}
		}
		return false;
	}

	private File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	private AsyncDownloadOperation startDownload(String name) throws Exception {
		AsyncDownloadOperation download = Downloader.getInstance().newDownloadRequest(URL, file(name).getPath(), handler);
		download.startDownload();
		// Returning only after real progress means some bytes are on disk before the caller pauses
		// or cancels.
		await(() -> got(Downloader.DOWNLOAD_STATUS_IN_PROGRESS));
		return download;
	}

	@Test
	public void pauseResumeAndFinishAreReported() throws Exception {
		AsyncDownloadOperation download = startDownload("paused.apk");
		download.pauseDownload();
		await(() -> got(Downloader.DOWNLOAD_STATUS_PAUSED));
		// The length is read when PAUSED arrives and again 300 ms later. Equal lengths show
		// nothing was written while paused, and a value under 400000 shows the pause came before
		// the end.
		long length = file("paused.apk").length();
		Thread.sleep(300);
		assertEquals("nothing is written while paused", length, file("paused.apk").length());
		assertTrue(length < 400000);

		download.resumeDownload();
		await(() -> got(Downloader.DOWNLOAD_STATUS_FINISHED));
		assertTrue(got(Downloader.DOWNLOAD_STATUS_RESUMED));
		assertEquals(100, download.getDownloadProgress());
		assertArrayEquals(server.gameData(), Files.readAllBytes(file("paused.apk").toPath()));
	}

	@Test
	public void cancelReturnsWhetherRunningOrPaused() throws Exception {
		AsyncDownloadOperation running = startDownload("running.apk");
		running.cancelDownload();
		// The status is read straight after cancelDownload returns and before any idle, so it must
		// be set synchronously; the CANCELED event arrives later through the looper.
		assertEquals(Downloader.DOWNLOAD_STATUS_CANCELED, running.getDownloadStatus());
		await(() -> got(Downloader.DOWNLOAD_STATUS_CANCELED));

		// Cleared so the second half's waits cannot be met by events left over from the first
		// download.
		events.clear();
		AsyncDownloadOperation paused = startDownload("paused.apk");
		paused.pauseDownload();
		await(() -> got(Downloader.DOWNLOAD_STATUS_PAUSED));
		// The cancel runs on its own thread with a five-second join, so a cancel that blocks on a
		// paused download fails the assertion instead of hanging the test.
		Thread canceller = new Thread(paused::cancelDownload);
		canceller.start();
		canceller.join(5000);
		assertFalse("cancel of a paused download returned", canceller.isAlive());
		await(() -> got(Downloader.DOWNLOAD_STATUS_CANCELED));
		assertFalse(got(Downloader.DOWNLOAD_STATUS_FINISHED));
	}

	@Test
	public void theTaskDownloadsAndReportsProgress() throws Exception {
		server.pieceDelayMillis = 0;
		final List<Integer> progress = new ArrayList<Integer>();
		AsyncDownloadRequest request = new AsyncDownloadRequest();
		request.fileUrl = URL;
		request.downloadPath = file("task.apk").getPath();
		new AsyncDownloadTask() {
			@Override
			protected void onProgressUpdate(Integer... values) {
				progress.add(values[0]);
			}
		}.executeOnExecutor(Runnable::run, request);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(server.gameData(), Files.readAllBytes(file("task.apk").toPath()));
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		// More than two reports, the first below 100, show that progress arrived in steps rather
		// than all at once.
		assertTrue(progress.size() > 2 && progress.get(0) < 100);
	}
}
