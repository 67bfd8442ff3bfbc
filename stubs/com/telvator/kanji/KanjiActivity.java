package com.telvator.kanji;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Kanji engine's activity, which is not in this repo: it creates the engine's
 * view and shows it, and runs no native game.
 */
public class KanjiActivity extends Activity
{
	protected KanjiGLSurfaceView view = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		view = new KanjiGLSurfaceView(this);
		setContentView(view);
	}
}
