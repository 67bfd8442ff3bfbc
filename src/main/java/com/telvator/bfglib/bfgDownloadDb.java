/*
 * Keeps the state of each download in an SQLite table keyed by url, so a download's status, size,
 * file and component can be looked up after the thread that ran it has ended. open must run before
 * any query or write, since all of them go through the handle it sets. The four single-column
 * reads share getValue, and setDownload writes a whole row at once.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * One row per download url: filename, component, status (-1 stopped, 0 downloading, 1 finished,
 * 2 failed) and downloaded size. Written by bfgDownloadService, read by bfgUtils.
 */
public class bfgDownloadDb extends SQLiteOpenHelper
{
	private SQLiteDatabase m_db = null;
	
	public bfgDownloadDb(Context context)
	{
		super(context, "bfgdownloads.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// url is the primary key, so a url holds at most one row, which lets setDownload's replace
		// overwrite the earlier state instead of adding to it.
		db.execSQL("CREATE TABLE downloads (url TEXT PRIMARY KEY, filename TEXT, component TEXT, status INTEGER, size INTEGER)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int nOldVersion, int nNewVersion)
	{
	}
	
	public void open()
	{
		m_db = getWritableDatabase();
	}
	
	public ArrayList<String> getDownloads()
	{
		ArrayList<String> asUrls = new ArrayList<String>();
		Cursor cursor = m_db.rawQuery("SELECT url FROM downloads", null);
		while (cursor.moveToNext())
		{
			asUrls.add(cursor.getString(0));
		}
		cursor.close();
		return asUrls;
	}
	
	/**
	 * Null when the url has no row.
	 */
	private String getValue(String sUrl, String sColumn)
	{
		// The column name goes into the SQL text while the url is bound as an argument; the
		// callers pass only the four fixed column names.
		Cursor cursor = m_db.rawQuery("SELECT " + sColumn + " FROM downloads WHERE url = ?", new String[] { sUrl });
		String sValue = (cursor.moveToFirst() ? cursor.getString(0) : null);
		cursor.close();
		return sValue;
	}
	
	public int getDownloadStatus(String sUrl)
	{
		String sStatus = getValue(sUrl, "status");
		// A url with no row reads as -1, the same as a stopped download.
		return (sStatus == null ? -1 : Integer.parseInt(sStatus));
	}
	
	public int getDownloadSize(String sUrl)
	{
		String sSize = getValue(sUrl, "size");
		return (sSize == null ? 0 : Integer.parseInt(sSize));
	}
	
	public String getDownloadFilename(String sUrl)
	{
		return getValue(sUrl, "filename");
	}
	
	public String getDownloadComponent(String sUrl)
	{
		return getValue(sUrl, "component");
	}
	
	public void setDownload(String sUrl, String sFilename, String sComponent, int nStatus, long nSize)
	{
		ContentValues values = new ContentValues();
		values.put("url", sUrl);
		values.put("filename", sFilename);
		values.put("component", sComponent);
		values.put("status", nStatus);
		values.put("size", nSize);
		// replace removes any row with the same url before inserting, so each progress update
		// keeps one row per url.
		m_db.replace("downloads", null, values);
	}
	
	public void removeDownload(String sUrl)
	{
		m_db.delete("downloads", "url = ?", new String[] { sUrl });
	}
}
