package com.telvator.bfglib;

import android.util.Log;

/**
 * Stand-in for the ad service: shows no ad, and keeps and logs what the game asked of its banner.
 */
public class bfgAds
{
	public enum Position
	{
		BOTTOM
	}
	
	/**
	 * Where the banner was begun, null once it ended.
	 */
	static Position m_position = null;
	static boolean m_bShown = false;
	
	public static void beginAds(Position position)
	{
		m_position = position;
		m_bShown = true;
		Log.v("bfgAds", "ads begun at " + position);
	}
	
	public static void hideAds()
	{
		m_bShown = false;
		Log.v("bfgAds", "ads hidden");
	}
	
	public static void showAds()
	{
		m_bShown = true;
		Log.v("bfgAds", "ads shown");
	}
	
	public static void endAds()
	{
		m_position = null;
		m_bShown = false;
		Log.v("bfgAds", "ads ended");
	}
	
	public static void downloadStateChanged(String sUrl, String sFilename, int nStatus, int nDownloadedSize)
	{
		Log.v("bfgAds", "download of " + sUrl + " to " + sFilename + ": status " + nStatus + ", " + nDownloadedSize + " bytes");
	}
}
