package com.telvator.bfglib;

import android.app.Activity;
import android.content.res.AssetManager;

/**
 * Entry point of the library: holds the game's activity and follows its lifecycle.
 */
public class bfgLib 
{
	private static Activity m_activity = null;
	
	public static void start(Activity activity)
	{
		m_activity = activity;
		bfgUtils.start();
	}
	
	public static void stop()
	{
		bfgUtils.stop();
	}
	
	public static void pause()
	{
		bfgUtils.pause();
	}
	
	public static void resume()
	{
		bfgUtils.resume();
	}
	
	public static Activity getActivity()
	{
		return m_activity;
	}
	
	public static AssetManager getAssetManager()
	{
		return m_activity.getAssets();
	}
}
