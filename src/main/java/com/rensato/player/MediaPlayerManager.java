/*
 * Fronts two media players behind the MediaPlayerBase interface and picks which one runs: a
 * software player drawn on one SurfaceView, or the platform player on another SurfaceView,
 * optionally fed through a transcoder for http and rtmp sources. createMediaPlayer chooses the
 * mode and shows the matching view, then either builds the player at once or starts a thread that
 * waits under a lock for surfaceChanged and posts SURFACE_READY to the internal handler. Player
 * and transcoder events arrive on internal handlers, which fall back to software decoding on
 * hardware failure, chain segments on completion, shift progress by the segment offset and forward
 * the rest to the handler given to setEventHandler. Segmented items go through SegmentList, which
 * maps whole-item times to a segment path and a local time, so position, duration and seek cover
 * the whole item.
 */
package com.rensato.player;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.rensato.player.PlayAndDL.MovieStreamSegment;
import com.rensato.player.PlayAndDL.MovieStreamType;
import com.rensato.player.PlayAndDL.PlayAndDownload;
import com.rensato.player.interfaces.MediaPlayerBase;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.OfflineItem;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Also registers itself as the callback of the active SurfaceHolder, so surface lifetime drives
 * when the wrapped player is created and destroyed.
 */
public class MediaPlayerManager implements MediaPlayerBase, SurfaceHolder.Callback {

    /**
     * Decoder modes
     */
    public final static int DECODER_MODE_AUTO           = 0;
    /**
     * HARDWARE and COMPATIBLE both run the platform player and count as one surface family in
     * isSameMode. COMPATIBLE additionally routes http and rtmp paths through the transcoder.
     */
    public final static int DECODER_MODE_HARDWARE       = 1;
    public final static int DECODER_MODE_SOFTWARE       = 2;
    public final static int DECODER_MODE_COMPATIBLE     = 3;

    /**
     * Internal surface events
     */
    private static final int SURFACE_CREATED_CHANGED    = 4097;
    /**
     * Posted by the surface-wait thread. SURFACE_CREATED_CHANGED and SURFACE_DESTROYED are instead
     * dispatched synchronously from the SurfaceHolder callbacks.
     */
    private static final int SURFACE_READY              = 4098;
    private static final int SURFACE_DESTROYED          = 4099;

    private static final String TAG = "MediaPlayerManager";

    /**
     * Resolved mode of the current player. It is never left at AUTO once createMediaPlayer has
     * run, because auto resolves to SOFTWARE or HARDWARE.
     */
    private int mDecoderMode = DECODER_MODE_AUTO;

    /**
     * Either the DaroonMediaPlayer or the AndroidMediaPlayer singleton, or null between
     * destroyMediaPlayer and the next creation. Nearly every public method is a no-op or returns a
     * default while it is null.
     */
    private MediaPlayerBase mMediaPlayer = null;
    /**
     * Receives every event of the wrapped player, because createMediaPlayer_l installs it as that
     * player's event handler. It is created in the constructor, so it runs on the looper of the
     * thread that first calls getInstance.
     */
    private Handler mInternalEventHandler = null;
    private Handler mOuterEventHandler = null;

    /**
     * Holder of whichever SurfaceView the current mode uses. surfaceDestroyed ignores events from
     * any other holder.
     */
    private SurfaceHolder mCurrentHolder = null;
    private SurfaceView mSurfaceViewDefault = null;
    private SurfaceView mSurfaceViewDaroon = null;

    private MediaItem mCurrentMediaItem = null;

    /**
     * Set by surfaceChanged and cleared by destroyMediaPlayer. It is read by the wait thread only
     * while holding mPrepairLock.
     */
    private boolean mVideoSurfaceReady = false;
    /**
     * Pairs with mPrepairCond so that the wait thread sleeps until SURFACE_CREATED_CHANGED signals
     * a usable surface.
     */
    private ReentrantLock mPrepairLock = new ReentrantLock();
    private Condition mPrepairCond = mPrepairLock.newCondition();
    private Thread mPrepairThread = null;

    /**
     * Makes sure MEDIA_PLAYER_READY goes out only once for each player that createMediaPlayer_l
     * sets up.
     */
    private boolean mPlayerReadySent = false;
    /**
     * -1 means that no mode is remembered, which forces the next createMediaPlayer to wait for a
     * surface. resetDecodeFlags restores -1 when the surface is destroyed.
     */
    private int mLastDecoderMode = -1;
    private PlayerSettings mPlayerSettings = null;
    private String mRecordSetting = null;
    /**
     * Raised only for the duration of changeToSoftwareDecode.
     */
    private boolean mHasError = false;

    /**
     * Captured when the surface is destroyed, so that getTitle and getChapter still answer after
     * the player is gone.
     */
    private int mLastTitle = 0;
    private int mLastChapter = 0;

    private MediaTranscoder mTranscoder = null;
    /**
     * False until the transcoder reports a buffering update with arg1 of 10000. Cleared whenever a
     * new segment or a new player needs a fresh transcoder.
     */
    private boolean mTranscoderReady = false;

    /**
     * Index of the segment now playing, used only while mSegmentList is set.
     */
    private int mMediaCurIndex = 0;
    /**
     * Sum of the durations of all segments before mMediaCurIndex, in milliseconds. Segmented
     * positions are measured from the start of the whole item by adding it.
     */
    private long mMediaPosition = 0L;
    /**
     * Offset inside the current segment that the player's own position does not include.
     * getPosition and MEDIA_PLAYER_PROGRESS_UPDATE add it.
     */
    private Long mMediaSeekTime = 0L;

    /**
     * Null for a plain single-file item, in which case paths, durations and seeks go straight to
     * the player.
     */
    private SegmentList mSegmentList = null;
    private TimeshiftSettings mTimeshiftSettings = null;

