/*
 * Game activity that links the Kanji activity to bfglib and Bridge across its lifecycle. onCreate
 * gives Bridge the activity and view, and onStart starts bfglib, Bridge and the purchase hooks.
 * onStart also sends download status changes to Bridge. onPause, onResume and onStop are passed on
 * to bfglib after the superclass call.
 */
package com.telvator.google.advchronfull;

import android.os.Bundle;

import com.telvator.bfglib.bfgDownload;
import com.telvator.bfglib.bfgLib;
import com.telvator.kanji.KanjiActivity;

public class advchronfull extends KanjiActivity 
{
    /** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Bridge.onCreate(this, view);
    }
	
	protected void onStart() 
	{
	    super.onStart();
	    
	    bfgLib.start(this);
	    Bridge.onStart();
	    // Each change reaches Bridge, which caches the new status and size and signals the view.
	    bfgDownload.setDownloadStatusChangeCallback(
	    		new Runnable()
	    		{
	    			public void run()
	    			{
	    				Bridge.onDownloadStatusChanged();
	    			}
	    		});
	    InAppPurchase.start(this, view);
	}
	
	protected void onStop() 
	{
		super.onStop();
		
		bfgLib.stop();
		InAppPurchase.stop();
	}
	
	protected void onPause()
	{
		super.onPause();
		
		bfgLib.pause();
	}
	
	protected void onResume()
	{
		super.onResume();
		
		bfgLib.resume();
	}
}
