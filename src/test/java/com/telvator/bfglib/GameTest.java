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

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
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
		m_controller = Robolectric.buildActivity(advchronfull.class, intent).setup();
		// Bridge's cached download state starts from this run's database, which has no row.
		Bridge.onDownloadStatusChanged();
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
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static String lastLog(String sTag)
	{
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(sTag);
		return (logs.isEmpty() ? null : logs.get(logs.size() - 1).msg);
	}
	
	/**
	 * Runs r on a thread of its own, as the game does, until it ends or shows a dialog; returns
	 * that dialog, or null.
	 */
	private AlertDialog onGameThread(Runnable r) throws Exception
	{
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		m_gameThread = new Thread(r);
		m_gameThread.start();
		while (m_gameThread.isAlive() && ShadowAlertDialog.getLatestAlertDialog() == before)
		{
			idle();
			Thread.sleep(2);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return (dialog == before ? null : dialog);
	}
	
	@Test
	public void followsTheLifecycle()
	{
		advchronfull activity = m_controller.get();
		assertTrue(((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0) instanceof KanjiGLSurfaceView);
		for (int i = 0; i < 2; i++)
		{
			assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY")).size());
			assertNotNull(bfgUtils.getDownloadDb());
			m_controller.pause();
			assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY")).isEmpty());
			assertNull(bfgUtils.getDownloadDb());
			m_controller.resume();
		}
		Bridge.onDownloadStatusChanged();
		assertEquals("user event 250000", lastLog("KanjiGLSurfaceView"));
		Bridge.beginPurchase();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
