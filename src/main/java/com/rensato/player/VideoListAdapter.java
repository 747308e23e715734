/*
 * Backs the local media list: it loads the full item list from DataProviderManager, filters it
 * into mCurList by category, and drives the action bar, quick actions, deletion, sorting and
 * playback. refresh wraps an asynchronous load in onChangedBegin and onChangedEnd; the results are
 * posted to the UI thread, where mList is replaced and setCategory rebuilds mCurList. getCount and
 * getItem read only mCurList, so every position from the list view refers to the filtered view.
 * Sorting reorders mList and then applies the filter again.
 */
package com.rensato.player;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensato.player.common.Utils;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.stream.Constants;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;

import java.io.File;
import java.util.ArrayList;

public class VideoListAdapter extends ArrayAdapter<MediaItem> implements QuickActionWidget.OnQuickActionClickListener,
		DialogInterface.OnClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final int ACTION_ID_REPLAY = 0x100; // Start play from
														// beginning.
	private static final int ACTION_ID_DELETE = 0x101;
	private static final int ACTION_ID_ATTRIBUTE = 0x102;
	private static final int ACTION_ID_SOFT_DECODING = 0x104;

	/**
	 * Category values index CATEGORY_ICON_IDS, and the home button cycles them in the order 0, 1,
	 * 2, 0.
	 */
	public static final int CATEGORY_ALL = 0;
	public static final int CATEGORY_VIDEO = 1;
	public static final int CATEGORY_MUSIC = 2;

	public static final String[] mFilter = new String[] { 
		"3gp", "3gpp", "amv", "ape", "asf",
		"avi", "flac", "flv", "hlv", "mkv",
		"mov", "mp3",  "mp4", "mpeg", "mpg",
		"rm",  "rmvb", "tta", "wav", "wma",
		"wmv", "ts",   "m2ts", "flv", "vob" 
		};

	/**
	 * Order must match the CATEGORY_ constants, since the category value is used as the index.
	 */
	private static final int[] CATEGORY_ICON_IDS = {
		R.drawable.ic_title_video_music,
		R.drawable.ic_title_video,
		R.drawable.ic_title_music
	};

	private int mCategory = CATEGORY_ALL;
	/**
	 * Full list from the last load; it stays null until the first load completes, and every
	 * filtered view is rebuilt from it.
	 */
	private MediaItemList mList;
	private MediaItemList mCurList = new MediaItemList();

	/**
	 * Position of the last long press, read later by the quick action handler and the delete
	 * confirmation.
	 */
	private int mLongClickItemPosition = 0;
	/**
	 * True between onChangedBegin and onChangedEnd; long presses are ignored while it is set.
	 */
	private boolean mIsLoading;

	private QuickActionWidget mQuickActionBar = null;

	private Context mContext;

	private TextView mTextViewStates;
	private ProgressBar mActionBarProgress;
	private ImageButton mBtnRefresh;
	private ImageButton mBtnHome;

	public VideoListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		mContext = context;
		// The context must be an Activity whose layout holds these action bar views; the search
		// button is reused to open SambaActivity.
		Activity activity = (Activity) mContext;

		mTextViewStates = (TextView) activity.findViewById(R.id.listview_empty);

		mActionBarProgress = (ProgressBar) activity.findViewById(R.id.ActionBar_Progress);
		mBtnRefresh = (ImageButton) activity.findViewById(R.id.ActionBar_Reload);
		mBtnRefresh.setOnClickListener(this);

		mBtnHome = (ImageButton) activity.findViewById(R.id.ActionBar_Home);
		mBtnHome.setImageResource(R.drawable.ic_title_video_music);
		mBtnHome.setOnClickListener(this);

		ImageButton btnSearch = (ImageButton) activity.findViewById(R.id.ActionBar_Search);
		btnSearch.setImageResource(R.drawable.ib_add_following);
		btnSearch.setOnClickListener(this);

		// Starts the first load with isRefresh false; until its callback runs, mCurList is empty
		// and the loading text shows.
		refresh(false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.list_item_videolist_thumbs, parent, false);
		}

		MediaItem item = getItem(position);
		TextView tvTitle = (TextView) view.findViewById(R.id.media_file_name);
		tvTitle.setText(item.getMovieName());

		TextView tvDuration = (TextView) view.findViewById(R.id.media_file_duration);
		tvDuration.setText(Utils.getTimeString(mContext, item.getDuration()));

		TextView tvSubtitle = (TextView) view.findViewById(R.id.media_file_has_subtitle);
		tvSubtitle.setText(mContext.getString(R.string.no_subtitle));

		TextView tvResume = (TextView) view.findViewById(R.id.media_file_resume);
		String playStates = "";
		long pos = item.getPosition();
		// A stored position of 0 or less means playback never started.
		if( pos <= 0 ) {
			playStates = mContext.getString(R.string.play_from_beginning);
		}else{
			playStates = mContext.getString(R.string.resume_at) + Utils.getTimeString(mContext, pos);
		}
		tvResume.setText(playStates);

		TextView tvExtensionSize = (TextView) view.findViewById(R.id.media_file_extension_size);
		// For example "mkv | " followed by the size text from Utils.getFileSizeString.
		String strText = String.format("%s | %s", item.getExtension(), Utils.getFileSizeString(item.getFileSize()));
		tvExtensionSize.setText(strText);

		ImageView ivThumbnail = (ImageView) view.findViewById(R.id.video_thumbnail);
		String thumbnail = item.getImgFilePath();
		// Thumbnail choice: the stored image file if any, else the DVD icon for DVD items, else a
		// music or movie icon by extension.
		if (thumbnail != null) {
			Bitmap bm = Utils.getFitBmp(thumbnail);
			ivThumbnail.setImageBitmap(bm);
		} else {
			if (item.getMediaFileType() == MediaItem.TYPE_DVD) {
				ivThumbnail.setImageResource(R.drawable.ic_dvd);
			} else {
				String path = item.getPath();
				boolean hasVideo = isVideoFile(path);
				if (!hasVideo) {
					ivThumbnail.setImageResource(R.drawable.ic_music);
				} else {
					ivThumbnail.setImageResource(R.drawable.ic_movie);
				}
			}
		}

		return view;
	}

	public void refresh(boolean isRefresh) {
		onChangedBegin();

		DataProviderManager manager = DataProviderManager.getInstance();
		// Both callbacks post to the UI thread before touching the lists or views; on an exception
		// the previous mList stays and only the loading state ends.
		manager.refreshLocalFileList(new RequestListener() {
			@Override
			public void onGetDataComplete(final Object response, final Object state) {
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mList = (MediaItemList) response;
						// Reapplies the current category so the filtered view matches the new full
						// list.
						setCategory(mCategory);

						onChangedEnd();
					}
				});
			}

			@Override
			public boolean onException(Exception e, Object state) {
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onChangedEnd();
					}
				});

				return false;
			}

			@Override
			public void onDataChanged(int offset) {
			}
		}, isRefresh, null);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false during a load leaves the press unconsumed and shows no actions, because
		// positions may change when the list is rebuilt.
		if (mIsLoading) {
			return false;
		}

		mLongClickItemPosition = position;
		prepareQuickActionBar();
		mQuickActionBar.show(view);

		// The shown quick action bar consumes the press, so no item click follows it.
		return true;
	}

	/**
	 * The bar is built only once, and needsSoftAction is true only on that first build, so the
	 * soft decoding action is inserted once at index 1: replay, soft decoding, remove, attribute.
	 */
	protected void prepareQuickActionBar() {
		boolean needsSoftAction = false;
		if (mQuickActionBar == null) {
			needsSoftAction = true;

			mQuickActionBar = new QuickActionBar(mContext);

			// Add actions for acton bar.
			mQuickActionBar.addQuickAction(new QuickAction(mContext, R.drawable.quick_replay,
					R.string.quick_action_replay, ACTION_ID_REPLAY));
			mQuickActionBar.addQuickAction(new QuickAction(mContext, R.drawable.quick_delete,
					R.string.quick_action_remove, ACTION_ID_DELETE));
			mQuickActionBar.addQuickAction(new QuickAction(mContext, R.drawable.quick_attribute,
					R.string.quick_action_attribute, ACTION_ID_ATTRIBUTE));
			mQuickActionBar.setOnQuickActionClickListener(this);
		}

		if (needsSoftAction) {
			mQuickActionBar.insertQuickAction(
					new QuickAction(mContext, R.drawable.quick_soft, R.string.quick_action_play_software,
							ACTION_ID_SOFT_DECODING),
					1);
		}
	}

	@Override
	public void onQuickActionClicked(QuickActionWidget widget, int id) {
		switch (id) {
		case ACTION_ID_REPLAY: {
			startPlayerActivity(mLongClickItemPosition, true, false);
		}
			break;
		case ACTION_ID_DELETE:{
				ConfirmDialog dlg = new ConfirmDialog(mContext, 0, R.string.app_name,
						getContext().getString(R.string.msg_delete_file), R.string.dialog_button_ok, this);
				dlg.show();
			}
			break;

		case ACTION_ID_ATTRIBUTE:{
				MediaItem item = getItem(mLongClickItemPosition);

				MediaFilePropertiesDialog dlg = new MediaFilePropertiesDialog(mContext, item);
				dlg.show();
			}
			break;

		case ACTION_ID_SOFT_DECODING:
			startPlayerActivity(mLongClickItemPosition, false, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Anything counts as video unless its extension matches an entry in
	 * Constants.mAudioFileFilter, ignoring case; a path with no extension counts as video.
	 */
	private boolean isVideoFile(String path) {
		boolean isVideo = true;

		String extension = Utils.getExtension(path);
		if (extension != null) {
			for (String s : Constants.mAudioFileFilter) {
				if (s.equalsIgnoreCase(extension)) {
					isVideo = false;
					break;
				}
			}
		}

		return isVideo;
	}

	/**
	 * Ignored until mList is loaded, and then even mCategory keeps its old value; category must be
	 * 0 to 2 because it indexes CATEGORY_ICON_IDS. CATEGORY_MUSIC keeps items that isVideoFile
	 * rejects.
	 */
	public void setCategory(int category) {
		if (mList != null) {
			mCategory = category;

			mCurList.clear();

			for (int i = 0; i < mList.size(); ++i) {
				MediaItem mi = mList.get(i);

				// Find which list will display
				if (mCategory == CATEGORY_ALL) {
					mCurList.add(mi);
				} else if (mCategory == CATEGORY_MUSIC && !isVideoFile(mi.getPath())) {
					mCurList.add(mi);
				} else if (mCategory == CATEGORY_VIDEO && isVideoFile(mi.getPath())) {
					mCurList.add(mi);
				}

			}

			// Set home button icon
			mBtnHome.setImageResource(CATEGORY_ICON_IDS[category]);

			notifyDataSetChanged();
		}
	}

	public int getCategory() {
		return mCategory;
	}

	// If replay is true, the item is played from the beginning.
	// If forceSoft is true, the item is played with software decoding.
	private void startPlayerActivity(int pos, boolean replay, boolean forceSoft) {
		Intent intent = new Intent(mContext, PlayerActivity.class);
		if (replay) {
			// Replay clears the stored position, chapter and title before launch so the player
			// starts from the beginning.
			MediaItem item = getItem(pos);
			item.setPosition(0);
			item.setLastChapter(-1);
			item.setLastTitle(-1);
		}

		DataProviderManager manager = DataProviderManager.getInstance();
		// The player gets the filtered list, and "index" is a position in that same list;
		// decode_mode is 2 when software decoding is forced, otherwise 0.
		manager.setPlayList(mCurList);
		Bundle bundle = new Bundle();
		bundle.putInt("index", pos);
		bundle.putInt("decode_mode", (forceSoft ? 2 : 0));

		intent.putExtra("playlist", bundle);
		mContext.startActivity(intent);
	}

	// For "DialogInterface.OnClickListener"
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Remove file
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Deletes the item picked by the last long press, including its file on disk.
			MediaItem item = getItem(mLongClickItemPosition);
			deleteItem(item, true);
		}
	}

	/**
	 * The item leaves the provider and both lists before the disk is touched. Only with deleteFile
	 * and only DVD and media file items are deleted from disk: a file is deleted, a directory goes
	 * through Utils.deleteDirectory.
	 */
	private void deleteItem(MediaItem item, boolean deleteFile) {
		// Remove from data provider
		DataProviderManager manager = DataProviderManager.getInstance();
		manager.removeLocalItem(item);
		mCurList.remove(item);
		mList.remove(item);
		notifyDataSetChanged();

		// Delete from file system
		if (deleteFile && (item.getMediaFileType() == MediaItem.TYPE_DVD
				|| item.getMediaFileType() == MediaItem.TYPE_MEDIA_FILE)) {
			String path = item.getPath();

			File file = new File(path);
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				Utils.deleteDirectory(file, true);
			}
		}

		// Updates the empty-list text, since the deletion may have emptied the filtered view.
		refreshControlStatus();
	}

	/**
	 * Hides the status text when the filtered list has items and shows the no-media text
	 * otherwise.
	 */
	public void refreshControlStatus() {
		if (mTextViewStates != null) {
			if (mCurList.size() > 0) {
				mTextViewStates.setVisibility(View.GONE);
			} else {
				mTextViewStates.setVisibility(View.VISIBLE);
				mTextViewStates.setText(R.string.text_no_media_file);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ActionBar_Home: {
				int category = getCategory();
				// Cycles ALL(0) to VIDEO(1) to MUSIC(2) and back to ALL.
				if (category == CATEGORY_MUSIC) {
					category = CATEGORY_ALL;
				} else {
					category += 1;
				}
				setCategory(category);
			}
			break;
		case R.id.ActionBar_Reload:
			// Refresh data
			refresh(true);
			break;
		case R.id.ActionBar_Search: {
			Intent intent = new Intent(mContext, SambaActivity.class);
			mContext.startActivity(intent);
		}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startPlayerActivity(position, false, false);
	}

	/**
	 * Marks loading, swaps the reload button for the progress bar and shows the loading text until
	 * onChangedEnd.
	 */
	public void onChangedBegin() {
		mIsLoading = true;
		mActionBarProgress.setVisibility(View.VISIBLE);
		mBtnRefresh.setVisibility(View.GONE);
		if (mTextViewStates != null) {
			mTextViewStates.setVisibility(View.VISIBLE);
			mTextViewStates.setText(R.string.text_loading);
		}
	}

	/**
	 * Undoes onChangedBegin and replaces the loading text with the result of refreshControlStatus.
	 */
	public void onChangedEnd() {
		mIsLoading = false;
		mActionBarProgress.setVisibility(View.GONE);
		mBtnRefresh.setVisibility(View.VISIBLE);
		refreshControlStatus();
	}

	/**
	 * Count and items come from mCurList rather than the ArrayAdapter's own storage, so every row
	 * reflects the current filter.
	 */
	@Override
	public int getCount() {
		return mCurList.size();
	}

	@Override
	public MediaItem getItem(int position) {
		return mCurList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the filter or sort order changes.
		return position;
	}

	/**
	 * Returns true for the four menu ids handled here, so the activity only passes other items to
	 * its default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_delete_item:
			startDeleteItemActivity();
			handled = true;
			break;
		case R.id.menu_sort_by_asc:
			sort(true, true);
			handled = true;
			break;
		case R.id.menu_sort_by_des:
			sort(false, true);
			handled = true;
			break;
		case R.id.menu_sort_by_custom:
			startCustomSortActivity();
			handled = true;
			break;
		}

		return handled;
	}

	/**
	 * Sends the whole mList, not the filtered view, so hidden items can be reordered too. The
	 * result returns with REQUEST_CODE_CUSTOM_SORT.
	 */
	private void startCustomSortActivity() {
		// Nothing to sort before the first load completes.
		if (mList == null) {
			return;
		}

		Intent intent = new Intent(mContext, CustomSortActivity.class);

		ArrayList<SortItem> listSortItem = new ArrayList<SortItem>();
		for (int i = 0; i < mList.size(); ++i) {
			MediaItem item = mList.get(i);
			SortItem sortItem = new SortItem(item.getMovieName(), item.getId());
			listSortItem.add(sortItem);
		}

		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("list", listSortItem);
		intent.putExtra("sort", bundle);
		((Activity) mContext).startActivityForResult(intent, ActivityBase.REQUEST_CODE_CUSTOM_SORT);
	}

	private void sort(boolean asc, boolean changeItem) {
		// Nothing to sort before the first load completes.
		if (mList == null) {
			return;
		}

		// Update current list
		mList.sort(asc, changeItem);
		setCategory(mCategory);
		notifyDataSetChanged();

		// Save the list in the data provider
		DataProviderManager manager = DataProviderManager.getInstance();
		// Stores the reordered full list in the provider so later loads see the new order.
		manager.addMovieInfoList(mList);
	}

	/**
	 * Sends only the visible items. The result returns with REQUEST_CODE_DELETE_ITEM.
	 */
	private void startDeleteItemActivity() {
		Intent intent = new Intent(mContext, DeleteItemActivity.class);

		ArrayList<SortItem> listSortItem = new ArrayList<SortItem>();
		for (int i = 0; i < getCount(); ++i) {
			MediaItem item = mCurList.get(i);
			SortItem sortItem = new SortItem(item.getMovieName(), item.getId());
			listSortItem.add(sortItem);
		}

		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("list", listSortItem);
		// The delete screen then offers to delete the files as well.
		bundle.putBoolean("show_delete_file", true);
		intent.putExtra("delete", bundle);
		((Activity) mContext).startActivityForResult(intent, ActivityBase.REQUEST_CODE_DELETE_ITEM);
	}

	/**
	 * Ids are matched only against the filtered view, so ids of hidden items are ignored. Each
	 * match goes through deleteItem, and the closing refresh(false) reloads the list from the
	 * provider.
	 */
	public void deleteList(ArrayList<Integer> list, boolean isDeleteFile) {
		ArrayList<MediaItem> deleteList = new ArrayList<MediaItem>();
		// Find item
		for (int id : list) {
			for (int i = 0; i < mCurList.size(); ++i) {
				MediaItem item = mCurList.get(i);
				if (item.getId() == id) {
					deleteList.add(item);
				}
			}
		}

		// Delete item
		for (MediaItem item : deleteList) {
			deleteItem(item, isDeleteFile);
		}

		// Refresh
		refresh(false);
	}

	/**
	 * Reorders the full list to follow the id order from the custom sort screen, filters again and
	 * stores the result in the provider.
	 */
	public void sortListById(ArrayList<Integer> list) {
		// Update list according sort list.
		mList.sortWithIdList(list);
		setCategory(mCategory);
		notifyDataSetChanged();

		// Save the list in the data provider
		DataProviderManager manager = DataProviderManager.getInstance();
		manager.addMovieInfoList(mList);
	}
}
