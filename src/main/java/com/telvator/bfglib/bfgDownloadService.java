package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads a url into a file on a thread of its own. Every change is written to bfgDownloadDb
 * and then announced with the NOTIFY broadcast.
 */
public class bfgDownloadService extends Service
{
	private static final HashMap<String, Thread> m_downloads = new HashMap<String, Thread>();
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int nFlags, final int nStartId)
	{
		final String sUrl = intent.getStringExtra("url");
		final String sFilename = intent.getStringExtra("filename");
		final String sComponent = intent.getStringExtra("component");
		final boolean bResume = "yes".equals(intent.getStringExtra("resume"));
		
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				download(sUrl, sFilename, sComponent, bResume);
				stopSelf(nStartId);
			}
		});
		synchronized (m_downloads)
		{
			m_downloads.put(sUrl, thread);
		}
		thread.start();
		return START_NOT_STICKY;
	}
	
	/**
	 * The download ends at its next chunk, keeping the part already written, with status -1.
	 */
	static void stopDownload(String sUrl)
	{
		synchronized (m_downloads)
		{
			Thread thread = m_downloads.remove(sUrl);
			if (thread != null)
			{
				thread.interrupt();
			}
		}
	}
	
	/**
	 * With bResume, a partial file is completed from its end (an HTTP Range request), unless the
	 * server sends the whole file again.
	 */
	private void download(String sUrl, String sFilename, String sComponent, boolean bResume)
	{
		bfgDownloadDb db = new bfgDownloadDb(this);
		db.open();
		File file = new File(sFilename);
		long nSize = (bResume ? file.length() : 0);
		int nStatus = 2;
		
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(sUrl).openConnection();
			if (nSize > 0)
			{
				connection.setRequestProperty("Range", "bytes=" + nSize + "-");
			}
			InputStream is = connection.getInputStream();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
			{
				nSize = 0;
			}
			int nLength = connection.getContentLength();
			long nExpectedSize = (nLength < 0 ? -1 : nSize + nLength);
			FileOutputStream os = new FileOutputStream(file, nSize > 0);
			byte[] cbArray = new byte[0x10000];
			boolean bStopped = false;
			int nReadBytes;
			while (!bStopped && (nReadBytes = is.read(cbArray)) > 0)
			{
				bStopped = Thread.currentThread().isInterrupted();
				if (!bStopped)
				{
					os.write(cbArray, 0, nReadBytes);
					nSize += nReadBytes;
					update(db, sUrl, sFilename, sComponent, 0, nSize);
				}
			}
			os.close();
			is.close();
			// A connection that closes early ends the stream short of its length.
			nStatus = (bStopped ? -1 : (nExpectedSize < 0 || nSize == nExpectedSize ? 1 : 2));
		}
		catch (IOException e)
		{
			Log.v("bfgDownloadService", "download of " + sUrl + " failed: " + e.toString());
		}
		
		update(db, sUrl, sFilename, sComponent, nStatus, nSize);
		db.close();
	}
	
	private void update(bfgDownloadDb db, String sUrl, String sFilename, String sComponent, int nStatus, long nSize)
	{
		db.setDownload(sUrl, sFilename, sComponent, nStatus, nSize);
		sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
	}
}
