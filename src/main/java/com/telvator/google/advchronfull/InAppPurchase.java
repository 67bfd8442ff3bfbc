/*
 * Empty purchase hooks: each method body is empty, so every call returns without effect.
 */
package com.telvator.google.advchronfull;

import android.app.Activity;

import com.telvator.kanji.KanjiGLSurfaceView;

public class InAppPurchase 
{
	public static void start(Activity inActivity, KanjiGLSurfaceView inView)
	{
	}
	
	public static void stop()
	{
	}
	
	public static void beginPurchase()
	{
	}
}
