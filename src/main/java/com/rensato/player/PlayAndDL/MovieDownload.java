/*
 * Drives a native download engine through an int handle created in the constructor and freed by
 * release. startDownload resets the retry count and passes URL, save path and resume flag to the
 * engine. Events enter through onPlayAndDLEvent. If a callback is registered they go to it
 * unchanged. Otherwise they become Handler messages for the event handler, and errors other than
 * file-read errors are silently restarted up to three times.
 */
package com.rensato.player.PlayAndDL;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

public class MovieDownload implements IDownloadInterface, IPlayAndDownloadEventCallback
{
    static {
        // Every native method below needs this library loaded first.
        System.loadLibrary("playanddownload");
    }

    /**
     * Keys for the progress values put in each downloading message's Bundle.
     */
    public static final  String BUNDLE_DL_SPEED     = "DLSpeed";
    public static final  String BUNDLE_DL_WRITED    = "DLWrited";
    public static final  String BUNDLE_DL_TOTAL     = "DLTotal";
    /**
     * These serve both as incoming event types and as Message.what for the handler.
     */
    public static final  int    EVENT_DL_DOWNLOADING = 101;
    public static final  int    EVENT_DL_COMPLETE = 102;
    public static final  int    EVENT_DL_ERROR = 103;
    public static final  int    EVENT_DL_CANCEL = 104;

    private static final String TAG = "MovieDownload";
    /**
     * Limits silent restarts per startDownload call; errors past this count reach the handler.
     */
    private static final int 	MAX_RETRY_COUNT = 3;

    protected String            mUrl;
    /**
     * Native handle; zero once released.
     */
    protected int               mDLInstance = 0;
    protected Handler           mEventHandler = null;
    protected long              mDLTotalSize = 0;
    /**
     * Resume argument for native starts; once resumeDownload sets it to 1, later starts and
     * retries keep passing 1.
     */
    protected int               mResumeDL = 0;

    protected int   mRetryCount = 0;
    private IPlayAndDownloadEventCallback mEventCallback = null;

    public static String getEffectiveURL(String orgURL)
    {
        return nativeGetEffectiveURL(orgURL);
    }

    @Override
    protected void 		finalize() throws Throwable  {
        release();
        super.finalize();
    }

    private void        reset() {
        mRetryCount = 0;
    }

    public MovieDownload() {
        mDLInstance = nativeCreateDownload();
    }

    public void         release() {
        if (mDLInstance != 0) {
            nativeReleaseDownload(mDLInstance);
            mDLInstance = 0;
        }
    }

    public void         setEventCallback(IPlayAndDownloadEventCallback eventCallback) {
        mEventCallback = eventCallback;
    }

    public void         setDownloadUrl(String downloadUrl) {
        mUrl = downloadUrl;
    }

    protected String    mSavePath;
    public void         setSavePath(String savePath) {
        mSavePath = savePath;
    }

    /**
     * Deletes the saved file and its .ds companion and ignores the delete results; does nothing
     * when no save path was set.
     */
    public void         delDownloadFiles() {
        if (mSavePath != null) {
            File saveFile = new File(mSavePath);
            saveFile.delete();
            File dsFile = new File(mSavePath + ".ds");
            dsFile.delete();
        }
    }

    public void			startDownload() {
        reset();
        beginDL();
    }
    
    public void         setUserAgent(String userAgent) {
    	nativeSetUserAgent(mDLInstance, userAgent);
    }

    public void         resumeDownload() {
        mResumeDL = 1;
        startDownload();
    }

    public void			stopDownload() {
        nativeStopDownload(mDLInstance);
    }

    public long			getDownloadLength() {
        return nativeGetDownloadLength(mDLInstance);
    }
    
    public long         getRTMPLastTime() {
    	return nativeGetLastRTMPTime(mDLInstance);
    }

    public void 		setEventHandler(Handler eventHandler) {
        this.mEventHandler = eventHandler;
    }

    @Override
    public void onPlayAndDLEvent(PlayAndDownloadEvent e) {
        if (mEventCallback != null) {
            mEventCallback.onPlayAndDLEvent(e);
        }
        else {
            Message msg = new Message();
            // Connecting events and any unknown types are posted without data; unknown types carry
            // what = 0.
            msg.what = 0;
            switch (e.mEventType) {
                case PlayAndDownloadEvent.EVENT_DL_CONNECTING:
                    msg.what = PlayAndDownloadEvent.EVENT_DL_CONNECTING;
                    break;

                case EVENT_DL_DOWNLOADING: {
                    msg.what = EVENT_DL_DOWNLOADING;
                    // Keeps the latest total size reported by the engine.
                    mDLTotalSize = e.mByteTotal;

                    Bundle dlMsg = new Bundle();
                    dlMsg.putLong(BUNDLE_DL_SPEED, e.mDLSpeed);
                    dlMsg.putLong(BUNDLE_DL_WRITED, e.mByteWrited);
                    dlMsg.putLong(BUNDLE_DL_TOTAL, e.mByteTotal);
                    msg.setData(dlMsg);
                } break;

                case EVENT_DL_COMPLETE:
                    msg.what = EVENT_DL_COMPLETE;
                    break;

                case EVENT_DL_ERROR: {
                    // File read errors are never retried; others are retried silently
                    if (e.mErrorCode != PlayAndDownloadEvent.ERROR_DL_FILE_READ &&
                        mRetryCount < MAX_RETRY_COUNT) {
                        // Restarts on the same handle with the current resume flag; with a limit
                        // of 3, errors one to three are retried and the fourth is posted with its
                        // error code in arg1.
                        nativeStartDownload(mDLInstance, mResumeDL);
                        mRetryCount ++;
                        // Returning here keeps the retried error from reaching the handler.
                        return;
                    }

                    msg.what = EVENT_DL_ERROR;
                    msg.arg1 = e.mErrorCode;

                    Log.d(TAG, "Error:" + e.mErrorCode);
                }
                break;
            }

            sendEvent(msg);
        }
    }

    /**
     * Messages are dropped when no handler is set.
     */
    private void		sendEvent(Message msg) {
        if (mEventHandler != null) {
            mEventHandler.sendMessage(msg);
        }
    }

    /**
     * URL and save path are read at this moment, so later setter calls only affect the next start;
     * startDownload discards the native result.
     */
    private int			beginDL() {
        nativeSetUrl(mDLInstance, mUrl);
        nativeSetSavePath(mDLInstance, mSavePath);

        return nativeStartDownload(mDLInstance, mResumeDL);
    }

    /**
     * Native Methods
     */
    private native int    		nativeCreateDownload();
    private native void    		nativeSetUrl(int pdInstance, String url);
    private native void    		nativeSetSavePath(int pdInstance, String savePath);
    private native int  		nativeStartDownload(int pdInstance, int resume);
    private native void         nativeReleaseDownload(int pdInstance);
    private native long  		nativeGetDownloadLength(int pdInstance);
    private native int          nativeGetLastRTMPTime(int pdInstance);
    private native static String nativeGetEffectiveURL(String orgUrl);
    private native void         nativeSetUserAgent(int pdInstance, String useragent);
    private native void 		nativeStopDownload(int pdInstance);
    private native MovieStreamType[]            nativeGetAllStreamTypes(String url);
}
