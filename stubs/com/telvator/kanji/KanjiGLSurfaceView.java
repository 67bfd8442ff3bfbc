package com.telvator.kanji;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

/**
 * Stand-in for the Kanji engine's view. The real one hands each user event to the native game;
 * this one logs it.
 */
public class KanjiGLSurfaceView extends GLSurfaceView
{
	public KanjiGLSurfaceView(Context context)
	{
		super(context);
	}
	
	public void onUserEvent(int nEvent)
	{
		Log.v("KanjiGLSurfaceView", "user event " + nEvent);
	}
}
