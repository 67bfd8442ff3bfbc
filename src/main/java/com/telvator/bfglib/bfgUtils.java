package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Static helpers for asset and zip reads, blocking popups and download tracking. All state is
 * static and shared by every caller.
 */
public class bfgUtils 
{

	private static Handler  m_eventHandler =   null;
	private static AlertDialog m_Dialog = null;
	/**
	 * Set when resume() dismisses the showing popup, so a later resume does not dismiss it again.
	 * Cleared when a popup call returns.
	 */
	private static boolean m_bDialogInterrupted = false;
	/**
	 * Index chosen in showQuestionPopup, or -1 when no choice was made.
	 */
	static int m_nQuestionResult = -1;
	private static DownloadReceiver m_downloadReceiver = null;
	private static bfgDownloadDb m_downloadDb = null;
			
	/**
	 * Copies an asset to a file in 64 KiB chunks. Returns false when opening, reading, writing or
	 * closing either stream throws.
	 */
	public static boolean extractAsset(String sSrcAssetFilename, String sDstFilename)
	{
		boolean bSuccess = false;
		
		try
		{
			InputStream is = bfgLib.getAssetManager().open(sSrcAssetFilename);
			FileOutputStream os = new FileOutputStream(sDstFilename);
			byte[] cbArray = new byte[0x10000];
			boolean bCopied = true;
			while (true)
			{
				try
				{
					int nReadBytes = is.read(cbArray);
					// read returns -1 at end of stream; a zero count also ends the copy.
					if (nReadBytes <= 0)
					{
						break;
					}
					os.write(cbArray, 0, nReadBytes);
				}
				catch (IOException e)
				{
					bCopied = false;
					break;
				}
			}
			os.close();
			is.close();
			bSuccess = bCopied;
		}
		catch (Exception e)
		{
		}
		
		return bSuccess;
	}
	
	/**
	 * Returns null when the asset cannot be read or parsed. A read error leaves empty text, which
	 * fails to parse.
	 */
	public static JSONObject readJsonFromAsset(String sSrcAssetFilename)
	{
		String sConfig = "";
		AssetManager assetManager = bfgLib.getAssetManager();
		
		try
		{
			InputStream is = assetManager.open(sSrcAssetFilename);
			byte[] cbArray = new byte[0x10000];
			while (true)
			{
				int nReadBytes = is.read(cbArray);
				if (nReadBytes <= 0)
				{
					break;
				}
				try 
				{
					sConfig += new String(cbArray, 0, nReadBytes, "UTF-8");
				} 
				catch (UnsupportedEncodingException e) 
				{
				}
			}
			is.close();
		}
		catch (IOException e)
		{
			Log.v("bfgUtils", "Error reading json asset " + sSrcAssetFilename + ": " + e.toString());
			sConfig = "";
		}
		
		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject(sConfig);
		}
		catch (Exception e)
		{
			Log.v("bfgUtils", "Error parsing json asset " + sSrcAssetFilename + ": " + e.toString());
		}
		
