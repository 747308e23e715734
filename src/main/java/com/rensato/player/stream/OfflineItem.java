package com.rensato.player.stream;

/**
 * A MediaItem plus the state of one download task. Import tasks take their name from the save path
 * and their size from the downloaded byte count, not from the base item.
 */
public class OfflineItem extends MediaItem {
	private int mState;
	
	/**
	 * The downloaded data size
	 */
	private long mDownloadedSize;

	/**
	 * The selected resolution index
	 */
	private int mDLStreamIndex = -1;

	/**
	 * String - the file save path
	 */
	private String mSavePath;
	
	/**
	 * task type: normal, import
	 */
	private int mTaskType = TASK_TYPE_NORMAL;

	/**
	 * the download resolution
	 */
	private int mDLResolution;
	
	/**
	 * The download order number
	 */
	private int mDLOrderNumber;

	/**
	 * Running states are 10001 to 10004 and error states are 10105 to 10108. A new OfflineItem
	 * starts with state 0, which matches none of these.
	 */
	public final static int DOWNLOAD_STATE_WAITE = 10001;
	public final static int DOWNLOAD_STATE_PAUSE = 10002;
	public final static int DOWNLOAD_STATE_DOWNLOADING = 10003;
	public final static int DOWNLOAD_STATE_FINISH = 10004;
	
	public final static int DOWNLOAD_STATE_ERROR_UNDEFINE = 10105;
	public final static int DOWNLOAD_STATE_ERROR_RANGE = 10106;
	public final static int DOWNLOAD_STATE_ERROR_DL_FILE_READ = 10107;
	public final static int DOWNLOAD_STATE_ERROR_DL_TIMEOUT = 10108;
	
	
	/**
	 * Any task type other than TASK_TYPE_NORMAL is treated as an import by getMovieName and
	 * getFileSize.
	 */
	public final static int TASK_TYPE_NORMAL = 0;
	public final static int TASK_TYPE_IMPORT = 1;
	
	/**
	 * Fix id for import movie
	 */
	public final static long IMPORT_MOVIE_ID = Long.MIN_VALUE;

	public OfflineItem() {
		super();
	}
	
	/**
	 * Copies the base item only. The download fields keep their defaults: state 0, stream index
	 * -1, normal task type, order number 0.
	 */
	public OfflineItem(MediaItem item) {
		super(item);
	}

	/**
	 * Get the download state
	 * 
	 * @see com.rensato.player.stream.OfflineItem#DOWNLOAD_STATE_DOWNLOADING
	 * @see com.rensato.player.stream.OfflineItem#DOWNLOAD_STATE_FINISH
	 * @see com.rensato.player.stream.OfflineItem#DOWNLOAD_STATE_PAUSE
	 * @see com.rensato.player.stream.OfflineItem#DOWNLOAD_STATE_WAITE
	 * @return Download state
	 */
	public int getState() {
		return mState;
	}

	/**
	 * Set the download state
	 * 
	 * @see com.rensato.player.stream.OfflineItem#DOWNLOAD_STATE_DOWNLOADING
	 * @see com.rensato.player.stream.OfflineItem#DOWNLOAD_STATE_FINISH
	 * @see com.rensato.player.stream.OfflineItem#DOWNLOAD_STATE_PAUSE
	 * @see com.rensato.player.stream.OfflineItem#DOWNLOAD_STATE_WAITE
	 * @param state The download state
	 */
	public void setState(int state) {
		this.mState = state;
	}

	
	/**
	 * Get downloaded size, byte as the unit.
	 * 
	 * @return The downloaded size
	 */
	public long getDownloadedSize() {
		return mDownloadedSize;
	}

	/**
	 * Set downloaded size, byte as the unit.
	 * 
	 * @param downloadedSize
	 */
	public void setDownloadedSize(long downloadedSize) {
		this.mDownloadedSize = downloadedSize;
	}

	/**
	 * Get the stream index.
	 * 
	 * @return The resolution index
	 */
	public int getDLStreamIndex() {
		return mDLStreamIndex;
	}
	
	/**
	 * Set the downloading resolution
	 * 
	 * @param index resolution index
	 */
	public void setDLStreamType(int index) {
		// The index is stored even without a sniff result. mStreamType is refreshed only when
		// mSniff is present, and otherwise keeps its previous value.
		this.mDLStreamIndex = index;
		if (mSniff != null)
			this.mStreamType = mSniff.getTypeInfo(index);
	}

	/**
	 * Get save directory path
	 * 
	 * @return save directory path
	 */
	public String getSavePath() {
		return mSavePath;
	}

	/**
	 * Set the save directory path
	 * 
	 * @param sPath file save directory path
	 */
	public void setSavePath(String sPath) {
		this.mSavePath = sPath;
	}
	
	/**
	 * Get the task type.
	 * 
	 * @see #TASK_TYPE_IMPORT
	 * @see #TASK_TYPE_NORMAL
	 * @return task type
	 */
	public int getTaskType() {
		return mTaskType;
	}
	
	/**
	 * Set the task type.
	 * 
	 * @see #TASK_TYPE_IMPORT
	 * @see #TASK_TYPE_NORMAL
	 * @param type task type
	 */
	public void setTaskType(int type) {
		this.mTaskType = type;
	}
	
	/**
	 * Get download resolution
	 * 
	 * @return download resolution
	 */
	public int getDLResolution() {
		return mDLResolution;
	}
	
	/**
	 * Set the download resolution
	 * 
	 * @param resolution download resolution
	 */
	public void setDLResolution(int resolution) {
		this.mDLResolution = resolution;
	}
	
	@Override
	public String getMovieName() {
		String movieName;
		
		if (mTaskType == TASK_TYPE_NORMAL) {
			movieName = super.getMovieName();
		} else {
			// Non-normal tasks use the last path segment as the name, e.g. "/sdcard/dl/a.mp4"
			// gives "a.mp4". A path without '/' is used whole, and a trailing '/' gives "".
			// mSavePath must be non-null here.
			int pathEndPos = mSavePath.lastIndexOf('/');
			if (pathEndPos < 0)
				movieName = mSavePath;
			else
				movieName = mSavePath.substring(pathEndPos + 1, mSavePath.length());
		}
		
		return movieName;
	}
	
	@Override
	public long getFileSize() {
		// Non-normal tasks report the downloaded byte count as the file size.
		if (mTaskType == TASK_TYPE_NORMAL) {
			return super.getFileSize();
		} else {
			return mDownloadedSize;
		}
	}

	/**
	 * Get the download order number, default value is 0.
	 * 
	 * @return Item order number
	 */
	public int getDLOrderNumber() {
		return mDLOrderNumber;
	}
	
	/**
	 * Set the download order number, default value is 0.
	 * 
	 * @param orderNumber Item order number 
	 */
	public void setDLOrderNumber(int orderNumber) {
		this.mDLOrderNumber = orderNumber;
	}
	
}
