package com.telvator.bfglib;

import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the analytics service: logs each event with its parameters.
 */
public class bfgReporting
{
	public static void reportEvent(String sEvent)
	{
		Log.v("bfgReporting", sEvent);
	}
	
	public static void reportEventWithParams(String sEvent, HashMap<String, String> params)
	{
		Log.v("bfgReporting", sEvent + " " + params);
	}
}
