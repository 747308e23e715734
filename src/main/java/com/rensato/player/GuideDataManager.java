/*
 * Supplies program guide lists per stream and weekday from a static today-only cache, the local
 * database, or a download task. The cache maps stream ids to guide lists and is filled from the
 * database for today's weekday, either lazily or when a request for today returns database data.
 * Requests that need a download create a DownloadGuideListTask with this object as its listener.
 * This object saves today's results to the database and forwards begin and end events to the
 * caller, passing the param of the most recent request.
 */
package com.rensato.player;

import android.text.format.Time;

import com.rensato.player.DownloadGuideListTask.DownloadGuideListTaskListener;
import com.rensato.player.common.Utils;
import com.rensato.player.interfaces.InterruptTask;
import com.rensato.player.stream.GuideInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class GuideDataManager  implements DownloadGuideListTaskListener {       
	
	//for today only
	
	private static HashMap<String, ArrayList<GuideInfo>> mCatchGuides = null;
	/**
	 * Loads all of today's guides from the database into the static cache and returns it, which
	 * may be null.
	 */
	private static HashMap<String, ArrayList<GuideInfo>> initTodayCatch() {
		Time t = new Time();
		t.setToNow();
		DatabaseProvider dp = DatabaseProvider.getInstance();
		mCatchGuides = dp.getAllGuideInfos(t.weekDay);
		return mCatchGuides;
	}
	
	
	public static GuideInfo getCurrentGuide(String streamId) {
		GuideInfo curGuide = null;
		if (streamId == null) {
			return curGuide;
		}
		if (mCatchGuides == null) {
			mCatchGuides = initTodayCatch();
			if (mCatchGuides == null) {
				return curGuide;
			}
		}
		
		long now = System.currentTimeMillis();
		ArrayList<GuideInfo> items = mCatchGuides.get(streamId);
		if (items != null) {
			int len = items.size();
    		
			// Assumes each stream's list is ordered by start time. The current guide is the one
			// starting exactly now, or else the one before the first future start: with starts
			// 8:00, 9:00 and 10:00 and now 9:30, j=2 is the first future start and index 1 (9:00)
			// is returned.
			for (int j = 0; j < len; j++) {
				GuideInfo gi = items.get(j);    			
				if (now == gi.getStartTime()) {
					curGuide = gi;
					break;
				} else if (now < gi.getStartTime()) {
					// If even the first guide starts later than now, that first guide is returned.
					if (j > 0) {
						curGuide = items.get(j - 1);
					} else {
						curGuide = items.get(j);
					}
					
					break;
				}    		
			}
			
			// No start is later than now, so the last guide of the day counts as current.
			if (curGuide == null && len > 0) {
				curGuide = items.get(len - 1);				
			}
		}
		
		return curGuide;
	}
	
	public static GuideInfo getNextGuide(String streamId, GuideInfo curGuide) {
		GuideInfo nextGuide = null;
		if (streamId == null || curGuide == null) {
			return nextGuide;
		}
		Time t = new Time();
		// The weekday comes from the current guide's own start time, not from today.
		t.set(curGuide.getStartTime());
		int dayOfWeek = t.weekDay;
		DataProviderManager dpmgr = DataProviderManager.getInstance();
		ArrayList<GuideInfo> guides = dpmgr.getGuideInfos(streamId, dayOfWeek, null);
		int len = guides.size();
		GuideInfo gi = null;
		for (int i = 0; i < len; i++) {
			gi = guides.get(i);
			// Matches by start time; the result is null when the current guide is the day's last
			// or is not in the list.
			if (gi.getStartTime() == curGuide.getStartTime()) {
				if (i + 1 < len) {
					nextGuide = guides.get(i + 1);
				}
				break;
			}
		}
		return nextGuide;
	}
	
	/**
	 * Overwritten by each request and read when callbacks run, so callbacks forward the param of
	 * the latest request.
	 */
	private Object mParam = null;
    public InterruptTask getGuideList(String[] streamIds, int dayOfWeek, boolean async, Object param, DownloadGuideListTaskListener l) {
    	mParam = param;
    	DatabaseProvider dp = DatabaseProvider.getInstance();
    	// Old guide rows are deleted before the read, so the read sees only what remains.
    	dp.deleteOldGuideInfos();
    	HashMap<String, ArrayList<GuideInfo>> guides = dp.getAllGuideInfos(dayOfWeek);    	
    	// Database data is answered synchronously with a null task. With no data or no listener, a
    	// download task is created, run inline when async is false or started with execute
    	// otherwise, and returned so the caller can interrupt it.
    	if (guides != null && l != null) {
    		// Only today's guides may become the today-only cache.
    		if (dayOfWeek == Utils.getWeekDay(System.currentTimeMillis())) {
    			mCatchGuides = guides;
    		}
    		l.onGuideListDownloadEnd(guides, mParam);
    		return null;
    	} else {
    		DownloadGuideListTask dgt = new DownloadGuideListTask(streamIds, dayOfWeek, l, this);
    		if (!async) {
    			dgt.syncDownloadGuideList();
    		} else {
    			dgt.execute(0);
    		}    		
    		return dgt;
    	}
    }
    
    public InterruptTask getGuideInfo(String streamId, int dayOfWeek, boolean async, Object param, DownloadGuideListTaskListener l) {
    	mParam = param;
    	Time t = new Time();
		t.setToNow();    	
    	if (mCatchGuides == null) {
			// initTodayCatch fills the cache itself; a download happens when the database has no
			// guides for today or another weekday is requested.
			if (initTodayCatch() == null || dayOfWeek != t.weekDay) {
				String[] ids = new String[]{streamId};
				DownloadGuideListTask dgt = new DownloadGuideListTask(ids, dayOfWeek, l, this);
				if (!async) {
	    			dgt.syncDownloadGuideList();
	    		} else {
	    			dgt.execute(0);
	    		}
				return dgt;
			}
    	} 
    	
    	if (dayOfWeek == t.weekDay) {
			HashMap<String, ArrayList<GuideInfo>> newItem = new HashMap<String, ArrayList<GuideInfo>>();
			// The list may be null when the stream has no entry in today's cache; the listener is
			// called synchronously.
			newItem.put(streamId, mCatchGuides.get(streamId));
			l.onGuideListDownloadEnd(newItem, param);
			return null;
		} else {
			String[] ids = new String[]{streamId};
			DownloadGuideListTask dgt = new DownloadGuideListTask(ids, dayOfWeek, l, this);
			if (!async) {
    			dgt.syncDownloadGuideList();
    		} else {
    			dgt.execute(0);
    		}
			
			return dgt;
		}
    }

    
    @Override
    public void onGuideListDownloadBegin(Object param){
    	if (param != null) {
    		// The task passes the caller's listener in as param; it is cast back and given mParam
    		// instead.
    		DownloadGuideListTaskListener l = (DownloadGuideListTaskListener) param;    	
        	l.onGuideListDownloadBegin(mParam);
    	}    	
    }
    
    @Override
    public void onGuideListDownloadEnd(HashMap<String, ArrayList<GuideInfo>> guides, Object param){
    	ArrayList<GuideInfo> saveItems = new ArrayList<GuideInfo>();
    	// Flattens every stream's list into one list for saving.
    	for (String key : guides.keySet()) {
			ArrayList<GuideInfo> items = guides.get(key);
			saveItems.addAll(items);
		}
    	
    	if (saveItems.size() > 0) {
    		GuideInfo gi = saveItems.get(0);
        	Time t = new Time();
        	t.setToNow();
        	int today = t.weekDay;
        	t.set(gi.getStartTime());
        	int guideWeekDay = t.weekDay;
        	// The first item's start weekday decides for the whole batch, so only a batch that
        	// starts today is stored.
        	if (today == guideWeekDay) {  //only save current day 
        		DatabaseProvider dp = DatabaseProvider.getInstance();
    			dp.saveGuideInfos(saveItems);
        	}   		
    	}
    	if (param != null) {
    		DownloadGuideListTaskListener l = (DownloadGuideListTaskListener) param;    	
        	l.onGuideListDownloadEnd(guides, mParam);
    	}    	
    }
 
}
