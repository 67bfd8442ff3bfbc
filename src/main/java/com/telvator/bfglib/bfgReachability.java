/*
 * Reports whether Wi-Fi is connected by asking the system's connectivity service, reached through
 * the activity that bfgLib.start stores, so it needs that call first.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class bfgReachability 
{
	/**
	 * True only while Wi-Fi is connected.
	 */
	public static boolean isWifiAvailable()
	{
		ConnectivityManager connectivity = (ConnectivityManager)bfgLib.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (info != null && info.isConnected());
	}
}
