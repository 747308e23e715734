/*
 * Fetches guide entries for a set of guide ids and one weekday through StreamDataProvider, either
 * as an AsyncTask or synchronously. The asynchronous path reports begin on the UI thread before
 * the fetch and end afterwards. getGuideList turns any failure into null, and a null or cancelled
 * result produces no end callback.
 */
package com.rensato.player;

import android.os.AsyncTask;
import android.util.Log;

import com.rensato.player.interfaces.InterruptTask;
import com.rensato.player.stream.GuideInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadGuideListTask extends AsyncTask<Integer, Integer, HashMap<String, ArrayList<GuideInfo>>> implements InterruptTask
{
	private static final String TAG = "DownloadGuideListTask";
	
	public interface DownloadGuideListTaskListener
	{
		void onGuideListDownloadBegin(Object param);
		void onGuideListDownloadEnd(HashMap<String, ArrayList<GuideInfo>> guideList, Object param);
	}

	private Object mParam;
	private String[] mGuideIds;
	private int mWeekDay;
	private DownloadGuideListTaskListener mListener;

	public DownloadGuideListTask(String[] guideIds, int weekDay, Object param, DownloadGuideListTaskListener listener)
	{
		mGuideIds = guideIds;
		mWeekDay = weekDay;
		mParam = param;
		mListener  = listener;
	}

	@Override
	protected void onPreExecute()
	{
		mListener.onGuideListDownloadBegin(mParam);
	}

	@Override
	protected HashMap<String, ArrayList<GuideInfo>> doInBackground(Integer... params)
	{
		return getGuideList();
	}

	@Override
	protected void onPostExecute(HashMap<String, ArrayList<GuideInfo>> result)
	{
		if (!isCancelled() && result != null)
		{
			mListener.onGuideListDownloadEnd(result, mParam);
		}
	}


	/**
	 * cancel(true) may interrupt the worker thread, and a cancelled AsyncTask does not run
	 * onPostExecute, so no end callback follows.
	 */
	public void interrupt()
	{
		cancel(true);
	}
	
	private HashMap<String, ArrayList<GuideInfo>> getGuideList()
	{
		HashMap<String, ArrayList<GuideInfo>> result = null;
		try
		{
			result = StreamDataProvider.getGuide(mGuideIds, mWeekDay);
		}
		catch (Exception e)
		{
			Log.d(TAG, "Download guide info list failed! " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Runs the fetch on the calling thread with no begin callback and no cancel check; the end
	 * callback fires only for a non-null result.
	 */
	public void syncDownloadGuideList()
	{
		HashMap<String, ArrayList<GuideInfo>> result = getGuideList();
		if (result != null)
		{
			mListener.onGuideListDownloadEnd(result, mParam);
		}
	}
}
