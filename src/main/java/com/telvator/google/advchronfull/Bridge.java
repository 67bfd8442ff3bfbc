/*
 * Static entry points that pass game calls on to bfglib's reporting, rating, ads and download
 * components, and pass events back into the KanjiGLSurfaceView. onCreate must run first to store
 * the activity and view; until then, callbacks that check m_view do nothing. The status and size
 * of "data2.zip" are cached by onDownloadStatusChanged, which then signals the view, and the
 * getters return that cache.
 */
package com.telvator.google.advchronfull;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.telvator.bfglib.bfgAds;
import com.telvator.bfglib.bfgDownload;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReporting;
import com.telvator.kanji.KanjiGLSurfaceView;

import java.util.HashMap;

public class Bridge 
{
	
	private static Activity m_activity = null;
	private static KanjiGLSurfaceView m_view = null;
	private static Handler m_uiThreadHandler = null;
	/**
	 * Written by onDownloadStatusChanged and read by the getters; volatile makes each write
	 * visible to any reading thread.
	 */
	private static volatile int m_nCurDownloadStatus = 0;
	private static volatile int m_nCurDownloadSize = 0;
	
	public static void onCreate(Activity activity, KanjiGLSurfaceView view)
	{
		m_activity = activity;
		m_view = view;
		m_uiThreadHandler = new Handler();
	}
	
	public static void onStart()
	{
		// Registered on every onStart, so each start replaces the previous rating callback with
		// this one.
		bfgRating.setRatingAdCallback(
			new Runnable()
			{
				public void run()
				{
					if (m_view != null)
					{
						m_view.onUserEvent(3000);
					}
				}
			});
	}
	
	public static void bridgeReportEventNoParam(String event)
	{
		Log.v("AdventureChronicles", "report event " + event);
		bfgReporting.reportEvent(event);
	}
	
	public static void bridgeReportEvent1Param(String event, String parm1, String value1)
	{
		// Only one key and value pair is put, so the map always holds a single entry.
		HashMap<String, String> params = new HashMap<String, String>();

		Log.v("AdventureChronicles", "report event " + event);
		
		params.put(parm1, value1);
		bfgReporting.reportEventWithParams(event, params);
	}
	
	public static void bridgeFlagRatingEvent()
	{
		bfgRating.userDidSignificantEvent();
	}
	
	public static void bridgeRateGameImmediately()
	{
		bfgRating.rateGameImmediately();
	}
	
	public static void bridgeBeginAds()
	{
		bfgAds.beginAds(bfgAds.Position.BOTTOM);
	}
	
	public static void bridgeEndAds()
	{
		bfgAds.endAds();
	}
	
	public static void bridgeHideAds()
	{
		bfgAds.hideAds();
	}
	
	public static void bridgeShowAds()
	{
		bfgAds.showAds();
	}
	
	public static void beginPurchase()
	{
		InAppPurchase.beginPurchase();
	}
	
	public static String getLocalStoragePath()
	{
		return bfgDownload.getLocalStoragePath();
	}
	
	public static Integer getLocalStorageFreeMegabytes()
	{
		return bfgDownload.getLocalStorageFreeMegabytes();
	}
	
	public static String beginDownload() 
	{
		String sPath = getLocalStoragePath();
		// Adding the separator makes "dir" and "dir/" both give "dir/data2.zip".
		if (!sPath.endsWith("/"))
		{
			sPath += "/";
		}
		boolean bDownloading = bfgDownload.beginDownload("data2.zip", sPath + "data2.zip", true);
		// The result is returned as the string "1" or "0", not as a boolean.
		return (bDownloading ? "1" : "0");
	}
	
	public static void stopDownload()
	{
		bfgDownload.stopDownload("data2.zip");
	}
	
	public static void onDownloadStatusChanged()
	{
		// Both values are snapshots taken at notification time; the getters keep returning them
		// until the next change.
		m_nCurDownloadStatus = bfgDownload.getDownloadStatus("data2.zip");
		m_nCurDownloadSize = bfgDownload.getDownloadSize("data2.zip");
		
		if (m_view != null)
		{
			m_view.onUserEvent(250000);
		}
	}
	
	public static Integer getDownloadStatus()
	{
		return m_nCurDownloadStatus;
	}
	
	public static Integer getDownloadSize()
	{
		return m_nCurDownloadSize;
	}
}
