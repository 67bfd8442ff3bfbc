/*
 * Robolectric tests that launch the game's activity from its launch intent and drive the library
 * through Bridge, checking the results through what the stub classes log, which intents were
 * started, the state of dialogs and the files written. Downloads go to a local ContentServer on
 * the port named in bfgdownload.json, with Wi-Fi switched on in the shadow connectivity service.
 * Robolectric only records started services, so the download service is built by hand from the
 * intent that beginDownload started. Blocking popups are called on a separate game thread while
 * the test thread idles the main looper.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.telvator.google.advchronfull.Bridge;
import com.telvator.google.advchronfull.advchronfull;
import com.telvator.kanji.KanjiGLSurfaceView;

import contentserver.ContentServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	private Context m_app;
	private ActivityController<advchronfull> m_controller;
	private Thread m_gameThread;
	private HttpServer m_server;
	private File m_servedFolder;
	
	@Before
	public void launch() throws Exception
	{
		m_app = RuntimeEnvironment.getApplication();
		Intent intent = m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
		assertEquals(advchronfull.class.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume, so the download database is
		// already open when each test begins, as followsTheLifecycle checks.
		m_controller = Robolectric.buildActivity(advchronfull.class, intent).setup();
		// Bridge's cached download state starts from this run's database, which has no row.
		Bridge.onDownloadStatusChanged();
		// Clearing the logs lets lastLog and the log counts see only what the test itself caused.
		ShadowLog.clear();
	}
	
	@After
	public void close()
	{
		m_controller.pause().stop().destroy();
		if (m_server != null)
		{
			m_server.stop(0);
		}
	}
	
	private static void idle()
	{
		// Runs the tasks that other threads have posted to the main looper, such as popups shown
		// from the game thread and broadcast deliveries.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static String lastLog(String sTag)
	{
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(sTag);
		// Gives the message of the newest entry for the tag, or null when the tag logged nothing.
		return (logs.isEmpty() ? null : logs.get(logs.size() - 1).msg);
	}
	
	/**
	 * Runs r on a thread of its own, as the game does, until it ends or shows a dialog; returns
	 * that dialog, or null.
	 */
	private AlertDialog onGameThread(Runnable r) throws Exception
	{
		// ShadowAlertDialog keeps the latest dialog from earlier calls, so a dialog counts as new
		// only when it differs from this one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		m_gameThread = new Thread(r);
		m_gameThread.start();
		// The loop has no time limit: a runnable that neither ends nor shows a dialog keeps the
		// test waiting.
		while (m_gameThread.isAlive() && ShadowAlertDialog.getLatestAlertDialog() == before)
		{
			idle();
			Thread.sleep(2);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return (dialog == before ? null : dialog);
	}
	
	/**
	 * Serves cbData as data2.zip (nothing when null) at the setting's address, with Wi-Fi on.
	 */
	private void serve(byte[] cbData) throws Exception
	{
		// Each call gets a fresh folder, so serve(null) leaves it empty and the server answers 404
		// until a test writes data2.zip into it.
		m_servedFolder = Files.createTempDirectory("content").toFile();
		if (cbData != null)
		{
			Files.write(new File(m_servedFolder, "data2.zip").toPath(), cbData);
		}
		// The server listens on the port of the same contentServer address that bfgDownload puts
		// before the file name.
		URL url = new URL(bfgUtils.readJsonFromAsset("bfgdownload.json").getString("contentServer"));
		m_server = ContentServer.start(m_servedFolder, url.getPort());
		ConnectivityManager connectivity = (ConnectivityManager)m_app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// isWifiAvailable reads this same network info; while it is off, beginDownload returns "0"
		// and starts no service, as startsNoDownloadWithoutWifi checks.
		shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(true);
	}
	
	/**
	 * Begins data2.zip through Bridge and runs the service that it starts.
	 */
	private void download()
	{
		assertEquals("1", Bridge.beginDownload());
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, which starts the
		// download thread and returns at once.
		Robolectric.buildService(bfgDownloadService.class, intent).create().startCommand(0, 1);
	}
	
	private void awaitStatus(int nStatus) throws Exception
	{
		// Up to 5000 rounds of a 2 ms sleep, at least 10 seconds in all, idling the looper so
		// broadcasts are delivered before Bridge is asked again.
		for (int i = 0; i < 5000 && Bridge.getDownloadStatus() != nStatus; i++)
		{
			idle();
			Thread.sleep(2);
		}
		assertEquals(nStatus, (int)Bridge.getDownloadStatus());
	}
	
	@Test
	public void followsTheLifecycle()
	{
		advchronfull activity = m_controller.get();
		Intent notify = new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY");
		assertTrue(((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0) instanceof KanjiGLSurfaceView);
		// Two rounds show that each pause unregisters the NOTIFY receiver and closes the database,
		// and that each resume brings back exactly one receiver.
		for (int i = 0; i < 2; i++)
		{
			assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(notify).size());
			assertNotNull(bfgUtils.getDownloadDb());
			m_controller.pause();
			assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(notify).isEmpty());
			assertNull(bfgUtils.getDownloadDb());
			m_controller.resume();
		}
		Bridge.onDownloadStatusChanged();
		// The stub view logs the status change as user event 250000.
		assertEquals("user event 250000", lastLog("KanjiGLSurfaceView"));
		Bridge.beginPurchase();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
	
	@Test
	public void reportsEvents()
	{
		Bridge.bridgeReportEventNoParam("level_start");
		Bridge.bridgeReportEvent1Param("level_done", "level", "3");
		// An event without parameters logs its name alone; with parameters it logs the HashMap's
		// printed form after it.
		assertEquals("level_start", ShadowLog.getLogsForTag("bfgReporting").get(0).msg);
		assertEquals("level_done {level=3}", lastLog("bfgReporting"));
	}
	
	@Test
	public void showsAndEndsBannerAds()
	{
		Bridge.bridgeBeginAds();
		// The test reads bfgAds's package-private fields directly, since it shares their package.
		assertEquals(bfgAds.Position.BOTTOM, bfgAds.m_position);
		Bridge.bridgeHideAds();
		assertFalse(bfgAds.m_bShown);
		Bridge.bridgeShowAds();
		assertTrue(bfgAds.m_bShown);
		Bridge.bridgeEndAds();
		assertNull(bfgAds.m_position);
	}
	
	private void assertStorePageOpened()
	{
		Intent intent = shadowOf(m_controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The store link is built from the package name, so this value holds only for this
		// package.
		assertEquals("market://details?id=com.telvator.google.advchronfull", intent.getDataString());
	}
	
	@Test
	public void ratesTheGameAtOnce()
	{
		Bridge.bridgeRateGameImmediately();
		assertStorePageOpened();
		assertEquals("user event 3000", lastLog("KanjiGLSurfaceView"));
	}
	
	@Test
	public void asksForRatingAtTheThirdEventOnly() throws Exception
	{
		// Two rounds, choice 1 ("Not now") then 0 ("Rate it now"); clearing the prefs resets the
		// counter kept under "events", so the third event of each round is the one that asks.
		for (int nChoice = 1; nChoice >= 0; nChoice--)
		{
			m_controller.get().getSharedPreferences("bfgRating", 0).edit().clear().commit();
			assertNull(onGameThread(Bridge::bridgeFlagRatingEvent));
			assertNull(onGameThread(Bridge::bridgeFlagRatingEvent));
			AlertDialog dialog = onGameThread(Bridge::bridgeFlagRatingEvent);
			assertEquals("Not now", shadowOf(dialog).getItems()[1]);
			shadowOf(dialog).clickOnItem(nChoice);
			// Joining waits until the game thread has acted on the clicked item, so the check
			// below sees any activity it started.
			m_gameThread.join();
			if (nChoice == 0)
			{
				assertStorePageOpened();
			}
			// Either choice leaves no other activity started; with choice 0, assertStorePageOpened
			// has already taken the store page.
			assertNull(shadowOf(m_controller.get()).getNextStartedActivity());
		}
		// The fourth event, at count 4, asks nothing: the question is tied to a count of exactly
		// 3.
		assertNull(onGameThread(Bridge::bridgeFlagRatingEvent));
	}
	
	@Test
	public void downloadsTheDataPack() throws Exception
	{
		// The pack is built in memory from a JSON entry and the app's icon, 48 pixels wide, so the
		// zip readers can be checked on the downloaded file.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("level.json"));
		zip.write("{\"level\": 3}".getBytes());
		zip.putNextEntry(new ZipEntry("icon.png"));
		zip.write(Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath()));
		zip.close();
		serve(bytes.toByteArray());
		download();
		awaitStatus(1);
		String sZip = Bridge.getLocalStoragePath() + "/data2.zip";
		assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(new File(sZip).toPath()));
		// The served length is known and fully received, so the service stores status 1 with the
		// whole size.
		assertEquals(bytes.size(), (int)Bridge.getDownloadSize());
		assertEquals("user event 250000", lastLog("KanjiGLSurfaceView"));
		assertEquals(3, bfgUtils.readJsonFromZip(sZip, "level.json").getInt("level"));
		assertEquals(48, bfgUtils.readBitmapFromZip(sZip, "icon.png").getWidth());
		// Both readers return null for an entry the zip does not hold.
		assertNull(bfgUtils.readJsonFromZip(sZip, "none.json"));
		assertNull(bfgUtils.readBitmapFromZip(sZip, "none.png"));
	}
	
	@Test
	public void failsForAMissingFileAndResumesAStoppedDownload() throws Exception
	{
		// The missing file gets a 404, on which HttpURLConnection's getInputStream throws, so the
		// service stores status 2.
		serve(null);
		download();
		awaitStatus(2);
		// 4 MiB of random bytes take at least 64 reads of the service's 64 KiB buffer, which
		// leaves time to stop it midway; seed 1 gives the same bytes every run.
		byte[] cbData = new byte[0x400000];
		new Random(1).nextBytes(cbData);
		Files.write(new File(m_servedFolder, "data2.zip").toPath(), cbData);
		download();
		// These polls read the database through bfgDownload rather than Bridge's cached state, so
		// they need no idling; the stop waits until the first chunk has been written.
		for (int i = 0; i < 5000 && bfgDownload.getDownloadSize("data2.zip") == 0; i++)
		{
			Thread.sleep(1);
		}
		Bridge.stopDownload();
		// Interrupting the thread makes the service stop at its next chunk and store status -1,
		// keeping the partial file.
		for (int i = 0; i < 5000 && bfgDownload.getDownloadStatus("data2.zip") != -1; i++)
		{
			Thread.sleep(1);
		}
		File file = new File(Bridge.getLocalStoragePath(), "data2.zip");
		// The file must be partial here, neither empty nor whole, for the stop to have landed
		// mid-download.
		assertTrue(file.length() > 0 && file.length() < cbData.length);
		download();
		awaitStatus(1);
		// Whether the rest is appended or the file is sent again, the result must equal the served
		// bytes.
		assertArrayEquals(cbData, Files.readAllBytes(file.toPath()));
	}
	
	@Test
	public void startsNoDownloadWithoutWifi()
	{
		assertEquals("0", Bridge.beginDownload());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
	
	@Test
	public void tellsFreeLocalStorage()
	{
		// registerStats takes the block count, free blocks and available blocks; with the shadow's
		// 4096-byte blocks, 512 available blocks are 2,097,152 bytes, and dividing by 0x100000
		// gives 2.
		ShadowStatFs.registerStats(Bridge.getLocalStoragePath(), 1000, 800, 512);
		assertEquals(2, (int)Bridge.getLocalStorageFreeMegabytes());
	}
	
	@Test
	public void readsAssets() throws Exception
	{
		File file = new File(Bridge.getLocalStoragePath(), "copy.json");
		// extractAsset returns true and the copy matches the asset byte for byte.
		assertTrue(bfgUtils.extractAsset("bfgdownload.json", file.getPath()));
		assertArrayEquals(m_app.getAssets().open("bfgdownload.json").readAllBytes(), Files.readAllBytes(file.toPath()));
		assertFalse(bfgUtils.extractAsset("none.json", file.getPath()));
		// a write error, as on a full disk
		assertFalse(bfgUtils.extractAsset("bfgdownload.json", "/dev/full"));
		assertNull(bfgUtils.readJsonFromAsset("none.json"));
	}
	
	@Test
	public void alertBlocksUntilOk() throws Exception
	{
		// onGameThread returns as soon as the dialog appears, so the game thread is still blocked
		// inside showAlertPopup.
		AlertDialog dialog = onGameThread(() -> bfgUtils.showAlertPopup("Caption", "Body"));
		assertEquals("Caption", shadowOf(dialog).getTitle());
		assertEquals("Body", shadowOf(dialog).getMessage());
		assertTrue(m_gameThread.isAlive());
		// OK is the neutral button; idling delivers the click, which releases the blocked thread.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		m_gameThread.join(1000);
		assertFalse(m_gameThread.isAlive());
		dialog = onGameThread(() -> bfgUtils.showAlertPopup("Caption", "Body"));
		// Back dismisses the popup and releases the thread as well.
		dialog.onBackPressed();
		idle();
		m_gameThread.join(1000);
		assertFalse(m_gameThread.isAlive());
	}
	
	@Test
	public void resumeDismissesAPopupLeftOpenOnce() throws Exception
	{
		AlertDialog dialog = onGameThread(() -> bfgUtils.showAlertPopup("Caption", "Body"));
		// The first resume dismisses the open popup and logs once under bfgUtils; the second
		// resume finds nothing left to dismiss.
		m_controller.pause().resume().pause().resume();
		assertFalse(dialog.isShowing());
		assertEquals(1, ShadowLog.getLogsForTag("bfgUtils").size());
		idle();
		m_gameThread.join(1000);
		assertFalse(m_gameThread.isAlive());
		int[] nResult = {0};
		onGameThread(() -> nResult[0] = bfgUtils.showQuestionPopup("Caption", new String[] {"Yes", "No"}));
		m_controller.pause().resume();
		idle();
		m_gameThread.join(1000);
		// A question closed by a resume, with no item chosen, returns -1.
		assertEquals(-1, nResult[0]);
	}
	
	@Test
	public void postsToTheUiThread() throws Exception
	{
		Thread[] ran = new Thread[1];
		// The runnable is posted from the game thread but runs only when the main looper is idled,
		// and on the main thread.
		onGameThread(() -> bfgUtils.postRunnable(() -> ran[0] = Thread.currentThread()));
		m_gameThread.join();
		idle();
		assertSame(Looper.getMainLooper().getThread(), ran[0]);
	}
}
