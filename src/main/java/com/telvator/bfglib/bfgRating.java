package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the player to rate the game once, at the third significant event, and opens its store page.
 */
public class bfgRating 
{
	private static Runnable m_ratingAdCallback = null;
	
	public static void setRatingAdCallback(Runnable callback)
	{
		m_ratingAdCallback = callback;
	}
	
	public static void rateGameImmediately()
	{
		Activity activity = bfgLib.getActivity();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		if (m_ratingAdCallback != null)
		{
			m_ratingAdCallback.run();
		}
	}
	
	/**
	 * The events are counted across runs. Call it off the UI thread: the question blocks the caller.
	 */
	public static void userDidSignificantEvent()
	{
		SharedPreferences prefs = bfgLib.getActivity().getSharedPreferences("bfgRating", Context.MODE_PRIVATE);
		int nEvents = prefs.getInt("events", 0) + 1;
		prefs.edit().putInt("events", nEvents).commit();
		
		if (nEvents == 3)
		{
			String asChoices[] = { "Rate it now", "Not now" };
			if (bfgUtils.showQuestionPopup("Would you like to rate this game?", asChoices) == 0)
			{
				rateGameImmediately();
			}
		}
	}
}
