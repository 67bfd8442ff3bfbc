package com.telvator.bfglib;

import android.os.StatFs;

/**
 * Downloads of the game's data packs, named by file name, from the content server set in the
 * asset bfgdownload.json.
 */
public class bfgDownload 
{
	private static Runnable m_downloadStatusChangeCallback = null;
	private static String m_sContentServer = null;
	
	public static void setDownloadStatusChangeCallback(Runnable callback)
	{
		m_downloadStatusChangeCallback = callback;
	}
	
	static void downloadStatusChanged()
	{
		if (m_downloadStatusChangeCallback != null)
		{
			m_downloadStatusChangeCallback.run();
		}
	}
	
	public static String getLocalStoragePath()
	{
		return bfgLib.getActivity().getFilesDir().getAbsolutePath();
	}
	
	public static int getLocalStorageFreeMegabytes()
	{
		return (int)(new StatFs(getLocalStoragePath()).getAvailableBytes() / 0x100000);
	}
	
	/**
	 * Returns false, starting nothing, without Wi-Fi.
	 */
	public static boolean beginDownload(String sName, String sFilename, boolean bResume)
	{
		return bfgUtils.beginDownload(getUrl(sName), sFilename, bResume, "game");
	}
	
	public static void stopDownload(String sName)
	{
		bfgDownloadService.stopDownload(getUrl(sName));
	}
	
	/**
	 * -1 when nothing is to report, also while paused; 0 downloading, 1 finished, 2 failed.
	 */
	public static int getDownloadStatus(String sName)
	{
		bfgDownloadDb db = bfgUtils.getDownloadDb();
		return (db == null ? -1 : db.getDownloadStatus(getUrl(sName)));
	}
	
	public static int getDownloadSize(String sName)
	{
		bfgDownloadDb db = bfgUtils.getDownloadDb();
		return (db == null ? 0 : db.getDownloadSize(getUrl(sName)));
	}
	
	private static String getUrl(String sName)
	{
		// Read once: status and size are asked at every change of a download.
		if (m_sContentServer == null)
		{
			m_sContentServer = bfgUtils.readJsonFromAsset("bfgdownload.json").optString("contentServer");
		}
		return m_sContentServer + sName;
	}
}
