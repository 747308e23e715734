/*
 * Describes one playable item, typed by a TYPE_ constant, with its library metadata, resume state
 * and a list of source URLs. For TYPE_VIDEO_URL items, startSniff ranks the source URLs by site
 * and runs a URLSniffing pass on each in turn until one yields stream types. It then rebuilds the
 * URL list with one entry per stream type and its frame size. setStreamType later picks one of
 * those types by index from the same sniffer. For live-channel items, adding URL info instead
 * derives frame size from each entry's definition text.
 */
package com.rensato.player.stream;

import android.util.Log;

import com.rensato.player.PlayAndDL.MovieStreamType;
import com.rensato.player.PlayAndDL.URLSniffing;
import com.rensato.player.interfaces.DownloadImgInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaItem implements DownloadImgInterface{
	/**
	 * Values for mMediaFileType; only TYPE_VIDEO_URL makes startSniff do any work.
	 */
	public final static int TYPE_MEDIA_FILE = 1001;
	public final static int TYPE_DVD = 1002;
	public final static int TYPE_NET_STREAM = 1003;
	public final static int TYPE_VIDEO_URL = 1004;
	
	/**
	 * Values compared with mTopClassifyId; only CHANNEL_ID_LIVE changes behaviour here, turning on
	 * size derivation in addUrlInfo and setUrlInfo.
	 */
	public final static int CHANNEL_ID_MOVIE = 1;
	public final static int CHANNEL_ID_EPISODES = 2;
	public final static int CHANNEL_ID_LIVE = 3;
	public final static int CHANNEL_ID_CARTOON = 4;
	public final static int CHANNEL_ID_VARIETY = 5;
	
	/**
	 * -1 marks an item with no id yet; MediaItemList matches items by this id in replaceItem and
	 * sortWithIdList.
	 */
	private int mId = -1;
	private long mMovieId = -1;
	private long mSeriesId;
	private int mMovieIndex;
	private int mTopClassifyId;
	private String mMovieName;                 //电影的名称
	private String mPath;                 //文件的总路径
	private int mPhaseNumber;                 //电影的期数
	private int mResolution;
	private String mExtension;            //扩展名
	private long mFileSize;
	private long mLastModified;
	private int mOrderNumber;				//用户排序id
	/**
	 * -1 means no title or chapter has been recorded.
	 */
	private int mLastTitle = -1;
	private int mLastChapter = -1;
	private String mGuideId;
	private long mLastGuideUpdate = 0;
	/**
	 * Null until first added or set; startSniff can replace it wholesale with the sniffed stream
	 * entries.
	 */
	private ArrayList<MediaUrlInfo> mUrlInfo;
	private String mMovieIntroduction;
	private String mMovieThumbnail;
	private String mImgFilePath;
	private long mPlayCnt;
	private int mMediaFileType = TYPE_MEDIA_FILE;
	private long mLastPlayDate;
	private long mDuration; //movie duration
	/**
	 * -1 means no stored playback position.
	 */
	private long mPosition = -1;
	/**
	 * Sniffer from the last startSniff run that found stream types; setStreamType reads type info
	 * from it.
	 */
	protected URLSniffing mSniff = null;
	protected MovieStreamType mStreamType = null;
	/**
	 * -1 until setStreamType is called.
	 */
	private int mStreamIndex = -1;
	
	public MediaItem() {
	}
	
	/**
	 * Field-by-field copy; the URL list and the sniffer are shared by reference, so changing the
	 * list through one item changes it for the other too.
	 */
	public MediaItem(MediaItem srcMediaItem) {
		mId = srcMediaItem.mId;
		mMovieId = srcMediaItem.mMovieId;
		mSeriesId = srcMediaItem.mSeriesId;
		mMovieIndex = srcMediaItem.mMovieIndex;
		mTopClassifyId = srcMediaItem.mTopClassifyId;
		mMovieName = srcMediaItem.mMovieName;
		mPath = srcMediaItem.mPath;
		mPhaseNumber = srcMediaItem.mPhaseNumber;
		mResolution = srcMediaItem.mResolution;
		mExtension = srcMediaItem.mExtension;
		mFileSize = srcMediaItem.mFileSize;
		mLastModified = srcMediaItem.mLastModified;
		mOrderNumber = srcMediaItem.mOrderNumber;
		mLastTitle = srcMediaItem.mLastTitle;
		mLastChapter = srcMediaItem.mLastChapter;
		mGuideId = srcMediaItem.mGuideId;
		mLastGuideUpdate = srcMediaItem.mLastGuideUpdate;
		mUrlInfo = srcMediaItem.mUrlInfo;
		mMovieIntroduction = srcMediaItem.mMovieIntroduction;
		mMovieThumbnail = srcMediaItem.mMovieThumbnail; 
		mImgFilePath = srcMediaItem.mImgFilePath;
		mPlayCnt = srcMediaItem.mPlayCnt;
		mMediaFileType = srcMediaItem.mMediaFileType;
		mLastPlayDate = srcMediaItem.mLastPlayDate;
		mDuration = srcMediaItem.mDuration;
		mPosition = srcMediaItem.mPosition;
		mSniff = srcMediaItem.mSniff;
		mStreamType = srcMediaItem.mStreamType;
		mStreamIndex = srcMediaItem.mStreamIndex;
		mStreamUrl = srcMediaItem.mStreamUrl;
	}
	
	public void setId(int id) {
		mId = id;
	}
	
	public int getId() {
		return mId;
	}
	
	public long getMovieId() {
		return mMovieId;
	}

	public void setMovieId(long movieId) {
		mMovieId = movieId;
	}

	public long getSeriesId() {
		return mSeriesId;
	}

	public void setSeriesId(long seriesId) {
		mSeriesId = seriesId;
	}

	public String getMovieName() {
		return mMovieName;
	}

	public void setMovieName(String movieName) {
		mMovieName = movieName;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public String getExtension() {
		return mExtension;
	}

	public void setExtension(String extension) {
		mExtension = extension;
	}

	public String getMovieIntroduction() {
		return mMovieIntroduction;
	}

	public void setMovieIntroduction(String movieIntroduction) {
		mMovieIntroduction = movieIntroduction;
	}
	
	@Override
	public String getImgUrl() {
		return mMovieThumbnail;
	}

	public void setImgUrl(String movieThumbnail) {
		mMovieThumbnail = movieThumbnail;
	}

	public long getPlayCnt() {
		return mPlayCnt;
	}

	public void setPlayCnt(long playCnt) {
		mPlayCnt = playCnt;
	}
	
	public void setLastPlayDate(long lastPlayDate) {
		mLastPlayDate = lastPlayDate;
	}
	public long getLastPlayDate() {
		return mLastPlayDate;
	}

	@Override
	public String getImgFilePath() {
		return mImgFilePath;
	}

	@Override
	public void setImgFilePath(String imgFilePath) {
		mImgFilePath = imgFilePath;
	}

	public void setMediaFileType(int type) {
		mMediaFileType = type;
	}
	public int getMediaFileType() {
		return mMediaFileType;
	}
	
	public void setDuration(long duration) {
		mDuration = duration;
	}
	
	public long getDuration() {
		return mDuration;
	}
	
	public void setPosition(long position) {
		mPosition = position;
	}
	
	public long getPosition() {
		return mPosition;
	}
	
	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	public long getLastModified() {
		return mLastModified;
	}

	public void setLastModified(long lastModified) {
		mLastModified = lastModified;
	}

	public int getOrderNumber() {
		return mOrderNumber;
	}

	public void setOrderNumber(int orderNumber) {
		mOrderNumber = orderNumber;
	}
	
	public int getLastTitle() {
		return mLastTitle;
	}

	public void setLastTitle(int lastTitle) {
		mLastTitle = lastTitle;
	}

	public int getLastChapter() {
		return mLastChapter;
	}

	public void setLastChapter(int lastChapter) {
		mLastChapter = lastChapter;
	}

	public String getGuideId() {
		return mGuideId;
	}

	public void setGuideId(String guideId) {
		mGuideId = guideId;
	}

	public ArrayList<MediaUrlInfo> getUrlInfo() {
		return mUrlInfo;
	}
	
	/**
	 * Reads only the first comma-separated token of the definition, case-insensitively:
	 * "720P,1080P" gives 1280x720. An unrecognised token leaves width and height as they were. The
	 * definition must be non-null.
	 */
	private void setUrlInfoWidthAndHeight(MediaUrlInfo urlInfo) {
		String[] resolutions = urlInfo.getDefinition().split(",");
		if (resolutions[0].equalsIgnoreCase("240P")) {
			urlInfo.setWidth(320);
			urlInfo.setHeight(240);
		}
		else if (resolutions[0].equalsIgnoreCase("360P")) {
			urlInfo.setWidth(640);
			urlInfo.setHeight(360);
		}
		else if (resolutions[0].equalsIgnoreCase("480P")) {
			urlInfo.setWidth(720);
			urlInfo.setHeight(480);
		}
		else if (resolutions[0].equalsIgnoreCase("720P")) {
			urlInfo.setWidth(1280);
			urlInfo.setHeight(720);
		}
		else if (resolutions[0].equalsIgnoreCase("1080P")) {
			urlInfo.setWidth(1920);
			urlInfo.setHeight(1080);
		}
	}

	/**
	 * The top classify id must be set before URL info is added, or live-channel sizes are not
	 * derived.
	 */
	public void addUrlInfo(MediaUrlInfo urlInfo) {
		if (mUrlInfo == null)
			mUrlInfo = new ArrayList<MediaUrlInfo>();
		mUrlInfo.add(urlInfo);
		if (mTopClassifyId == CHANNEL_ID_LIVE)
			setUrlInfoWidthAndHeight(urlInfo);
	}
	/**
	 * Keeps the caller's list object itself, so later changes to it affect this item.
	 */
	public void setUrlInfo(ArrayList<MediaUrlInfo> urlInfo) {
		mUrlInfo = urlInfo;
		if (mTopClassifyId == CHANNEL_ID_LIVE) {
			for (MediaUrlInfo item : urlInfo) {
				setUrlInfoWidthAndHeight(item);
			}
		}
	}

	public long getLastGuideUpdate() {
		return mLastGuideUpdate;
	}

	public void setLastGuideUpdate(long lastGuideUpdate) {
		mLastGuideUpdate = lastGuideUpdate;
	}

	public int getTopClassifyId() {
		return mTopClassifyId;
	}

	public void setTopClassifyId(int topClassifyId) {
		this.mTopClassifyId = topClassifyId;
	}
	
	/**
	 * The index is recorded even with no sniffer; the stream type is refreshed only when a sniffer
	 * exists, and otherwise keeps its previous value.
	 */
	public void setStreamType(int nIndex)
	{
		mStreamIndex = nIndex;
		if (mSniff != null)
			mStreamType = mSniff.getTypeInfo(nIndex);
	}
	
	public int getStreamIndex()
	{
		return mStreamIndex;
	}
	
	public MovieStreamType getStreamType()
	{
		return mStreamType;
	}
	
	/**
	 * Returns the index, in the sniffer's type list, of the stream whose height equals resolution
	 * (the last match if several), or -1 when nothing matches, no URL yields types, or the item is
	 * not a web video URL. Synchronized so two sniff passes on one item cannot rebuild the URL
	 * list at the same time.
	 */
	public synchronized int startSniff(int resolution) {
		int nSelectedIdx = -1;
		String strUrl = null;
		if (mMediaFileType == MediaItem.TYPE_VIDEO_URL) {
			// Ranks the source URLs so that preferred sites are sniffed first.
			if (mUrlInfo != null)
				sortUrlInfos();
			Log.d("Sniffing", "Sniffing Start");
			ArrayList<MediaUrlInfo> urlInfos = mUrlInfo;
			// With no URL list, the item's path is sniffed as the only source; with neither, the
			// loop does nothing and -1 is returned.
			if (urlInfos == null) {
				urlInfos = new ArrayList<MediaUrlInfo>();
				if (mPath != null) {
					MediaUrlInfo mi = new MediaUrlInfo();
					mi.setUrl(mPath);
					urlInfos.add(mi);
				}
			}
			for (int i = 0; i < urlInfos.size(); i++) {
				strUrl = urlInfos.get(i).getUrl();
				// A fresh sniffer is made for each URL; a URL with no stream types is skipped and
				// the next one is tried.
				mSniff = new URLSniffing();
				mSniff.StartSniff(strUrl);
				if (mSniff.getTypeCount() == 0)
					continue;
				// The first URL that yields types replaces the whole list, so the other site URLs
				// are dropped; each new entry has that same URL and differs only by size and
				// segment count.
				mUrlInfo = new ArrayList<MediaUrlInfo>();
				for (int j = 0; j < mSniff.getTypeCount(); j++) {
					MovieStreamType type = mSniff.getTypeInfo(j);
					if (type != null) {
						MediaUrlInfo urlInfo = new MediaUrlInfo();
						Log.d("Sniffing", "fmt:" + type.getFormat()
								+ " qty:" + type.getQuality() + " cnt:"
								+ type.getSegmentCnt() + "seekable:"
								+ type.getSeekable());
						
						// quality codes 2001..2004 map to 360p, 480p, 720p and 1080p
						if (type.getQuality() == MovieStreamType.VIDEO_QUALITY_360P) {
							urlInfo.setWidth(640);
							urlInfo.setHeight(360);
							if (resolution == 360)
								nSelectedIdx = j;
						}
						else if (type.getQuality() == MovieStreamType.VIDEO_QUALITY_480P) {
							urlInfo.setWidth(720);
							urlInfo.setHeight(480);
							if (resolution == 480)
								nSelectedIdx = j;
						}
						else if (type.getQuality() == MovieStreamType.VIDEO_QUALITY_720P) {
							urlInfo.setWidth(1280);
							urlInfo.setHeight(720);
							if (resolution == 720)
								nSelectedIdx = j;
						}
						else if (type.getQuality() == MovieStreamType.VIDEO_QUALITY_1080P) {
							urlInfo.setWidth(1920);
							urlInfo.setHeight(1080);
							if (resolution == 1080)
								nSelectedIdx = j;
						}
						urlInfo.setUrl(strUrl);
						urlInfo.setSegCount(type.getSegmentCnt());
						// Qualities outside the four listed still get an entry, with width and
						// height left at 0.
						mUrlInfo.add(urlInfo);
					}
				}
				// Stops after the first URL that produced types.
				break;
			}
			Log.d("Sniffing", "Sniffing end");
			// After the loop mSniff holds the last sniffer tried: it is cleared if that sniffer
			// found nothing, and otherwise the winning URL becomes the item's path.
			if (mSniff != null && mSniff.getTypeCount() == 0)
				mSniff = null;
			if (mSniff != null && mSniff.getTypeCount() > 0)
				mPath = strUrl;
		}

		return nSelectedIdx;
	}

	public int getResolution() {
		return mResolution;
	}

	public void setResolution(int resolution) {
		mResolution = resolution;
	}
	
	public int getMovieIndex() {
		return mMovieIndex;
	}
	
	public void setMovieIndex(int movieIndex) {
		mMovieIndex = movieIndex;
	}
	

	public int getPhaseNumber() {
		return mPhaseNumber;
	}

	public void setPhaseNumber(int phaseNumber) {
		mPhaseNumber = phaseNumber;
	}
	
	/**
	 * Sorts in place by ascending rank, so the lowest-ranked site is tried first; an entry with a
	 * null URL gets rank 0 and sorts ahead of all the others.
	 */
	private void sortUrlInfos() {
		Comparator<MediaUrlInfo> comparator = new Comparator<MediaUrlInfo>() { //按网站优先级升序
			@Override
			public int compare(MediaUrlInfo lhs, MediaUrlInfo rhs) {
				int lPriority = 0;
				int rPriority = 0;
				if (lhs.getUrl() != null)
					lPriority = getUrlPriority(lhs.getUrl());
				if (rhs.getUrl() != null)
					rPriority = getUrlPriority(rhs.getUrl());
				return lPriority - rPriority;
			}			
		};
		Collections.sort(mUrlInfo, comparator);
	}
	
	/**
	 * Substring checks run in the fixed order below and the first hit wins; for example, a URL on
	 * the site ranked 10 sorts ahead of one ranked 20, and an unmatched URL ranks 50, ahead only
	 * of the site ranked 99.
	 */
	private int getUrlPriority(String url) {
		if (url.indexOf(".yinyuetai.") > -1)
			return 5;
		if (url.indexOf(".iqiyi.") > -1)
			return 30;
		if (url.indexOf(".pptv.") > -1)
			return 20;
		if (url.indexOf(".youku.") > -1)
			return 10;
		if (url.indexOf(".tudou.") > -1)
			return 99;
		return 50; //default
	}

	public String getStreamUrl() {
		return mStreamUrl;
	}

	public void setStreamUrl(String mStreamUrl) {
		this.mStreamUrl = mStreamUrl;
	}

	/**
	 * Copied by the copy constructor like the other fields; no other code in this class reads it.
	 */
	private String mStreamUrl;
}