		return jsonObject;
	}
	
	/**
	 * Reads one zip entry whole and parses it as JSON. Returns null if reading or parsing fails.
	 */
	public static JSONObject readJsonFromZip(String sZipFilename, String sJsonFilename)
	{
		String sConfig = "";
		
		try
		{
			ZipFile zipFile = new ZipFile(sZipFilename);
			ZipEntry zipEntry = zipFile.getEntry(sJsonFilename);
			// getSize is the uncompressed size, so one array of this length holds the whole entry.
			int nTotalBytes = (int)zipEntry.getSize();
			InputStream is = zipFile.getInputStream(zipEntry);
			byte[] cBytes = new byte[nTotalBytes];
			// a single read may return fewer bytes than the entry holds
			int nOffset = 0;
			while (nOffset < nTotalBytes)
			{
				int nReadBytes = is.read(cBytes, nOffset, nTotalBytes - nOffset);
				if (nReadBytes <= 0)
				{
					break;
				}
				nOffset += nReadBytes;
			}
			zipFile.close();
			try 
			{
				sConfig = new String(cBytes, "UTF-8");
			} 
			catch (UnsupportedEncodingException e) 
			{
			}
		} 
		catch (Exception e) 
		{
			Log.v("bfgUtils", "error reading json from zip: " + e.toString());
		}
		
		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject(sConfig);
		}
		catch (Exception e)
		{
			Log.v("bfgUtils", "error creating json object: " + e.toString());
		}
		
		return jsonObject;
	}

	/**
	 * Any exception is logged and yields null. decodeStream also returns null for data it cannot
	 * decode.
	 */
	public static Bitmap readBitmapFromZip(String sZipFilename, String sBitmapFilename)
	{
		Bitmap bitmap = null;
		
		try
		{
			ZipFile zipFile = new ZipFile(sZipFilename);
			ZipEntry zipEntry = zipFile.getEntry(sBitmapFilename);
			InputStream is = zipFile.getInputStream(zipEntry);
			bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));
			zipFile.close();
		}
		catch (Exception e)
		{
			Log.v("bfgUtils", "error reading bitmap " + sBitmapFilename + " from " + sZipFilename + ": " + e.toString());
		}
		
		return bitmap;
	}
	
	/**
	 * Always returns "en", whatever the device locale.
	 */
	public static String getDeviceLanguage()
	{
		return "en";
	}
	
	/**
	 * Blocks the caller until Ok is pressed or the popup is cancelled, and does nothing without an
	 * activity. Call it only off the UI thread: there the dialog would be built at once and acquire
	 * would stall the thread that delivers the click.
	 */
	public static void showAlertPopup(final String sCaption, final String sBody)
	{
		final Activity activity = bfgLib.getActivity();
		m_bDialogInterrupted = false;

		if (activity != null)
		{
			// No permits at start, so acquire waits for the click handler's release.
			final Semaphore semBlock = new Semaphore(0, true);
			
			activity.runOnUiThread(new Runnable() 
			{
			      public void run() 
			      {
			    	  	AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
						alertbox.setTitle(sCaption);
						alertbox.setMessage(sBody);
						alertbox.setNeutralButton("Ok",
								  new DialogInterface.OnClickListener()
						 		  {
									   //run when the "Ok" button is clicked
									   public void onClick(DialogInterface dialog, int nButton) 
									   {
										  semBlock.release();
									   }
			    	  	 		   }
								  );
						// The back key, an outside touch and resume() close it by cancelling.
						alertbox.setOnCancelListener(new PopupCancelListener(semBlock));
						// Kept so resume() can cancel it.
						m_Dialog = alertbox.show();
			      }
			});

			try 
			{
				// An interrupt ends the wait early, even while the dialog is still showing.
				semBlock.acquire();
			} 
			catch (InterruptedException e) 
			{
			}
			
			m_Dialog = null;
			m_bDialogInterrupted = false;
		}
	}
	
	// Cancel handler for both popups: reports no choice and unblocks the caller
	private static class PopupCancelListener implements DialogInterface.OnCancelListener
	{
		@Override
		public void onCancel(DialogInterface dialog) 
		{
			m_nQuestionResult = -1;
			semBlock.release();
		}
		
		PopupCancelListener(final Semaphore semBlock)
		{
			this.semBlock = semBlock;
		}
		private final Semaphore semBlock;
	}
	
	/**
	 * Blocks the caller until an item is picked. Returns its index into asChoices, or -1 when
	 * there is no activity, the wait is interrupted or resume() cancels the popup. Call it only off
	 * the UI thread, as with showAlertPopup.
	 */
	public static int showQuestionPopup(final String sCaption, final String asChoices[])
	{
		final Activity activity = bfgLib.getActivity();
		m_bDialogInterrupted = false;
		m_nQuestionResult = -1;

		if (activity != null)
		{
			final Semaphore semBlock = new Semaphore(0, true);
			
			activity.runOnUiThread(new Runnable() 
			{
			      public void run() 
			      {
			    	  	AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
			    	  	// Back key and outside touches cannot close it, so only an item click or
			    	  	// the cancel in resume() releases the caller.
			    	  	alertbox.setCancelable(false);
			    	  	alertbox.setOnCancelListener(new PopupCancelListener(semBlock));
						alertbox.setTitle(sCaption);
						
						alertbox.setItems(asChoices, 
									      new DialogInterface.OnClickListener()
						 		  		  {
											   //run when a choice is clicked
											   public void onClick(DialogInterface dialog, int nChoice) 
											   {
												   // nChoice is the position of the clicked item in
												   // asChoices.
												   m_nQuestionResult = nChoice;
												   semBlock.release();
											   }
			    	  	 		  		   });
						m_Dialog = alertbox.create();
						m_Dialog.show();
			      }
			});

			try 
			{
				semBlock.acquire();
			} 
			catch (InterruptedException e) 
			{
			}
			
			m_Dialog = null;
			m_bDialogInterrupted = false;
		}
		
		return m_nQuestionResult;
	}
	
	/**
	 * Silently dropped when there is no activity.
	 */
	public static void postRunnable(Runnable r)
	{
		Activity activity = bfgLib.getActivity();
		if(activity != null)
		{
			activity.runOnUiThread(r);
		}
	}
	
	protected static void start()
	{
	}
	
	protected static void stop()
	{
	}
	
	/**
	 * The receiver and database exist only between resume() and pause(). They are released here
	 * and rebuilt on resume.
	 */
	protected static void pause()
	{
		if (m_downloadReceiver != null)
		{
			bfgLib.getActivity().unregisterReceiver(m_downloadReceiver);
			m_downloadReceiver = null;
		}
		
		if (m_downloadDb != null)
		{
			m_downloadDb.close();
			m_downloadDb = null;
		}
	}
	
	protected static void resume()
	{
		// Dismisses a popup left open across the pause, but only once. Cancelling runs its cancel
		// listener, which releases the blocked caller.
		if (m_Dialog != null && !m_bDialogInterrupted)
		{
			Log.v("bfgUtils", "game resumed, dismissing dialog");
			m_Dialog.cancel();
			m_bDialogInterrupted = true;
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.telvator.bfglib.bfgDownloadService.NOTIFY");
		
		m_downloadReceiver = new DownloadReceiver();
		bfgLib.getActivity().registerReceiver(m_downloadReceiver, intentFilter);
		
		m_downloadDb = new bfgDownloadDb(bfgLib.getActivity());
		m_downloadDb.open();
		
		// Broadcasts sent while paused were missed because the receiver was unregistered, so the
		// database is checked once now.
		checkDownloads();
	}
	
	/**
	 * Starts the download service only on Wi-Fi and returns false otherwise. The resume flag
	 * travels as the string "yes" or "no".
	 */
	protected static boolean beginDownload(String sUrl, String sFilename, boolean bResume, String sComponent)
	{
		boolean bReturn = false;
		
		if (bfgReachability.isWifiAvailable())
		{
			Intent intent = new Intent(bfgLib.getActivity(), bfgDownloadService.class);
			intent.putExtra("url", sUrl);
			intent.putExtra("filename", sFilename);
			intent.putExtra("component", sComponent);
			intent.putExtra("resume", (bResume ? "yes" : "no"));
			bfgLib.getActivity().startService(intent);
			
			bReturn = true;
		}
		
		return bReturn;
	}
	
	/**
	 * Null while paused.
	 */
	static bfgDownloadDb getDownloadDb()
	{
		return m_downloadDb;
	}
	
	/**
	 * Reports every stored download whose status is not -1. Status 0 entries stay and are reported
	 * again; any other status is reported once, then removed.
	 */
	private static void checkDownloads()
	{
		if (m_downloadDb != null)
		{
			ArrayList<String> asUrls = m_downloadDb.getDownloads();
			int nDownloads = asUrls.size();
			for (int i = 0; i < nDownloads; i++)
			{
				String sUrl = asUrls.get(i);
				int nStatus = m_downloadDb.getDownloadStatus(sUrl);
				if (nStatus != -1)
				{
					String sComponent = m_downloadDb.getDownloadComponent(sUrl);
					if (sComponent.equals("bfgAds"))
					{
						String sFilename = m_downloadDb.getDownloadFilename(sUrl);
						int nDownloadedSize = m_downloadDb.getDownloadSize(sUrl);
						bfgAds.downloadStateChanged(sUrl, sFilename, nStatus, nDownloadedSize);
					}
					else if (sComponent.equals("game"))
					{
						bfgDownload.downloadStatusChanged();
					}
					
					if (nStatus != 0)
					{
						m_downloadDb.removeDownload(sUrl);
					}
				}
			}
		}
	}
	
	/**
	 * Registered in resume(). Reacts only to the download service's NOTIFY action.
	 */
	private static class DownloadReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String sAction = intent.getAction();
			if (sAction != null)
			{
				if (sAction.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY"))
				{
					checkDownloads();
				}				
			}
		}
	};
}
