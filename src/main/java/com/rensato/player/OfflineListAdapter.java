/*
 * Backs the offline-downloads list: each OfflineItem becomes a row with a poster, a title, state
 * text and icon, and a progress bar, and taps become download-manager calls or playback. Live
 * progress arrives through setDownloadSize, which caches speed and sizes under the movie id and
 * redraws. getView uses those cached figures only for rows in the downloading state and uses the
 * item's stored sizes otherwise. A long click must come first for quick actions, because it
 * records the item and position that the chosen action and the delete dialog later act on.
 * Deletions go through DownloadManager, after which the pager content is asked to reload the list,
 * and missing posters are fetched in batches through DataProviderManager.
 */
package com.rensato.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensato.player.common.AsyncDrawableTask;
import com.rensato.player.common.Connectivity;
import com.rensato.player.interfaces.DownloadImgInterface;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;
import com.rensato.player.stream.OfflineItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class OfflineListAdapter extends BaseAdapterWithDownloadImg<OfflineItem> implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, QuickActionWidget.OnQuickActionClickListener {
    /**
     * Ids given to the quick actions built in prepareQuickActionBar and matched in
     * onQuickActionClicked.
     */
    private static final int ACTION_ID_DOWNLOAD = 259;
    private static final int ACTION_ID_PAUSE = 260;
    private static final int ACTION_ID_DELETE = 261;
    private static final int ACTION_ID_PLAY = 262;

    private Context mContext = null;
    private OfflinePagerContent mPagerContent = null;
    private LayoutInflater mInflater = null;
    /**
     * The list object handed to the constructor, shared with the caller; setList may append to it
     * or replace the reference.
     */
    private List<OfflineItem> mList = null;
    private DataProviderManager mDataManager = DataProviderManager.getInstance();
    private DownloadManager mDownLoadManager = DownloadManager.getInstance();
    private QuickActionWidget mQuickActionBar = null;
    /**
     * Set by onItemLongClick and read later by the quick-action handlers and the delete dialog, so
     * it is the item from the most recent long click.
     */
    private OfflineItem mCurOfflineItem = null;
    private int mLongClickedPosition = 0;
    /**
     * Last reported progress per movie id (cast to int), written by setDownloadSize, read by
     * getView for downloading rows, and dropped in deleteItem.
     */
    private HashMap<Integer, DownloadInfo> mDownloadInfo;

    /**
     * Last figures reported for one running download: speed in bytes per second, bytes written so
     * far, and total bytes.
     */
    class DownloadInfo {
        private long mWriteSize = 0;
        private long mTotalSize = 0;
        private long mSpeed = 0;

        public long getmWriteSize() {
            return mWriteSize;
        }

        public void setmWriteSize(long mWriteSize) {
            this.mWriteSize = mWriteSize;
        }

        public long getmTotalSize() {
            return mTotalSize;
        }

        public void setmTotalSize(long mTotalSize) {
            this.mTotalSize = mTotalSize;
        }

        public long getmSpeed() {
            return mSpeed;
        }

        public void setmSpeed(long mSpeed) {
            this.mSpeed = mSpeed;
        }
    }

    /**
     * View holder stored as the row view's tag, so findViewById runs only when a row is first
     * inflated and recycled rows reuse the lookups.
     */
    class Holder {
        ImageView iv_poster;
        TextView tv_title;
        ProgressBar pgb_download;
        TextView tv_download_state;
        TextView tv_download_progress;
        ImageView iv_download_state;

        Holder() {
            iv_poster = null;
            tv_title = null;
            pgb_download = null;
            tv_download_state = null;
            tv_download_progress = null;
            iv_download_state = null;
        }
    }

    public OfflineListAdapter(Context context, OfflinePagerContent pagerContent, LayoutInflater inflater,
            ArrayList<OfflineItem> list) {
        this.mContext = context;
        this.mPagerContent = pagerContent;
        this.mInflater = inflater;
        this.mList = list;
        mDownloadInfo = new HashMap<Integer, DownloadInfo>();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            // Only a new row is inflated; a recycled convertView keeps its holder, and every field
            // is set again below so no value from a previous item lingers.
            convertView = mInflater.inflate(R.layout.offline_page_list_item, null);
            holder = new Holder();
            holder.iv_poster = (ImageView) convertView.findViewById(R.id.iv_poster);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.pgb_download = (ProgressBar) convertView.findViewById(R.id.pgb_download);
            holder.tv_download_state = (TextView) convertView.findViewById(R.id.tv_download_state);
            holder.tv_download_progress = (TextView) convertView.findViewById(R.id.tv_download_progress);
            holder.iv_download_state = (ImageView) convertView.findViewById(R.id.iv_download_state);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        OfflineItem offlineItem = mList.get(position);
        // set Holder Values
        String imgFilePath = offlineItem.getImgFilePath();
        boolean loadPoster = true;
        // skip loading posters while the list is scrolling in MODE_SCROLL_WITH_DEFAULT
        if (mMode == MODE_SCROLL_WITH_DEFAULT && mIsScrolling) {
            loadPoster = false;
        }
        if (loadPoster) {
            AsyncDrawableTask.loadBitmap(imgFilePath, holder.iv_poster, R.drawable.list_item_default_img);
        } else {
            holder.iv_poster.setImageResource(R.drawable.list_item_default_img);
        }
        holder.tv_title.setText(offlineItem.getMovieName());
        long downloadSpeed = 0;
        long downloadWriteSize = 0;
        long downloadTotalSize = 0;
        // Cast to int to match the Integer keys that setDownloadSize stores under.
        int movieId = (int) offlineItem.getMovieId();

        // Without a cached entry all three figures stay 0, so a downloading row shows 0.0B/s and
        // an empty bar until the first progress report.
        if (mDownloadInfo.get(movieId) != null) {
            downloadSpeed = mDownloadInfo.get(movieId).getmSpeed();
            downloadWriteSize = mDownloadInfo.get(movieId).getmWriteSize();
            downloadTotalSize = mDownloadInfo.get(movieId).getmTotalSize();
        }
        int downloadState = offlineItem.getState();
        if (downloadState == OfflineItem.DOWNLOAD_STATE_DOWNLOADING) {
            // Speed 1536 gives formatValue 1.5 and formatUnit "KB", so the text reads "1.5KB/s".
            holder.tv_download_state.setText(String.format("%.1f", formatValue(downloadSpeed)) + formatUnit(downloadSpeed) + "/s");
            holder.iv_download_state.setImageResource(R.drawable.offline_downloading);
        } else if (downloadState == OfflineItem.DOWNLOAD_STATE_FINISH) {
            holder.tv_download_state.setText(mContext.getString(R.string.download_state_finish));
            holder.iv_download_state.setImageResource(R.drawable.offline_download_finish);
        } else if (downloadState == OfflineItem.DOWNLOAD_STATE_PAUSE) {
            holder.tv_download_state.setText(mContext.getString(R.string.download_state_pause));
            holder.iv_download_state.setImageResource(R.drawable.offline_download_pause);
        } else if (downloadState == OfflineItem.DOWNLOAD_STATE_WAITE) {
            holder.tv_download_state.setText(mContext.getString(R.string.download_state_wait));
            holder.iv_download_state.setImageResource(R.drawable.offline_download_wait);
        } else if (downloadState >= OfflineItem.DOWNLOAD_STATE_ERROR_UNDEFINE) {
            // A file read error gets its own write-failed text. All other error states share the
            // generic error text.
            if (downloadState == OfflineItem.DOWNLOAD_STATE_ERROR_DL_FILE_READ) {
                holder.tv_download_state.setText(mContext.getString(R.string.download_state_error_write_failed));
            } else {
                holder.tv_download_state.setText(mContext.getString(R.string.download_state_error));
            }
            holder.iv_download_state.setImageResource(R.drawable.offline_download_error);
        }
        // the progress bar works on a scale of 10000
        if (downloadState == OfflineItem.DOWNLOAD_STATE_DOWNLOADING) {
            // Downloading rows use the live cached sizes: 5 MB written of 20 MB shows
            // "5.0MB/20.0MB" and progress 5/20 * 10000 = 2500.
            double writedValue = formatValue(downloadWriteSize);
            String writedUnit = formatUnit(downloadWriteSize);
            double totalValue = formatValue(downloadTotalSize);
            String totalUnit = formatUnit(downloadTotalSize);
            holder.tv_download_progress.setText(String.format("%.1f", writedValue) + writedUnit + "/"
                    + String.format("%.1f", totalValue) + totalUnit);
            int progressSize = 0;
            // A total of 0 would divide to NaN or infinity, so the bar stays at 0 until a total is
            // known.
            if (downloadTotalSize != 0) {
                progressSize = (int) (downloadWriteSize / (double) downloadTotalSize * 1e4);
            }
            holder.pgb_download.setProgress(progressSize);
        } else {
            // Paused, waiting and failed rows fall back to the sizes stored on the item: 512 of
            // 2048 bytes gives "512.0B/2.0KB" and a bar at 2500.
            if (downloadState == OfflineItem.DOWNLOAD_STATE_PAUSE || downloadState == OfflineItem.DOWNLOAD_STATE_WAITE || downloadState >= OfflineItem.DOWNLOAD_STATE_ERROR_UNDEFINE) {
                double writedValue = offlineItem.getDownloadedSize();
                double totalValue = offlineItem.getFileSize();
                holder.tv_download_progress.setText(String.format("%.1f", formatValue(writedValue)) + formatUnit((long) writedValue)
                        + "/" + String.format("%.1f", formatValue(totalValue)) + formatUnit((long) totalValue));
                int progressSize = 0;
                if (totalValue != 0) {
                    progressSize = (int) (writedValue / totalValue * 1e4);
                }
                holder.pgb_download.setProgress(progressSize);
            } else {
                // Remaining states, in practice finished, show the file size on both sides of the
                // slash and a full bar.
                double writedValue = offlineItem.getFileSize();
                holder.tv_download_progress.setText(String.format("%.1f", formatValue(writedValue)) + formatUnit((long) writedValue)
                        + "/" + String.format("%.1f", formatValue(writedValue)) + formatUnit((long) writedValue));
                holder.pgb_download.setProgress(10000);
            }
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the end of the list are ignored.
        if (position < mList.size()) {
            final OfflineItem offlineItem = mList.get(position);

            int downLoadState = offlineItem.getState();
            // Finished plays, downloading or waiting pauses, paused or failed resumes; any other
            // state does nothing.
            if (downLoadState == OfflineItem.DOWNLOAD_STATE_FINISH) {
                startPlayerActivity(position, false, false);
            } else if (downLoadState == OfflineItem.DOWNLOAD_STATE_DOWNLOADING || downLoadState == OfflineItem.DOWNLOAD_STATE_WAITE) {
                mDownLoadManager.pauseTask(offlineItem);
            } else if (downLoadState == OfflineItem.DOWNLOAD_STATE_PAUSE || downLoadState >= OfflineItem.DOWNLOAD_STATE_ERROR_UNDEFINE) {
                // The preference defaults to true, so the warning is on unless the user turned it
                // off.
                boolean notify3G = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
                        "pref_key_notify_3g", true);
                // Asks for confirmation only when a network is connected but it is not Wi-Fi; with
                // no connection at all the task resumes at once.
                if (notify3G && Connectivity.isConnected(mContext) && !Connectivity.isConnectedWiFi(mContext)) {
                    ConfirmDialog dialog = new ConfirmDialog(mContext, R.drawable.icon, R.string.hint, mContext
                            .getString(R.string.no_wifi_download_tips), R.string.dialog_button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Only the positive button resumes; any other button
                                            // leaves the task as it is.
                                            mDownLoadManager.resumeTask(offlineItem);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                    dialog.show();
                } else {
                    mDownLoadManager.resumeTask(offlineItem);
                }
            }

        }
    }

    /**
     * Keeps the list sorted ascending by movie index and returns true when the item was placed. An
     * item whose index equals one already present is not inserted and the result is false, which
     * is how the current item, added first in getRelativeCanPlayItems, is not added twice.
     * Example: inserting 4 into [3, 5] passes both end checks and the loop places it at position
     * 1, giving [3, 4, 5].
     */
    private boolean insertItemToListByMovieIndex(List<MediaItem> list, MediaItem destItem) {
        if (list.size() <= 0) {
            list.add(destItem);
            return true;
        }
        if (destItem.getMovieIndex() < list.get(0).getMovieIndex()) {
            list.add(0, destItem);
            return true;
        }
        if (destItem.getMovieIndex() > list.get(list.size() - 1).getMovieIndex()) {
            list.add(destItem);
            return true;
        }
        for (int i = 0; i < list.size() - 1; i++) {
            MediaItem curItem = list.get(i);
            MediaItem nextItem = list.get(i + 1);
            if (destItem.getMovieIndex() > curItem.getMovieIndex() && destItem.getMovieIndex() < nextItem.getMovieIndex()) {
                list.add(i + 1, destItem);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the play list for a finished item: every finished item of the same series, sorted by
     * movie index, cut down to the unbroken run of consecutive indices that contains the current
     * item.
     */
    private List<MediaItem> getRelativeCanPlayItems(OfflineItem curItem) {
        int curIndex, curItemRelativeIndex, playListIndex;
        LinkedList<MediaItem> relative = new LinkedList<MediaItem>();
        relative.add(curItem);

        for (OfflineItem item : mList) {
            if (item.getState() == OfflineItem.DOWNLOAD_STATE_FINISH && item.getSeriesId() == curItem.getSeriesId()) {
                insertItemToListByMovieIndex(relative, item);
            }
        }

        // collect the run of consecutive episodes around the current one
        curIndex = relative.indexOf(curItem);
        playListIndex = curIndex;
        curItemRelativeIndex = 1;
        while (true) {
            if (curIndex - curItemRelativeIndex < 0)
                break;
            if (relative.get(curIndex - curItemRelativeIndex).getMovieIndex() != (curItem.getMovieIndex() - curItemRelativeIndex))
                break;
            playListIndex = curIndex - curItemRelativeIndex;
            curItemRelativeIndex++;
        }
        curItemRelativeIndex = 1;
        while (true) {
            if (curIndex + curItemRelativeIndex >= relative.size())
                break;
            if (relative.get(curIndex + curItemRelativeIndex).getMovieIndex() != (curItem.getMovieIndex() + curItemRelativeIndex))
                break;
            curItemRelativeIndex++;
        }
        // The result is a view over the LinkedList; startPlayerActivity copies it into a
        // MediaItemList before use.
        return relative.subList(playListIndex, curIndex + curItemRelativeIndex);
    }

    /**
     * The play list is handed over through DataProviderManager; only its index and the decoder
     * mode travel in the intent, inside a bundle named "playlist".
     */
    private void startPlayerActivity(int pos, boolean replay, boolean forceSoft) {
        OfflineItem offlineItem = mList.get(pos);
        Intent intent = new Intent(mContext, PlayerActivity.class);
        MediaItemList itemList = new MediaItemList();
        List<MediaItem> relative = getRelativeCanPlayItems(offlineItem);
        itemList.addAll(relative);
        mDataManager.setPlayList(itemList);
        // Looked up in the copied list, so the index matches what the player receives from
        // setPlayList.
        int index = itemList.indexOf(offlineItem);

        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putInt("decode_mode", forceSoft ? MediaPlayerManager.DECODER_MODE_SOFTWARE : MediaPlayerManager.DECODER_MODE_AUTO);
        intent.putExtra("playlist", bundle);
        mContext.startActivity(intent);
    }

    /**
     * Chooses the unit with integer division: 1536 / 1024 is 1, but 1536 / 1024 / 1024 is 0, so
     * the result is "KB". Values under 1024, including 0 and negatives, give "B".
     */
    private String formatUnit(long value) {
        String result = "B";
        if (value / 1024 <= 0) {
            result = "B";
        } else if (value / 1024 / 1024 <= 0) {
            result = "KB";
        } else if (value / 1024 / 1024 / 1024 <= 0) {
            result = "MB";
        } else {
            result = "GB";
        }
        return result;
    }

    /**
     * Divides by 1024 for as long as the quotient stays at 1 or above; for example 1536 gives 1.5
     * and 3*1024*1024 gives 3.0.
     */
    private double formatValue(double value) {
        if (value / 1024 >= 1) {
            return formatValue(value / 1024);
        } else {
            return value;
        }
    }

    /**
     * Stores the latest figures under movieId cast to int, where getView reads them for rows in
     * the downloading state, then redraws the whole list.
     */
    public void setDownloadSize(long movieId, long speed, long writedSize, long totalSize) {
        DownloadInfo downloadInfo = mDownloadInfo.get(movieId);
        if (downloadInfo == null) {
            downloadInfo = new DownloadInfo();
            mDownloadInfo.put((int) movieId, downloadInfo);
        }
        downloadInfo.setmSpeed(speed);
        downloadInfo.setmWriteSize(writedSize);
        downloadInfo.setmTotalSize(totalSize);
        // Redraws every visible row, so each progress report refreshes the list.
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Saves the row and item for onQuickActionClicked, which runs after the bar is dismissed
        // and would otherwise not know which row was pressed.
        mLongClickedPosition = position;
        mCurOfflineItem = mList.get(position);
        prepareQuickActionBar();
        mQuickActionBar.show(view);
        // Consumed, so lifting the finger does not also run the row's click.
        return true;
    }

    /**
     * Reuses one bar and rebuilds its actions for the current item's state. Delete is always
     * present, and the state action, if any, is inserted at position 0 so it appears before
     * delete.
     */
    protected void prepareQuickActionBar() {
        if (mQuickActionBar == null) {
            mQuickActionBar = new QuickActionBar(mContext);
        } else {
            mQuickActionBar.clearAllQuickActions();
        }
        int downloadState = mCurOfflineItem.getState();
        mQuickActionBar.addQuickAction(new QuickAction(mContext, R.drawable.offline_download_error, R.string.download_action_delete,
                ACTION_ID_DELETE));
        if (downloadState == OfflineItem.DOWNLOAD_STATE_DOWNLOADING || downloadState == OfflineItem.DOWNLOAD_STATE_WAITE) {
            mQuickActionBar.insertQuickAction(new QuickAction(mContext, R.drawable.offline_download_pause, R.string.download_action_pause,
                    ACTION_ID_PAUSE), 0);
        } else if (downloadState == OfflineItem.DOWNLOAD_STATE_PAUSE) {
            mQuickActionBar.insertQuickAction(new QuickAction(mContext, R.drawable.offline_downloading, R.string.download_action_download,
                    ACTION_ID_DOWNLOAD), 0);
        } else if (downloadState >= OfflineItem.DOWNLOAD_STATE_ERROR_UNDEFINE) {
            mQuickActionBar.insertQuickAction(new QuickAction(mContext, R.drawable.offline_downloading,
                    R.string.download_action_redownload, ACTION_ID_DOWNLOAD), 0);
        } else {
            if (downloadState == OfflineItem.DOWNLOAD_STATE_FINISH) {
                mQuickActionBar.insertQuickAction(new QuickAction(mContext, R.drawable.offline_download_finish, R.string.download_action_play,
                        ACTION_ID_PLAY), 0);
            }
        }
        mQuickActionBar.setOnQuickActionClickListener(this);
    }

    @Override
    public void onQuickActionClicked(QuickActionWidget widget, int id) {
        // Play uses mLongClickedPosition, so it reads the row now at that position in mList; every
        // other action works on mCurOfflineItem.
        DownloadManager dlManager = DownloadManager.getInstance();
        switch (id) {
        case ACTION_ID_DOWNLOAD:
            boolean notify3G = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
                    "pref_key_notify_3g", true);
            // The same mobile-data confirmation as in onItemClick.
            if (notify3G && Connectivity.isConnected(mContext) && !Connectivity.isConnectedWiFi(mContext)) {
                ConfirmDialog dialog = new ConfirmDialog(mContext, R.drawable.icon, R.string.hint, mContext
                        .getString(R.string.no_wifi_download_tips), R.string.dialog_button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // mCurOfflineItem is read when the button is pressed, so it is
                                    // the item from the most recent long click at that moment.
                                    mDownLoadManager.resumeTask(mCurOfflineItem);
                                    break;
                                default:
                                    break;
                                }
                            }
                        });
                dialog.show();
            } else {
                dlManager.resumeTask(mCurOfflineItem);
            }
            break;
        case ACTION_ID_PAUSE:
            dlManager.pauseTask(mCurOfflineItem);
            break;
        case ACTION_ID_DELETE:
            askDelFiles(false);
            break;
        case ACTION_ID_PLAY:
            startPlayerActivity(mLongClickedPosition, false, false);
            break;

        default:
            break;
        }
        // Redraws after every action; the state shown comes from the items as DownloadManager
        // leaves them.
        notifyDataSetChanged();
    }

    /**
     * Shows a confirmation with a checkbox that decides whether downloaded files are removed as
     * well. OK deletes all items or the long-clicked one and then asks the pager content to
     * reload; Cancel does nothing.
     */
    public void askDelFiles(final boolean isDeleteAll) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.ask_delete_files, null);
        final CheckBox cbIsDelete = (CheckBox) view.findViewById(R.id.cb_isDeleteFiles);
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.ask_delete_file_title)
                .setIcon(R.drawable.icon)
                .setView(view)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isDeleteAll) {
                            deleteAll(cbIsDelete.isChecked());
                        } else {
                            deleteItem(mCurOfflineItem, cbIsDelete.isChecked());
                        }
                        mPagerContent.updateData();
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        dialog.show();
    }

    /**
     * Removes the task through DownloadManager, deleting its files only when deleteFile is true,
     * and drops any cached progress for its movie.
     */
    private void deleteItem(OfflineItem item, boolean deleteFile) {
        mDownLoadManager.deleteTask(item, deleteFile);

        long movieId = item.getMovieId();
        if (mDownloadInfo.containsKey((int) movieId)) {
            mDownloadInfo.remove((int) movieId);
        }
        // need to update data list at outer of this class
    }

    /**
     * Matches the given ids against getId, not the movie id. Matches are collected first so
     * deletion happens after the scan of mList ends, and the pager content reloads once at the
     * end.
     */
    public void deleteList(ArrayList<Integer> list, boolean deleteFile) {
        ArrayList<OfflineItem> deleteList = new ArrayList<OfflineItem>();
        for (int id : list) {
            for (OfflineItem item : mList) {
                if (item.getId() == id) {
                    deleteList.add(item);
                }
            }
        }
        for (OfflineItem item : deleteList) {
            deleteItem(item, deleteFile);
        }
        mPagerContent.updateData();
    }

    public void deleteAll(boolean deleteFile) {
        ArrayList<DownloadImgInterface> deleteList = new ArrayList<DownloadImgInterface>();
        // Works on a copy of mList, so the loop does not iterate the list that the deletions and
        // the reload may change.
        deleteList.addAll(mList);
        for (DownloadImgInterface downloadInterfaceItem : deleteList) {
            OfflineItem item = (OfflineItem) downloadInterfaceItem;
            deleteItem(item, deleteFile);
        }
        mPagerContent.updateData();
    }

    @Override
    public void setList(List<OfflineItem> list, boolean isAddContent) {
        if (isAddContent) {
            this.mList.addAll(list);
        } else {
            this.mList = list;
        }
        notifyDataSetChanged();
    }

    @Override
    public void setList(List<OfflineItem> list) {
        this.setList(list, false);
    }

    @Override
    public List<OfflineItem> getList() {
        return this.mList;
    }

    @Override
    public List<OfflineItem> getUnDownloadImgList() {
        return getUnDownloadImgList(0, getCount());
    }

    @Override
    public List<OfflineItem> getUnDownloadImgList(int startIndex, int endIndex) {
        ArrayList<OfflineItem> list = new ArrayList<OfflineItem>();
        // The range is startIndex inclusive to endIndex exclusive, and endIndex must not exceed
        // the list size. Only normal tasks with no image path are returned.
        for (int i = startIndex; i < endIndex; i++) {
            // A null mList yields an empty result however wide the range is.
            if (mList != null) {
                OfflineItem item = mList.get(i);
                if (item.getImgFilePath() == null && item.getTaskType() == OfflineItem.TASK_TYPE_NORMAL) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    @Override
    protected void loadImg() {
        List<OfflineItem> list;
        // MODE_ALL_IMG_ONCE scans the whole list; other modes scan only the window
        // mStartIndex..mEndIndex.
        if (mMode == MODE_ALL_IMG_ONCE) {
            list = getUnDownloadImgList();
        } else {
            list = getUnDownloadImgList(mStartIndex, mEndIndex);
        }
        // An image download starts only when at least one item is missing its poster, and the task
        // is kept in mGetImgTask with this adapter passed as the callback.
        if (list.size() > 0) {
            DownloadImgInterface[] array = list.toArray(new DownloadImgInterface[list.size()]);
            mGetImgTask = DataProviderManager.getInstance().downloadImages(array, this);
        }
    }

}