    /**
     * Forwards transcoder buffering and error events to the outer handler. Every other message
     * from the transcoder is dropped.
     */
    private Handler mMediaTranscoderEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MEDIA_PLAYER_BUFFERING_UPDATE:
                Message msgNew = new Message();
                msgNew.copyFrom(msg);
                MediaPlayerManager.this.sendEvent(msgNew);

                // Transcoder output is ready, create the player on it
                if (msg.arg1 == 10000 && !mTranscoderReady) {
                    // Guarded by the flag so that only the first ready report triggers a player.
                    // The second createMediaPlayer_l then takes the transcoder's output URL
                    // instead of starting another transcoder.
                    mTranscoderReady = true;
                    createMediaPlayer_l();
                }
                break;
            case MEDIA_PLAYER_ERROR:
                msgNew = new Message();
                msgNew.copyFrom(msg);
                MediaPlayerManager.this.sendEvent(msgNew);
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Holds the singleton instance; it is created on first access.
     */
    static class MediaPlpayManagerHolder {
        private static MediaPlayerManager instance = new MediaPlayerManager();
    }
    
    /**
     * Singleton pattern
     */
    private MediaPlayerManager() {
        // The internal handler must exist before any player or surface callback can post to it.
        initEvents();
    }
    
    /**
     * @return the instance of MediaPlayerManager
     */
    public static synchronized MediaPlayerManager getInstance() {
        // The holder class is initialised by the JVM on this first access, which runs the private
        // constructor exactly once.
        return MediaPlpayManagerHolder.instance;
    }
    
