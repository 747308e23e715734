package com.rensato.player.PlayAndDL;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PlayAndDownload implements IDownloadInterface, IPlayAndDownloadEventCallback {
	private static final String TAG = "PlayAndDownload";

	// Download file event definition
	public static final int EVENT_DL_DOWNLOADING				= 101;
	public static final int EVENT_DL_COMPLETE					= 102;
	public static final int EVENT_DL_ERROR						= 103;
	public static final int EVENT_DL_CANCEL						= 104;
	public static final int EVENT_DL_RETRY						= 105;
	
	// Event bundle
	public static final String BUNDLE_DL_WRITED					= "DLWrited";
	public static final String BUNDLE_DL_TOTAL					= "DLTotal";
	public static final String BUNDLE_DL_SPEED					= "DLSpeed";
	
	// Variables 
	private MovieStreamType mStreamType							= null;
	protected Handler mEventHandler								= null;
	private int mSniffCount										= 0;
	private int mSniffIndex										= 0;
	/**
	 * Bytes finished in earlier segments; for RTMP streams beginDL recomputes it from the sizes of
	 * the segment files saved on disk.
	 */
	private long mDLWritedSize									= 0;
	private long mDLTotalSize									= 0;
	/**
	 * Summed duration of the RTMP segment files already on disk; it is the seek time for the next
	 * request and the base subtracted when a new partial segment is named.
	 */
	private long mDLRTMPTime									= 0;	// for hulu
	private int mSegmentIndex									= 0;
	private String mSavePath;
	private boolean mIsHulu										= false;
	/**
	 * A value of 1 makes beginDL resume instead of start; reset() does not clear it, so it also
	 * applies to later segments and to later startDownload calls.
	 */
	private int mResumeDL										= 0;
	private String mUserAgent;
	// Retry case
	private static final int RETRY_TIME_MS						= 10000;
	protected int mRetryCount									= 0;
	private static final int MAX_RETRY_COUNT					= 5;
	private static final int RETRY_EVENT						= 0x2221;
	
	// Download instance
	private MovieDownload mDL									= new MovieDownload();
	
	
	/**
	 * Accepts names that contain type anywhere and, when suffix is non-null, also contain suffix
	 * anywhere; neither string is checked as a prefix or an ending. Example: type "a_ws_seg_" with
	 * suffix ".mp4" accepts "a_ws_seg_03_12000_.mp4" and rejects "a.mp4".
	 */
	public static FilenameFilter filter(final String type, final String suffix) throws Exception
	{
	   return new FilenameFilter()
	   {
	       @Override
	       public boolean accept(File dir, String name) 
	       {
	    	   boolean bRet = true;
	    	   
	    	   if (name.indexOf(type) != -1) {
	    		   if (suffix != null)
	    			   bRet = name.indexOf(suffix) != -1;
	    	   }
	    	   else
	    		   bRet = false;
	    	   
	           return bRet;  
	       }
	   };
	}
	
	/**
	 * Registers this object as the downloader's callback, so every transfer event reaches
	 * onPlayAndDLEvent.
	 */
	public PlayAndDownload() {
		// Set callback
		mDL.setEventCallback(this);
	}
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
	
	/**
	 * Clears the per-run counters before each start; the stream, save path, user agent, mResumeDL
	 * and the RTMP flag are kept.
	 */
	private void reset()
	{
		mSniffCount = 0;
		mSniffIndex = 0;
		mDLTotalSize = 0;
		mDLWritedSize = 0;
		mSegmentIndex = 0;
		mRetryCount = 0;
	}
	
	/**
	 * Stops and frees the downloader once; later calls find mDL null and do nothing.
	 */
	@Override
	public void release () {
		if (mDL != null)
		{
			mDL.stopDownload();
			mDL.release();
			mDL = null;
		}
	}
	
	/**
	 * Set download stream
	 * @param streamType : MovieStreamType instance
	 */
	public void setDownloadStream(MovieStreamType streamType)
	{
		mStreamType = streamType;
		// Cleared so that beginDL tests the new stream's URL for RTMP again.
		mIsHulu = false;
	}
	
	@Override
	public void setSavePath(String sSavePath) {
		mSavePath = sSavePath;
	}
	
	@Override
	public void delDownloadFiles()
	{
		// Removes the whole file, its ".ds" partner, and every file in the same folder whose name
		// contains "<base>_ws_seg_" and the suffix. Example: "/sdcard/a.mp4" also removes
		// "/sdcard/a_ws_seg_00_9000_.mp4".
		if (mSavePath != null)
		{
			File file = new File(mSavePath);
			file.delete();
			file = new File(mSavePath + ".ds");
			file.delete();
			// Delete RTMP segment
			int nPath = mSavePath.lastIndexOf('/');
			String sPath = mSavePath.substring(0, nPath);
			File fileBase = new File(sPath);
			
			int nDot = mSavePath.lastIndexOf('.');
			String sFileName = mSavePath.substring(nPath + 1, nDot);
			String sSuffix = mSavePath.substring(nDot);
			
			try {
				File[] lst = fileBase.listFiles(filter(sFileName + "_ws_seg_", sSuffix));
				for (File f: lst)
					f.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * If the whole file exists, only it is counted; otherwise the sizes of all found segments are
	 * summed. The ".ds" file of a download in progress is added to either.
	 */
	public static long getOccupySpace(String sFilePath)
	{
		long nSpace = 0;
		
		if (sFilePath == null)
			return nSpace;
		
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<Long> durList = new ArrayList<Long>();
		getSegmentFiles(sFilePath, fileList, durList);
		
		// mark as ".ds"
		File file = new File(sFilePath + ".ds");
		if (file.exists())
			fileList.add(file.getPath());
			
		for (int idx = 0; idx < fileList.size(); idx++) {
			File f = new File(fileList.get(idx));
			nSpace += f.length();
		}
		
		return nSpace;
	}
	/**
	 * Fills fileList and durList in parallel, adding one entry to each per file found. If the
	 * whole file exists, it alone is returned with duration 0. Otherwise indices 00 to 98 are
	 * probed; a missing index is skipped instead of ending the search, and only the first match
	 * for each index is used.
	 */
	public static void getSegmentFiles(String sFilePath, ArrayList<String> fileList, ArrayList<Long> durList)
	{
		// RTMP segments
		// folder & title pattern: before_ws_seg_n_duration_after (n=index)
		if (sFilePath == null)
			return;
		File file = new File(sFilePath);
		if (file.exists())
		{
			fileList.add(sFilePath);
			durList.add(0L);
			return;
		}
		
		int nPath = sFilePath.lastIndexOf('/');
		String sPath = sFilePath.substring(0, nPath);
		File fileBase = new File(sPath);
		
		int nDot = sFilePath.lastIndexOf('.');
		String sFileName = sFilePath.substring(nPath + 1, nDot);
		String sSuffix = sFilePath.substring(nDot);
		
		for (int i = 0; i < 99; i++)
		{
			String sSegName = "_ws_seg_" + String.format("%02d", i) + "_";
			try {
				File[] lst = fileBase.listFiles(filter(sFileName + sSegName, sSuffix));
				if ((lst != null) && (lst.length > 0))
				{
					String sName = lst[0].getName();
					// Example: "a_ws_seg_02_12000_.mp4" split on "_ws_seg_02_" gives "a" and
					// "12000_.mp4", and splitting the second part on "_." leaves "12000" as the
					// duration. A name that fails to parse is logged and skipped.
					String[] sDur = sName.split(sSegName);
					if (sDur.length == 2)
					{
						durList.add(Long.parseLong(sDur[1].split("_.")[0]));
						fileList.add(lst[0].getPath());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void startDownload() {
		// reset runs before the null check, so a call without a stream still clears the progress
		// counters and sends no event.
		reset();
		if (mStreamType == null)
			return;
		// The total size is the sum of the sniffed segment sizes, and segments without info add
		// nothing. If the sum is 0, the first downloading event's total is adopted instead.
		mSniffCount = mStreamType.getSegmentCnt();
		for (int idx = 0; idx < mSniffCount; idx++)
		{
			MovieStreamSegment seg = mStreamType.getSegmentInfo(idx);
			if (seg != null)
				mDLTotalSize += seg.getFileSize();
		}
		
		beginDL();
	}

	@Override
	public void setUserAgent(String sUserAgent)
	{
		mUserAgent = sUserAgent;
	}
	
	@Override
	public void resumeDownload()
	{
		mResumeDL = 1;
		startDownload();
	}
	
	@Override
	public void stopDownload () {
		// Drops a pending retry, so the delayed EVENT_DL_RETRY message does not restart a stopped
		// download.
		if (mEventHandler != null)
			mEventHandler.removeMessages(EVENT_DL_RETRY);
		
		if (mDL != null)
			mDL.stopDownload();
		
		// Keeps the partial RTMP file as a segment or discards it, depending on how much time it
		// covers.
		checkRTMPSegment(false);
	}

	@Override
	public long getDownloadLength() {
		return mDLTotalSize;
	}
	
	@Override
	public void setEventHandler(Handler handler) {
		mEventHandler = handler;
	}
	
	private void sendEvent(Message msg)
	{
		// Events are dropped while no handler is set.
		if (mEventHandler != null)
			mEventHandler.sendMessage(msg);
	}

	/**
	 * Points the downloader at segment mSegmentIndex and starts or resumes it; nothing happens
	 * once the index reaches mSniffCount. The method always returns -1.
	 */
	private int beginDL() {
		if (mSegmentIndex < mSniffCount)
		{
			// This URL, requested at seek time 0, is used only to test whether the stream is RTMP.
			String sUrl = mStreamType.getSegmentURL(mSegmentIndex, 0);
			// Set RTMP segment time
			if ((sUrl != null) && (sUrl.indexOf("rtmpe://") == 0))
			{
				mIsHulu = true;
			}
			
			if (mIsHulu)
			{
				// For RTMP, the written bytes and the seek time are rebuilt from the files on
				// disk. Example: saved segments of 12000 and 8000 give a seek time of 20000 for
				// the next request.
				mDLRTMPTime = mDLWritedSize = 0;
				ArrayList<String> fileList = new ArrayList<String>();
				ArrayList<Long> durList = new ArrayList<Long>();
				getSegmentFiles(mSavePath, fileList, durList);
				
				for (int idx = 0; idx < durList.size(); idx++) {
					File f = new File(fileList.get(idx));
					mDLWritedSize += f.length();
					mDLRTMPTime += durList.get(idx);
				}
			}
			sUrl = mStreamType.getSegmentURL(mSegmentIndex, mDLRTMPTime);
			if (sUrl == null)
				sUrl = "";
			
			mDL.setUserAgent(mUserAgent);
			mDL.setDownloadUrl(sUrl);
			// With a single segment, genSegmentFileName returns mSavePath unchanged, so the
			// download goes straight to the final path.
			mDL.setSavePath(genSegmentFileName(mSegmentIndex));
			if (mResumeDL == 1)
				mDL.resumeDownload();
			else
				mDL.startDownload();
		}
		return -1;
	}
	
	/**
	 * Concatenates segments in index order into mSavePath and deletes each one after copying it.
	 * An I/O error stops the loop, leaves the remaining segments on disk and returns false.
	 */
	private boolean mergeM3u8Files()
	{
		try (OutputStream out = new FileOutputStream(mSavePath)) {
			// One 4096-byte buffer is reused for every segment, and each segment file is deleted
			// only after its input stream has closed.
			byte[] buffer = new byte[4096];
			for (int i = 0; i < mStreamType.getSegmentCnt(); i++)
			{
				try (InputStream in = new FileInputStream(genSegmentFileName(i))) {
					int length;
			        while ((length = in.read (buffer)) != -1)
			            out.write (buffer, 0, length);
			        out.flush();
				}
		        
				File file = new File(genSegmentFileName(i));
				file.delete();
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * With more than one segment and a dot in the path, this inserts "_ws_seg_<two-digit
	 * index>_<duration>_" before the extension; otherwise it returns mSavePath. Example:
	 * "/sdcard/a.mp4" with index 2 and duration 12000 gives "/sdcard/a_ws_seg_02_12000_.mp4".
	 */
	private String genSegmentFileName(int nSegIndex)
	{
		String sRet = mSavePath;
		int nDot = sRet.lastIndexOf('.');
		if ((mSniffCount > 1) && (nDot > -1))
		{
			String sPath = sRet.substring(0, nDot);
			String sSufix = sRet.substring(nDot);
			sRet = String.format("%s_ws_seg_%02d_%d_%s", sPath, nSegIndex, mStreamType.getSegmentInfo(nSegIndex).getDuration(), sSufix);
		}
		return sRet;
	}
	/**
	 * Acts only on RTMP streams. It turns the in-progress "<save>.ds" file into the next numbered
	 * segment, named after the time it covers, or discards it. On completion the finished file is
	 * first renamed to ".ds", so both cases share the renaming below.
	 */
	private void checkRTMPSegment(boolean bComplete)
	{
		if (mIsHulu && (mDL != null))
		{
			ArrayList<String> fileList = new ArrayList<String>();
			ArrayList<Long> durList = new ArrayList<Long>(); 
			long nFileTime = mDL.getRTMPLastTime();
			int saveIdx = 0;
			final String dsPath = this.mSavePath + ".ds";
			if (bComplete)
			{
				File fOld = new File(this.mSavePath), fNew = new File(dsPath);
				fOld.renameTo(fNew);
			}
			Log.d(TAG, "rtmp download time:" + nFileTime + ", writed time:" + mDLRTMPTime);
			// Hulu未下載10秒以上的檔案刪除
			if (!bComplete && ((nFileTime < 10) || (Math.abs(nFileTime - mDLRTMPTime) < 10000)))
			{
				File f = new File(dsPath);
				f.delete();
			}
			else
			{
				// The reported time went backwards, so all earlier segments are deleted and
				// numbering restarts; the ".ds" file, which starts at time 0, is kept.
				if (!bComplete && (nFileTime < mDLRTMPTime))
				{
					Log.d(TAG, "rtmp download time less Writed time:" + nFileTime + "<" + mDLRTMPTime);
					getSegmentFiles(this.mSavePath, fileList, durList);
					for (String sFile : fileList)
						new File(sFile).delete();
					fileList.clear();
					mDLRTMPTime = 0;
				}
				// saveIdx is the number of segment files found, so the new file gets the next
				// index; an existing whole file counts as one.
				getSegmentFiles(this.mSavePath, fileList, durList);
				if (fileList.size() > 0)
					saveIdx = fileList.size();
				else if (bComplete)
				{
					File fNew = new File(this.mSavePath), fOld = new File(dsPath);
					fOld.renameTo(fNew);
				}
				
				// modify file name to segment name
				if (!bComplete || (saveIdx != 0))
				{
					int nDot = this.mSavePath.lastIndexOf('.');
					if (nDot > -1)
					{
						String sPath = this.mSavePath.substring(0, nDot);
						String sSufix = this.mSavePath.substring(nDot);
						// The segment is named after the part not yet covered. Example: nFileTime
						// 35000 with mDLRTMPTime 20000 after two segments gives
						// "a_ws_seg_02_15000_.mp4"; on completion the sniffed duration is used
						// instead, so 60000 - 20000 = 40000.
						nFileTime -= mDLRTMPTime;
						if (bComplete)
							nFileTime = mStreamType.getSegmentInfo(mSegmentIndex).getDuration() - mDLRTMPTime;
						String s = String.format("%s_ws_seg_%02d_%d_%s", sPath, saveIdx, nFileTime, sSufix);
						File fOld = new File(dsPath), fNew = new File(s);
						fOld.renameTo(fNew);
					}
				}
			}
		}
	}

	@Override
	public void onPlayAndDLEvent(PlayAndDownloadEvent event) {
		Message msg = new Message();
		// what stays 0 for event types not handled below, and that message is still sent.
		msg.what = 0;
		
		switch (event.mEventType)
		{
		case PlayAndDownloadEvent.EVENT_DL_CONNECTING:
			msg.what = PlayAndDownloadEvent.EVENT_DL_CONNECTING;
			break;
		case PlayAndDownloadEvent.EVENT_DL_DOWNLOADING:
			// Adopts the downloader's total only when the sniffed segment sizes summed to 0.
			if (mDLTotalSize == 0)
				mDLTotalSize = event.mByteTotal;
			
			// Example: 5,000,000 bytes from earlier segments plus 1,200,000 in the current segment
			// are reported as 6,200,000.
			long nWritedSize = mDLWritedSize + event.mByteWrited;
			
			msg.what = EVENT_DL_DOWNLOADING;
			
			Bundle bundle = new Bundle();
			bundle.putLong(BUNDLE_DL_SPEED, event.mDLSpeed);
			// m3u8 stream, progress is counted in segments
			if (mStreamType.getFormat() == MovieStreamType.VIDEO_FORMAT_M3U8)
			{
				bundle.putLong(BUNDLE_DL_WRITED, mSegmentIndex);
				bundle.putLong(BUNDLE_DL_TOTAL, mStreamType.getSegmentCnt());
			}
			else
			{
				bundle.putLong(BUNDLE_DL_WRITED, nWritedSize);
				bundle.putLong(BUNDLE_DL_TOTAL, mDLTotalSize);
			}
			msg.setData(bundle);
			
			break;
		case PlayAndDownloadEvent.EVENT_DL_COMPLETE:
			// The finished segment's length is added before checking whether more segments follow.
			mDLWritedSize += mDL.getDownloadLength();
			// A segment that is not the last one sends a progress message in place of completion,
			// then starts the next segment and returns without sending msg.
			if (mSegmentIndex + 1 < mStreamType.getSegmentCnt())
			{
				// 未完成, 傳送當前的進度
				// send downloading event
				Message m = new Message();
				m.what = PlayAndDownloadEvent.EVENT_DL_DOWNLOADING;
				Bundle b = new Bundle();
				b.putLong(BUNDLE_DL_SPEED, 0);
				if (mStreamType.getFormat() == MovieStreamType.VIDEO_FORMAT_M3U8)
				{
					b.putLong(BUNDLE_DL_WRITED, mSegmentIndex + 1);
					b.putLong(BUNDLE_DL_TOTAL, mStreamType.getSegmentCnt());
				}
				else
				{
					b.putLong(BUNDLE_DL_WRITED, mDLWritedSize);
					b.putLong(BUNDLE_DL_TOTAL, mDLTotalSize);
				}
				m.setData(b);
				sendEvent(m);
				
				mSegmentIndex++;
				beginDL();
				return;
			}
			// A single segment is already saved as mSavePath, so only several are merged. A failed
			// merge leaves an incomplete file, so it is reported as a file error.
			if (mStreamType.getFormat() == MovieStreamType.VIDEO_FORMAT_M3U8 && mSniffCount > 1 && !mergeM3u8Files())
			{
				msg.what = EVENT_DL_ERROR;
				msg.arg1 = PlayAndDownloadEvent.ERROR_DL_FILE_READ;
				break;
			}
			
			// For RTMP streams the saved file is converted or restored before EVENT_DL_COMPLETE is
			// sent.
			checkRTMPSegment(true);
			msg.what = EVENT_DL_COMPLETE;
			break;
		case PlayAndDownloadEvent.EVENT_DL_ERROR:
			// Errors other than ERROR_DL_FILE_READ are retried while mRetryCount is below
			// MAX_RETRY_COUNT. The partial RTMP file is saved first so that the retry seeks past
			// it.
			if ((event.mErrorCode != PlayAndDownloadEvent.ERROR_DL_FILE_READ) && (mRetryCount < MAX_RETRY_COUNT))
			{
				checkRTMPSegment(false);
				// Retry after ... msec
				Log.d(TAG, "Download error, retry after " + RETRY_TIME_MS/1000 + " sec.");
				// Removing an earlier pending retry keeps at most one queued; the delayed message
				// reaches the handler as EVENT_DL_RETRY.
				mEventHandler.removeMessages(EVENT_DL_RETRY);
				msg.what = EVENT_DL_RETRY;
				mEventHandler.sendMessageDelayed(msg, RETRY_TIME_MS);
				// Error code 56 is retried without counting toward the limit.
				if (event.mErrorCode != 56)
				{
					Log.d(TAG, "Download error:" + event.mErrorCode + ",retry count:" + mRetryCount);
					mRetryCount++;
				}
				return;
			}
			else {
				// When retries are used up, or for a file-read error, the error code goes to the
				// handler in arg1.
				msg.what = EVENT_DL_ERROR;
				msg.arg1 = event.mErrorCode;
				Log.d(TAG, "Error:" + event.mErrorCode);
			}
			break;
		}
		
		sendEvent(msg);
	}

}