    /**
     * Requires setMediaItem and both setSurfaceView methods to have been called first. Auto mode
     * reads the item's type, and both views have their visibility changed.
     */
    public void createMediaPlayer(int decodeMode) {
        /*
         * 1. Call destroy
         * 2. Choose decode type
         * 3. If DAROON, the surface view use SurfaceView(DAROON)
         * 4. Create a new player
         */
        release();
        // Explicit SOFTWARE, HARDWARE and COMPATIBLE values are kept as given. Any other value
        // falls into the else branch and is treated as auto.
        mDecoderMode = decodeMode;

        // Decode mode
        if (decodeMode == DECODER_MODE_SOFTWARE) {
            Log.d(TAG, "Force use soft-decode mode");
        } else if (decodeMode == DECODER_MODE_HARDWARE) {
            Log.d(TAG, "Force use hardware-decode mode");
        } else if (decodeMode == DECODER_MODE_COMPATIBLE) {
            Log.d(TAG, "Force use compatible-decode mode");
        } else {
            // The switch below therefore always takes the AUTO case. For example, a DVD item
            // resolves to SOFTWARE (2) and a video url resolves to HARDWARE (1).
            mDecoderMode = DECODER_MODE_AUTO;
            switch (mDecoderMode) {
            case DECODER_MODE_AUTO:
                // Auto mode resolves to software only for DVDs. Otherwise it resolves to hardware.
                mDecoderMode = mCurrentMediaItem.getMediaFileType() == MediaItem.TYPE_DVD ? 
                        DECODER_MODE_SOFTWARE : DECODER_MODE_HARDWARE;
                break;
            default:
                break;
            }

            Log.d(TAG, "Use decoding mode " + mDecoderMode);
        }

        // Create player
        if (mDecoderMode == DECODER_MODE_SOFTWARE) {
            // Both players are process-wide singletons, so switching mode swaps instances rather
            // than building new ones.
            mMediaPlayer = DaroonMediaPlayer.getInstance();
        } else {
            mMediaPlayer = AndroidMediaPlayer.getInstance();
        }

        // Set current holder
        mCurrentHolder = (mDecoderMode == DECODER_MODE_SOFTWARE) ? mSurfaceViewDaroon
                .getHolder() : mSurfaceViewDefault.getHolder();
        // Must follow the choice of holder, so that surfaceChanged and surfaceDestroyed report on
        // the view now in use. destroyMediaPlayer removes this callback again.
        mCurrentHolder.addCallback(this);

        // Show current surface view
        if (mDecoderMode == DECODER_MODE_SOFTWARE) {
            mSurfaceViewDefault.setVisibility(View.GONE);
            mSurfaceViewDaroon.setVisibility(View.VISIBLE);
            mCurrentHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
            mCurrentHolder.setFormat(PixelFormat.RGB_565);
        } else {
            mSurfaceViewDefault.setVisibility(View.VISIBLE);
            mSurfaceViewDaroon.setVisibility(View.GONE);
            mCurrentHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mCurrentHolder.setFormat(PixelFormat.OPAQUE);
        }

        // Only a previous mode of the same family means the visible view's surface is already live
        // and no surfaceChanged will come. For example, going from HARDWARE to COMPATIBLE builds
        // at once, while going from HARDWARE to SOFTWARE shows the other view and waits.
        if (isSameMode(mLastDecoderMode, mDecoderMode) && mLastDecoderMode != -1) {
            Log.d(TAG, "It is same mode, create media player!");
            createMediaPlayer_l();
        } else {
            // Create thread to wait surface ready
            mPrepairThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The wait runs off the calling thread because surfaceChanged, which sets the
                    // flag, is delivered on the UI thread.
                    mPrepairLock.lock();
                    try {
                        // Looping guards against waking without the flag being set. If the flag is
                        // already true, the thread proceeds without waiting.
                        while (!mVideoSurfaceReady) {
                            Log.d(TAG, "Waiting video surface ready!");
                            mPrepairCond.await();
                        }
                    } catch (InterruptedException e) {
                        // The player this thread waited for was released
                        return;
                    } finally {
                        mPrepairLock.unlock();
                    }

                    Log.d(TAG, "Video surface is ready, send SURFACE_READY now");

                    // Send message
                    Message msg = new Message();
                    msg.what = SURFACE_READY;
                    // sendMessage hands it to the handler's looper, so createMediaPlayer_l runs
                    // there, on the same thread as the other calls on the player.
                    mInternalEventHandler.sendMessage(msg);
                }
            });

            mPrepairThread.start();
        }
        // Remembered even on the waiting path, so that a later call in the same family skips the
        // wait.
        mLastDecoderMode = mDecoderMode;
    }

    /**
     * @return true if both modes are hardware modes or both are not.
     */
    private boolean isSameMode(int mode1, int mode2) {
        // Example: modes 1 and 3 are both hardware, so the XOR is false and the result is true.
        // Modes 1 and 2 give true XOR false, so the result is false.
        return !(isHardwareMode(mode1) ^ isHardwareMode(mode2));
    }

    private boolean isHardwareMode(int mode) {
        // AUTO (0) and SOFTWARE (2) are not hardware, and neither is the unset value -1.
        return mode == DECODER_MODE_HARDWARE || mode == DECODER_MODE_COMPATIBLE;
    }

    /**
     * Builds and asynchronously prepares the current player on the current holder, for the current
     * segment. It is reached from createMediaPlayer, from SURFACE_READY, from the transcoder
     * handler, from playNextSegment and from seekTo.
     */
    private void createMediaPlayer_l() {
        /*
         * Base on the decode, call different createPlayer
         */
        Log.d(TAG, "call createMediaPlayer_l");

        // For a segmented item, this path is replaced below by the current segment's path.
        String path = mCurrentMediaItem.getPath(); // Default single file

        // For segmented media
        if (mSegmentList != null) {
            // getSegPath may rewrite the seek time: it is zeroed when the stream's getSeekable is
            // 0, and rounded down to whole seconds when it is 2. For example, 29500 becomes 29000.
            // The rewritten value is stored back.
            MutableLong seekTime = new MutableLong(mMediaSeekTime);
            path = mSegmentList.getSegPath(mMediaCurIndex, seekTime);
            mMediaSeekTime = seekTime.getValue();
        }

        // isSupportCompatibleMode is checked on the segment path, so in compatible mode a local
        // offline file still plays directly.
        if (mDecoderMode == DECODER_MODE_COMPATIBLE && isSupportCompatibleMode(path)) {
            // Create transcoder
            if (!mTranscoderReady) {
                // Create new path
                createTranscoder(path);

                // And wait transcoder ready
                return;
            } else {
                // Second pass, after the transcoder's buffering update has marked it ready.
                path = mTranscoder.getOutUrl();
            }
        }

        if (mMediaPlayer != null) {
            // The seek offset has already gone into the segment URL through getSegPath, so it is
            // cleared here. seekTo puts it back afterwards for streams whose getSeekable is 2.
            mMediaSeekTime = 0L;
            mPlayerReadySent = false;

            // reset comes first so the singleton player drops any previous source before it is
            // reconfigured.
            mMediaPlayer.reset();

            // Set options for CreatePlayer
            if (mMediaPlayer instanceof DaroonMediaPlayer && mRecordSetting != null) {
                String[] options = { mRecordSetting };
                ((DaroonMediaPlayer) mMediaPlayer).setOptions(options);
            }

            // Installing the internal handler here is what routes PREPARED, ERROR, COMPLETION and
            // progress events back through this class.
            mMediaPlayer.setEventHandler(mInternalEventHandler);
            mMediaPlayer.setDisplay(mCurrentHolder);
            mMediaPlayer.setTimeshiftSettings(mTimeshiftSettings);
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setPlayerSettings(mPlayerSettings);
            // Preparation is asynchronous, and its outcome arrives as MEDIA_PLAYER_PREPARED or
            // MEDIA_PLAYER_ERROR on the internal handler.
            mMediaPlayer.prepareAsync();
        }
    }

    /**
     * Replaces any existing transcoder and returns the output URL of the new one. The caller waits
     * for the transcoder handler instead of using the URL at once.
     */
    private String createTranscoder(String url) {
        // Release last transcoder
        destoryTranscoder();

        // Create path
        mTranscoder = new MediaTranscoder();
        // Events must be routed before create, so that the ready update reaches
        // mMediaTranscoderEventHandler.
        mTranscoder.setEventHandler(mMediaTranscoderEventHandler);
        mTranscoder.create(url);
        return mTranscoder.getOutUrl();
    }

    private boolean isSupportCompatibleMode(String path) {
        return path.contains("http://") || path.contains("rtmp://");
    }

    private void destoryTranscoder() {
        // Safe to call repeatedly: once cleared, the field makes later calls no-ops.
        if (mTranscoder != null) {
            mTranscoder.release();
            mTranscoder = null;
        }
    }

    /**
     * Resets all segment state for the new item. Call it before createMediaPlayer, which reads the
     * item.
     */
    public void setMediaItem(MediaItem item) {
        mCurrentMediaItem = item;
        mMediaSeekTime = 0L;
        mMediaPosition = 0L;
        mMediaCurIndex = 0;
        // A fresh list each time matters because init accumulates durations into its fields.
        mSegmentList = new SegmentList();
        if (!mSegmentList.init(item)) {
            mSegmentList = null;
        } else {
            // Got position
            MutableLong pos = new MutableLong(item.getPosition());
            // Example: with segment durations 60000, 60000 and 30000 and an item position of
            // 70000, the index is 1 and mMediaPosition becomes 60000.
            mMediaCurIndex = mSegmentList.findSegmentIndex(pos);
            mMediaPosition = 0;
            // Only the whole segments before the chosen index are summed.
            for (int i = 0; i < mMediaCurIndex; ++i) {
                mMediaPosition += mSegmentList.getSegDur(i);
            }
        }
    }

    /**
     * @return decode mode
     */
    public int getDecodeMode() {
        return mDecoderMode;
    }

    /**
     * Stops and releases the player and the transcoder.
     */
    private void destroyMediaPlayer() {
        // Nothing about the player or the surface wait is touched when no player exists, but the
        // transcoder is still destroyed below.
        if (mMediaPlayer != null) {
            Log.d(TAG, "destroyMediaPlayer");

            if (mCurrentHolder != null) {
                // Detaching first keeps the old holder's later surface events from reaching this
                // manager.
                mCurrentHolder.removeCallback(this);
            }

            // Must call these functions
            mMediaPlayer.stop();
            // The player is stopped before release. The released singleton stays referenced by its
            // class but is no longer referenced here.
            mMediaPlayer.release();

            mMediaPlayer = null;
            // The flags are cleared so that the next createMediaPlayer waits for a surface and
            // restarts the transcoder. A thread still waiting for the surface, or its
            // SURFACE_READY, would build the released player again, so both are dropped.
            mVideoSurfaceReady = false;
            if (mPrepairThread != null) {
                mPrepairThread.interrupt();
            }
            mInternalEventHandler.removeMessages(SURFACE_READY);
            mPrepairThread = null;
            mTranscoderReady = false;
        }
        // Runs even with no player, because a transcoder may be pending before any player was
        // prepared.
        destoryTranscoder();
    }

    /**
     * @return true if a next segment exists and playback of it was started.
     */
    private boolean playNextSegment() {
        boolean bRet = false;

        // Returns false for single-file items and on the last segment, so the completion is then
        // forwarded.
        if (mSegmentList != null && mMediaCurIndex + 1 < mSegmentList.getSegCount()) {
            // Example: with durations 60000, 60000 and 30000, finishing index 0 gives a position
            // of 60000 and index 1.
            mMediaPosition += mSegmentList.getSegDur(mMediaCurIndex);
            mMediaCurIndex++;
            mMediaSeekTime = 0L;
            // A new segment needs a new transcoder in compatible mode
            mTranscoderReady = false;
            createMediaPlayer_l();
            bRet = true;
        }

        return bRet;
    }

    private void initEvents() {
        // Every handler case runs on the looper thread, apart from the two surface cases, which
        // surfaceChanged and surfaceDestroyed dispatch directly on the callback's thread.
        mInternalEventHandler = new Handler() {

            /**
             * Notifies that the hardware decoder failed and changes to the software decoder.
             */
            private void changeToSoftwareDecode() {
                Log.d(TAG, "Hardware decoder is failed. Try use software decoder");
                // While this is true, a MEDIA_PLAYER_ERROR from a non-hardware player is not
                // forwarded, so an error raised during the switch stays internal.
                mHasError = true;

                // Notify the outer handler
                Message newMsg = new Message();
                // Sent before the rebuild so that the outer handler learns of the switch before
                // new player events arrive.
                newMsg.what = MEDIA_PLAYER_CHANGE_DECODE_ERROR;
                sendEvent(newMsg);

                // Create player, force use software decode mode
                createMediaPlayer(DECODER_MODE_SOFTWARE);

                mHasError = false;
            }
            
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // This wakes a thread blocked in createMediaPlayer. A surface change with no
                // waiter only leaves the flag set.
                case SURFACE_CREATED_CHANGED:
                    try {
                        // The flag is written under the same lock that the waiter holds while
                        // testing it, so the signal cannot slip in between its test and its await.
                        mPrepairLock.lock();
                        mVideoSurfaceReady = true;
                        mPrepairCond.signal();
                    } finally {
                        mPrepairLock.unlock();
                    }
                    break;

                case SURFACE_READY:
                    // Posted by the wait thread once the surface is usable.
                    createMediaPlayer_l();
                    break;

                case SURFACE_DESTROYED:
                    Log.d(TAG, "Surface destroyed, clean some flags!");

                    // Reset decoder flags
                    resetDecodeFlags();

                    // Record title and chapter
                    mLastTitle = mMediaPlayer.getTitle();
                    // Read before destroyMediaPlayer, because getTitle and getChapter fall back to
                    // these values once the player is null.
                    mLastChapter = mMediaPlayer.getChapter();

                    // Notify the outer handler
                    Message newMsg = new Message();
                    // Sent before the player is destroyed, so receivers of the event can still
                    // query it.
                    newMsg.what = MEDIA_PLAYER_BEFORE_DESTORY;
                    sendEvent(newMsg);

                    // Destroy player
                    destroyMediaPlayer();
                    break;

                case MEDIA_PLAYER_ERROR:
                    // Player error
                    if (isHardwareDecoder()) {
                        // A hardware failure is not forwarded as an error. Playback is retried on
                        // the software player, whose view must first get a surface.
                        changeToSoftwareDecode();
                    } else if (!mHasError){
                        // An error from a non-hardware player is forwarded only while no switch is
                        // under way.
                        Log.d(TAG, "Software decoder is failed:(");
                        Message msgNew = new Message();
                        msgNew.copyFrom(msg);
                        MediaPlayerManager.this.sendEvent(msgNew);
                        mHasError = false;
                    }
                    break;

                case MEDIA_PLAYER_PREPARED:
                    // A PREPARED event is forwarded only when it comes from the hardware player.
                    if (isHardwareDecoder()) {
                        // Example: a live channel that prepares with no video stream is rebuilt
                        // with the software decoder instead of being reported as prepared.
                        if (isMustHasVideo(mCurrentMediaItem) && !hasVideo()) {
                            Log.d(TAG, "The source must has video, hardware decoder error now!");
                            changeToSoftwareDecode();
                        } else {
                            // Forward to the outer handler
                            Message msgNew = new Message();
                            msgNew.copyFrom(msg);
                            MediaPlayerManager.this.sendEvent(msgNew);
                        }
                    }
                    break;

                case MEDIA_PLAYER_COMPLETION:
                    // Player completed, play next if need
                    if (playNextSegment()) {
                        // The completion of an inner segment is swallowed, so the outer handler
                        // sees only one completion, after the last segment.
                        Log.d(TAG, "player complete, play next.");
                    } else {

                        Message msgNew = new Message();
                        msgNew.copyFrom(msg);
                        MediaPlayerManager.this.sendEvent(msgNew);
                    }
                    break;

                // Segmented positions are shifted to whole-item time. For a single file,
                // mMediaPosition and mMediaSeekTime stay 0.
                case MEDIA_PLAYER_PROGRESS_UPDATE: {
                    Message msgNew = new Message();
                    msgNew.copyFrom(msg);
                    
                    // Add the segment offset to the position time
                    msgNew.arg1 += mMediaPosition + mMediaSeekTime;
                    // Example: with mMediaPosition 60000, mMediaSeekTime 5000 and a player arg1 of
                    // 2000, the arg1 sent on is 67000. The compound assignment narrows the long
                    // sum back to int.
                    MediaPlayerManager.this.sendEvent(msgNew);
                    break;
                }
                // The player reports one segment's length. When the list's total is positive, that
                // total replaces it.
                case MEDIA_PLAYER_DURATION_CHANGED: {
                    Message msgNew = new Message();
                    msgNew.copyFrom(msg);

                    // Send the total duration of all segments
                    if (mSegmentList != null && mSegmentList.getDuration() > 0) {
                        // Narrowed to int because arg1 is an int.
                        msgNew.arg1 = (int)mSegmentList.getDuration();
                    }

                    MediaPlayerManager.this.sendEvent(msgNew);
                    
                    // Tests the player's own arg1, not the replaced total, so READY waits for the
                    // player to report a positive duration. mPlayerReadySent is cleared in
                    // createMediaPlayer_l for each new player.
                    if (!mPlayerReadySent && msg.arg1 > 0) {
                        mPlayerReadySent = true;
                        Log.d(TAG, "++++send MEDIA_PLAYER_READY message");

                        msgNew = new Message();
                        msgNew.what = MEDIA_PLAYER_READY;
                        sendEvent(msgNew);
                    } else if (mPlayerReadySent) {
                        Log.d(TAG, "-----MEDIA_PLAYER_READY was sent, ignore it!");
                    } else {
                        Log.d(TAG, "-----Are you kind me? the duration is " + msg.arg1);
                    }
                    break;
                }
                default:
                    Message msgNew = new Message();
                    msgNew.copyFrom(msg);
                    MediaPlayerManager.this.sendEvent(msgNew);
                    break;
                }
            }
        };
    }

    /**
     * @return whether the item must contain a video stream.
     */
    private boolean isMustHasVideo(MediaItem item) {
        // Video urls and live channels must have a video stream. A hardware player without
        // video is then treated as a failure.
        return item.getMediaFileType() == MediaItem.TYPE_VIDEO_URL ||
                item.getTopClassifyId() == MediaItem.CHANNEL_ID_LIVE;
    }

    /**
     * @return whether the current player is the hardware decoder.
     */
    private boolean isHardwareDecoder() {
        // Any player that is not exactly AndroidMediaPlayer, including no player at all, counts as
        // software here.
        boolean isHardwareDecoder = false;
        if (mMediaPlayer != null) {
            // Compares class names exactly, so a subclass of AndroidMediaPlayer would not match.
            isHardwareDecoder = mMediaPlayer.getClass().getName()
                    .equals(AndroidMediaPlayer.class.getName());
        }

        return isHardwareDecoder;
    }

    @Override
    public void setEventHandler(Handler handler) {
        // All forwarded events are posted here. Events are dropped while it is null.
        mOuterEventHandler = handler;
    }

    private void sendEvent(Message msg) {
        // Events are posted, not dispatched, so the outer handler receives them on its own looper.
        if (mOuterEventHandler != null) {
            mOuterEventHandler.sendMessage(msg);
        }
    }

    @Override
    public void play() {
        if (mMediaPlayer != null) {
            mMediaPlayer.play();
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

    @Override
    public void prepare() {
        if (mMediaPlayer != null) {
            mMediaPlayer.prepare();
        }
    }

    @Override
    public void prepareAsync() {
        if (mMediaPlayer != null) {
            mMediaPlayer.prepareAsync();
        }
    }

    @Override
    public void seekTo(long ms) {
        if (mMediaPlayer != null) {
            if (mSegmentList != null) {
                // If seek to the end, we will seek to the last sencond
                long nDur = getDuration() / 1000 * 1000;
                // Example: a total duration of 150750 is truncated to 150000, so a seek to 150500
                // becomes 149000. The clamp is skipped for totals of 2000 ms or less.
                if (nDur > 2000 && ms >= nDur) {
                    ms = nDur - 1000;
                }
                
                // Found segment index and seek time
                MutableLong msSeek = new MutableLong(ms);
                // Example: with durations 60000, 60000 and 30000, a seek to 149000 gives index 2
                // with 29000 left for inside that segment.
                int nMediaIndex = mSegmentList.findSegmentIndex(msSeek);

                // Seek in this segment
                if (nMediaIndex == mMediaCurIndex && mSegmentList.isSeekable() == 1) {
                    // Staying in the current segment with getSeekable 1 needs no new player: it
                    // seeks the player to the local time.
                    mMediaPlayer.seekTo(msSeek.getValue());
                    mMediaSeekTime = 0L;
                } else {
                    // Otherwise the player is rebuilt on the target segment. Both the segment base
                    // and the local offset are recomputed.
                    mMediaCurIndex = nMediaIndex;

                    // Recomputed from zero, so seeking backwards also works. For example, index 2
                    // gives 60000 plus 60000, which is 120000.
                    mMediaPosition = 0L;
                    for (int i = 0; i < mMediaCurIndex; ++i) {
                        mMediaPosition += mSegmentList.getSegDur(i);
                    }

                    // Got the seek time
                    mMediaSeekTime = msSeek.getValue();

                    // When the segment can be seek, reset the mediaItem position
                    if (mSegmentList.isSeekable() == 1) {
                        // For offline and fully seekable lists, the item keeps the whole-item
                        // target. mMediaSeekTime is cleared because getSegPath ignores the seek
                        // time for offline paths.
                        mCurrentMediaItem.setPosition(ms);
                        mMediaSeekTime = 0L;
                    }

                    // A new segment needs a new transcoder in compatible mode
                    mTranscoderReady = false;
                    // With getSeekable 2, the local offset goes into the URL through getSegPath,
                    // and createMediaPlayer_l then clears it.
                    createMediaPlayer_l();
                    // When the segment isn't able to be seek, set up the mMediaSeekTime again,
                    // because the createMediaPlayer will set mMediaSeekTime to 0.
                    if (mSegmentList.isSeekable() == 2) {
                        // Restored so that getPosition and progress updates add the part of the
                        // segment skipped by the URL.
                        mMediaSeekTime = msSeek.getValue();
                    }
                }
            } else {
                // A single-file item seeks directly in whole-item time.
                mMediaPlayer.seekTo(ms);
            }
        }
    }

    @Override
    public void setDataSource(String path) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDataSource(path);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        // Do nothing. The display is reset in surfaceChanged.
    }

    @Override
    public void reset() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
    }

    @Override
    public void release() {
        // Also interrupts any surface wait and clears the pending SURFACE_READY, through
        // destroyMediaPlayer.
        destroyMediaPlayer();
    }

    @Override
    public int getMediaState() {
        int mediaState = -1;
        if (mMediaPlayer != null) {
            mediaState = mMediaPlayer.getMediaState();
        }

        return mediaState;
    }

    @Override
    public long getDuration() {
        long duration = -1;
        if (mMediaPlayer != null) {
            // A segmented total of 0 falls back to the player's own duration.
            if (mSegmentList != null && mSegmentList.getDuration() > 0) {
                duration = mSegmentList.getDuration();
            } else {
                duration = mMediaPlayer.getDuration();
            }
        }

        return duration;
    }

    @Override
    public long getPosition() {
        long position = -1;
        if (mMediaPlayer != null) {
            if (mSegmentList != null) {
                // Example: base 120000, player position 3000 and seek offset 29000 give 152000.
                position = mMediaPosition + mMediaPlayer.getPosition() + mMediaSeekTime;
            } else {
                position = mMediaPlayer.getPosition();
            }
        }

        return position;
    }

    @Override
    public boolean isSeekable() {
        boolean seekable = false;
        if (mMediaPlayer != null) {
            seekable = mMediaPlayer.isSeekable();
        }

        // A segmented item always reports seekable, because seekTo can rebuild the player on
        // another segment.
        if (!seekable && mSegmentList != null) {
            seekable = true;
        }

        return seekable;
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        if (mMediaPlayer != null) {
            playing = mMediaPlayer.isPlaying();
        }

        return playing;
    }

    @Override
    public byte[] getThumbnailMediaInfo(MediaItem item, int i_width, int i_height) {
        byte[] bits = null;
        if (mMediaPlayer != null) {
            bits = mMediaPlayer.getThumbnailMediaInfo(item, i_width, i_height);
        }

        return bits;
    }

    @Override
    public int getAudioTrackCount() {
        int count = -1;
        if (mMediaPlayer != null) {
            count = mMediaPlayer.getAudioTrackCount();
        }

        return count;
    }

    @Override
    public int getAudioTrack() {
        int track = -1;
        if (mMediaPlayer != null) {
            track = mMediaPlayer.getAudioTrack();
        }

        return track;
    }

    @Override
    public void setAudioTrack(int track) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setAudioTrack(track);
        }
    }

    @Override
    public void getAudioDescription(ArrayList<String> description) {
        if (mMediaPlayer != null) {
            mMediaPlayer.getAudioDescription(description);
        }
    }

    @Override
    public int getSubtitleCount() {
        int count = -1;
        if (mMediaPlayer != null) {
            count = mMediaPlayer.getSubtitleCount();
        }

        return count;
    }

    @Override
    public int getSubtitle() {
        int subtitle = -1;
        if (mMediaPlayer != null) {
            subtitle = mMediaPlayer.getSubtitle();
        }

        return subtitle;
    }

    @Override
    public void setSubtitle(int subtitle) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSubtitle(subtitle);
        }
    }

    @Override
    public void getSubtitleDescription(ArrayList<String> description) {
        if (mMediaPlayer != null) {
            mMediaPlayer.getSubtitleDescription(description);
        }
    }

    @Override
    public int setSubtitleFile(String subfile) {
        int ret = -1;
        if (mMediaPlayer != null) {
            ret = mMediaPlayer.setSubtitleFile(subfile);
        }

        return ret;
    }

    @Override
    public int setPlayerSettings(PlayerSettings settings) {
        int ret = 0;

        // Stored, not forwarded: createMediaPlayer_l applies it to each new player, and the call
        // always returns 0.
        mPlayerSettings = settings;

        return ret;
    }

    @Override
    public int selectDVDMenuButton(int x, int y) {
        int ret = -1;
        if (mMediaPlayer != null) {
            ret = mMediaPlayer.selectDVDMenuButton(x, y);
        }

        return ret;
    }

    @Override
    public void setChapter(int chapter) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setChapter(chapter);
        }
    }

    @Override
    public int getChapter() {
        int chapter = -1;
        if (mMediaPlayer != null) {
            chapter = mMediaPlayer.getChapter();
        } else {
            // The value saved when the surface was destroyed. It stays 0 if the surface was never
            // destroyed.
            chapter = mLastChapter;
        }

        return chapter;
    }

    @Override
    public int getChapterCount() {
        int count = -1;
        if (mMediaPlayer != null) {
            count = mMediaPlayer.getChapterCount();
        }

        return count;
    }

    @Override
    public int getChapterCountForTitle(int title) {
        int count = -1;
        if (mMediaPlayer != null) {
            count = mMediaPlayer.getChapterCountForTitle(title);
        }

        return count;
    }

    @Override
    public void setTitle(int title) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setTitle(title);
        }
    }

    @Override
    public int getTitle() {
        int title = -1;
        if (mMediaPlayer != null) {
            title = mMediaPlayer.getTitle();
        } else {
            title = mLastTitle;
        }

        return title;
    }

    @Override
    public int getTitleCount() {
        int count = -1;
        if (mMediaPlayer != null) {
            count = mMediaPlayer.getTitleCount();
        }

        return count;
    }

    @Override
    public void nextChapter() {
        if (mMediaPlayer != null) {
            mMediaPlayer.nextChapter();
        }
    }

    @Override
    public void previousChapter() {
        if (mMediaPlayer != null) {
            mMediaPlayer.previousChapter();
        }
    }

    @Override
    public void navigate(int navIndex) {
        if (mMediaPlayer != null) {
            mMediaPlayer.navigate(navIndex);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Reset display
        Log.d(TAG, "!!!surfaceChanged");

        if (mMediaPlayer != null) {
            // Rebinding the display here keeps a running player drawing on a surface whose size or
            // format changed. This is why setDisplay itself does nothing.
            mMediaPlayer.setDisplay(holder);
        }

        Message msg = new Message();
        msg.what = SURFACE_CREATED_CHANGED;
        // dispatchMessage runs handleMessage on this callback's thread at once, so the flag is set
        // and the waiter signalled before this method returns.
        mInternalEventHandler.dispatchMessage(msg);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "!!!surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Destroy media player
        Message msg = new Message();
        msg.what = SURFACE_DESTROYED;

        // Destruction of a view that is not in use, such as the hidden one after a mode switch, is
        // ignored.
        if (holder == mCurrentHolder) {
            mInternalEventHandler.dispatchMessage(msg);
        }
    }

    @Override
    public boolean hasVideo() {
        // Null-safe form, because MEDIA_PLAYER_PREPARED checks may run with no player.
        return mMediaPlayer != null ? mMediaPlayer.hasVideo() : false;
    }

    @Override
    public void gotoDVDMenu(int menu) {
        if (mMediaPlayer != null) {
            mMediaPlayer.gotoDVDMenu(menu);
        }
    }

    @Override
    public int getAudioChannel() {
        int channel = -1;
        if (mMediaPlayer != null) {
            channel = mMediaPlayer.getAudioChannel();
        }

        return channel;
    }

    @Override
    public void setAudioChannel(int channel) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setAudioChannel(channel);
        }
    }

    @Override
    public void getAudioChannelDescription(ArrayList<String> description) {
        if (mMediaPlayer != null) {
            mMediaPlayer.getAudioChannelDescription(description);
        }
    }

    public SurfaceView getCurrentSurfaceView() {
        // This is an identity check against the platform singleton, so with no player it returns
        // the software view.
        return mMediaPlayer == AndroidMediaPlayer.getInstance() ? mSurfaceViewDefault
                : mSurfaceViewDaroon;
    }

    public SurfaceHolder getCurrentHolder() {
        return mCurrentHolder;
    }

    public void setSurfaceViewDefault(SurfaceView surfaceView) {
        mSurfaceViewDefault = surfaceView;
    }

    public void setSurfaceViewDaroon(SurfaceView surfaceViewDaroon) {
        mSurfaceViewDaroon = surfaceViewDaroon;
    }

    public void resetDecodeFlags() {
        // The next createMediaPlayer will wait for a fresh surface, even in the same mode.
        mLastDecoderMode = -1;
    }

    /**
     * @param sSavePath is the path the live stream is recorded to, or null to disable recording.
     *        Must be called before the player is created.
     */
    public void setLiveRecordSettings(String sSavePath) {
        if (sSavePath == null) {
            mRecordSetting = null;
        } else {
            // The option names a file destination at the save path and a display destination.
            // createMediaPlayer_l passes it only to DaroonMediaPlayer.
            mRecordSetting = ":sout=#duplicate{dst=file{dst=";
            mRecordSetting += sSavePath;
            mRecordSetting += "},dst=display}";
        }

    }

    @Override
    public int getProgramCount() {
        // Program queries default to 0 with no player, unlike most other getters, which default to
        // -1.
        int count = 0;
        if (mMediaPlayer != null) {
            count = mMediaPlayer.getProgramCount();
        }

        return count;
    }

    @Override
    public int getProgram() {
        int program = 0;
        if (mMediaPlayer != null) {
            program = mMediaPlayer.getProgram();
        }

        return program;
    }

    @Override
    public void setProgram(int program) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setProgram(program);
        }
    }

    @Override
    public void getProgramDescription(ArrayList<String> description) {
        if (mMediaPlayer != null) {
            mMediaPlayer.getProgramDescription(description);
        }
    }

    @Override
    public int getDownloadSpeed() {
        int speed = 0;
        // A NullPointerException from either branch, for example when there is no player or the
        // transcoder has no player, leaves the speed at 0.
        try {
            if (mDecoderMode == DECODER_MODE_COMPATIBLE && mTranscoder != null) {
                // In compatible mode the speed comes from the transcoder's own player, because
                // that player does the downloading.
                speed = mTranscoder.getMediaPlayer().getDownloadSpeed();
            } else {
                speed = mMediaPlayer.getDownloadSpeed();
            }
        } catch (NullPointerException e) {
        }

        return speed;
    }

    @Override
    public int getMediaFileType(String path) {
        int mediaType = -1;
        if (mMediaPlayer != null) {
            mediaType = mMediaPlayer.getMediaFileType(path);
        }

        return mediaType;
    }

    @Override
    public void setTimeshiftSettings(TimeshiftSettings settings) {
        mTimeshiftSettings = settings;
    }

    /**
     * Segments of an offline item or a stream.
     */
    private class SegmentList {
        /**
         * Recorded by init and readable through getSegmentType.
         */
        public static final int SEGMENT_TYPE_OFFLINE = 1;
        public static final int SEGMENT_TYPE_STREAM = 2;

        /**
         * Set only for stream items. Offline items use the two parallel lists below, where index i
         * of mOfflinePath matches index i of mOfflineDur.
         */
        private MovieStreamType mStreamType = null;
        private ArrayList<String> mOfflinePath = new ArrayList<String>();
        private ArrayList<Long> mOfflineDur = new ArrayList<Long>();
        /**
         * 1 for offline items. For streams it copies getSeekable, and the code handles 0, 1 and 2
         * differently in getSegPath and seekTo.
         */
        private int mSeekable = 0;
        private long mDuration = 0L;
        private int mSegmentType = 0;

        /**
         * Fills the list from the item and reports whether the item is segmented. Items that are
         * neither offline items nor typed streams return false and leave the list empty.
         */
        private boolean init(MediaItem item) {
            boolean bRet = false;

            if (item instanceof OfflineItem) {
                OfflineItem offItem = (OfflineItem)item;
                String sFilePath = offItem.getSavePath();
                // Fills both lists from the item's save path. Their total duration becomes
                // mDuration.
                PlayAndDownload.getSegmentFiles(sFilePath, mOfflinePath, mOfflineDur);
                for (int i = 0; i < mOfflineDur.size(); ++i) {
                    mDuration += mOfflineDur.get(i);
                }
                // Offline segments are always treated as seekable.
                mSeekable = 1;
                mSegmentType = SEGMENT_TYPE_OFFLINE;
                bRet = true;
            } else if (item.getStreamType() != null) {
                // Stream segments are not copied. Their paths and durations are read from
                // mStreamType on demand.
                mStreamType = item.getStreamType();
                for (int i = 0; i < mStreamType.getSegmentCnt(); ++i) {
                    MovieStreamSegment segment = mStreamType.getSegmentInfo(i);
                    mDuration += segment.getDuration();
                }
                mSeekable = mStreamType.getSeekable();
                mSegmentType = SEGMENT_TYPE_STREAM;
                bRet = true;
            }

            return bRet;
        }

        public long getDuration() {
            return mDuration;
        }

        public int isSeekable() {
            return mSeekable;
        }

        /**
         * Converts a whole-item time to a segment index and writes the time left inside that
         * segment back into the holder.
         */
        public int findSegmentIndex(MutableLong lSeekTime) {
            long lTime = lSeekTime.getValue();
            int idx;
            // Each segment fully covered by the remaining time is consumed. Example: durations
            // 60000, 60000 and 30000 with a time of 125000 give index 2 and a remainder of 5000.
            for (idx = 0; idx < getSegCount(); ++idx) {
                long msItem = getSegDur(idx);
                // Reaching a segment's exact end moves on, so 60000 gives index 1 and a remainder
                // of 0. A zero-length segment stops the walk, which keeps unknown durations from
                // being skipped.
                if (lTime >= msItem && msItem != 0) {
                    lTime -= msItem;
                } else {
                    break;
                }
            }
            // A time past the total returns an index equal to the segment count, together with the
            // leftover time.
            lSeekTime.setValue(lTime);
            return idx;
        }

        /**
         * Returns the segment path or URL and may adjust the seek time in place. It returns an
         * empty string when neither source covers the index.
         */
        public String getSegPath(int nSegIndex, MutableLong nSeekTime) {
            String url = "";
            // Offline paths win when the index is inside the offline list. The offline branch
            // leaves the seek time untouched.
            if (nSegIndex < mOfflinePath.size()) {
                url = mOfflinePath.get(nSegIndex);
            } else if (mStreamType != null) {
                // With getSeekable 0 the segment URL always starts from the segment's beginning.
                if (mStreamType.getSeekable() == 0) {
                    nSeekTime.setValue(0L);
                } else if (mStreamType.getSeekable() == 2) {
                    // Example: 29750 becomes 29000, so the URL and the later position offset agree
                    // on whole seconds.
                    nSeekTime.setValue(nSeekTime.getValue() / 1000 * 1000);
                }
                url = mStreamType.getSegmentURL(nSegIndex, nSeekTime.getValue());
            }

            return url;
        }

        /**
         * Returns 0 when neither source covers the index.
         */
        public long getSegDur(int nSegIndex) {
            long lDur = 0;
            // The same offline-first rule as getSegPath, so the path and the duration always come
            // from the same source.
            if (nSegIndex < mOfflineDur.size()) {
                lDur = mOfflineDur.get(nSegIndex);
            } else if (mStreamType != null) {
                lDur = mStreamType.getSegmentInfo(nSegIndex).getDuration();
            }

            return lDur;
        }

        public int getSegCount() {
            int cnt = 0;

            // An empty offline list falls back to the stream, and to 0 when there is neither.
            if (mOfflinePath.size() > 0) {
                cnt = mOfflinePath.size();
            } else if (mStreamType != null) {
                cnt = mStreamType.getSegmentCnt();
            }

            return cnt;
        }

        public int getSegmentType() {
            return mSegmentType;
        }
    }

    /**
     * Mutable long holder.
     */
    private class MutableLong {
        private long mValue = 0;

        /**
         * Lets findSegmentIndex and getSegPath return an index or URL while also handing back an
         * adjusted time.
         */
        public MutableLong(long v) {
            mValue = v;
        }

        public long getValue() {
            return mValue;
        }

        public void setValue(long v) {
            mValue = v;
        }
    }
}
