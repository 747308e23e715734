/*
 * Backs the play-history list: it reads entries from DataProviderManager, keeps only the newest
 * entry per series, sorts them by last play time and shows name, date and resume position for
 * each. A click starts playback; a long click opens a quick-action bar whose actions replay from
 * the start or confirm deleting that entry. The options menu clears all history after confirmation
 * or opens DeleteItemActivity, whose result the hosting activity passes back to deleteList.
 * Removals go to both DataProviderManager and mList, followed by a list refresh.
 */
package com.rensato.player;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensato.player.common.Utils;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HistoryListAdapter
		extends ArrayAdapter<MediaItem>
		implements QuickActionWidget.OnQuickActionClickListener, DialogInterface.OnClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener, AdapterView.OnItemClickListener {
	private static final int ACTION_ID_REPLAY		= 0x100;
	private static final int ACTION_ID_DELETE		= 0x101;
	private static final int ACTION_ID_ATTRIBUTE	= 0x102;
	/**
	 * Replaced on each resortList and null before the first; getCount, getItem and getView read
	 * this list rather than the ArrayAdapter's own storage.
	 */
	private MediaItemList mList;
	private Context mContext;
	private boolean mIsLoading;
	/**
	 * Position of the last long-pressed row, read later by the quick actions and by the delete
	 * confirmation.
	 */
	private int mLongClickItemPosition = 0;
	private QuickActionWidget mQuickActionBar = null;
	private TextView mTextViewStates;

	/**
	 * constructor
	 * @param context
	 * @param textViewResourceId
	 */
	public HistoryListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mContext = context;
		// The context must be an Activity whose content view is already set, since the buttons
		// found here are dereferenced directly.
		Activity parent = (Activity)mContext;
		mTextViewStates = (TextView)parent.findViewById(R.id.listview_empty);
		
		ImageButton button;
		button = (ImageButton)parent.findViewById(R.id.ActionBar_Reload);
		button.setVisibility(View.GONE);
		
		button = (ImageButton)parent.findViewById(R.id.ActionBar_Home);
		button.setOnClickListener(this);
		
		View separator = parent.findViewById(R.id.ActionBar_Right_Separator);
		separator.setVisibility(View.GONE);
		
		button = (ImageButton)parent.findViewById(R.id.ActionBar_Search);
		button.setVisibility(View.GONE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			// if it's not recycled, initialize some attributes  
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(
					R.layout.list_item_history_list, parent, false);
		} else {
			view = convertView;
		}

		// Relies on resortList having set mList; until then getCount returns 0, so no rows are
		// requested.
		MediaItem item = mList.get(position);
		
		TextView tv = (TextView) view.findViewById(
				R.id.history_item_name);
		tv.setText(item.getMovieName());
		
		tv = (TextView)view.findViewById(R.id.history_last_play_date);
		String time = DateUtils.formatDateTime(mContext,
				item.getLastPlayDate(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		tv.setText(time);

		// setting play states
		String playStates;
		long playPosition = item.getPosition();
		// A stored position of 0 means the item starts over; any other value is shown as a resume
		// time formatted by Utils.getTimeString.
		if (playPosition == 0) {
			playStates = mContext.getString(R.string.play_from_beginning);
		} else {
			playStates = mContext.getString(R.string.resume_at) +
					Utils.getTimeString(mContext, playPosition);
		}
		tv = (TextView) view.findViewById(
				R.id.history_last_position);
		tv.setText(playStates);

		return view;
	}
	
	/**
	 * Both cases only begin a step: clearing waits for the dialog's positive button, and item
	 * deletion waits for DeleteItemActivity's result.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_clear_all:
			ConfirmDialog dlg = new ConfirmDialog(mContext, 0, R.string.app_name, mContext.getString(R.string.msg_remove_all_history), R.string.dialog_button_ok, mConfirmDlgClickListener);
			dlg.show();
			break;
			
		case R.id.menu_delete_item:
			startDeleteItemActivity();
			break;
		}
		return false;
	}

	/**
	 * delete play history by id
	 * @param list
	 */
	public void deleteList(ArrayList<Integer> list) {
		// Each id removes at most one entry, the first match, because the inner loop breaks after
		// removing; ids with no match are ignored.
		DataProviderManager mgr = DataProviderManager.getInstance();

		for (int i = 0; i < list.size(); i++) {
			int id = list.get(i);

			for (int j = 0; j < mList.size(); j++) {
				MediaItem item = mList.get(j);

				if (id == item.getId()) {
					mList.remove(j);
					mgr.removeHistoryItem(item);
					break;
				}
			}
		}

		notifyDataSetChanged();
	}

	// Confirmation dialog when delete all play history
	private DialogInterface.OnClickListener mConfirmDlgClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts: stored history is cleared before the in-memory list,
			// then the empty label is shown.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				DataProviderManager mgr = DataProviderManager.getInstance();
				mgr.removeAllHistory();
				mList.clear();
				notifyDataSetChanged();

				refreshControlStatus();
			}
		}
	};

	// Confirmation dialog when delete a play history
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only a dialog of exactly the ConfirmDialog class triggers deletion, and the row removed
		// is the one saved at long press.
		if (dialog.getClass() == ConfirmDialog.class) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				deleteItem(mList.get(mLongClickItemPosition));
				notifyDataSetChanged();

				refreshControlStatus();
			}
		}
	}
	
	// delete a play history
	private void deleteItem(MediaItem item) {
		DataProviderManager mgr = DataProviderManager.getInstance();
		mgr.removeHistoryItem(item);

		mList.remove(item);
	}
	
	/**
	 * Drop those items whose seriesId are same and retain the newest one (the lastPlayDate is largest)
	 * @param items
	 */
	private void removePreItemOfSet(MediaItemList items) {
		// Example: A (series 7, date 100), B (series 7, date 200), C (series 7, date 50). At i=0 A
		// enters the map; at i=1 B is newer, A is removed and B shifts to index 0; at i=1 again C
		// is older and removed, leaving only B. Items with seriesId 0 or less are never grouped.
		Map<Long, MediaItem> newestBySeries = new HashMap<Long, MediaItem>();	// the key is seriesId
		for (int i = 0; i < items.size(); i++) {
			MediaItem item = items.get(i);
			if (item.getSeriesId() > 0) {
				MediaItem max = newestBySeries.get(item.getSeriesId());
				if (max == null) {
					max = item;
					newestBySeries.put(item.getSeriesId(), max);
				} else {
					if (item.getLastPlayDate() > max.getLastPlayDate()) {
						newestBySeries.put(item.getSeriesId(), item);
						
						// The replaced item sits at an earlier index, so removing it shifts the
						// current item down by one, and i-- keeps the loop from skipping the next
						// entry.
						items.remove(max);
						i--;
					} else {
						items.remove(i);
						i--;
					}
				}
			}
		}
	}
	
	/**
	 * re-sort item list when call onStart.
	 */
	public void resortList() {
		DataProviderManager mgr = DataProviderManager.getInstance();
		mList = mgr.getPlayHistory();
		// With no history the method returns before notifying, leaving mList null and the list
		// empty through getCount.
		if (mList == null)
			return;
		
		// remove the item of those items in set which is played 
		// before the last one.
		removePreItemOfSet(mList);
		
		mList.sortByLastPlayTime();
		
		notifyDataSetChanged();
		
		refreshControlStatus();
	}

	/**
	 * refresh listview status when play history is empty
	 */
	public void refreshControlStatus() {
		if (mTextViewStates != null) {
		    if (mList.size() > 0) {
		        mTextViewStates.setVisibility(View.GONE);
		    } else {
		        mTextViewStates.setVisibility(View.VISIBLE);
		        mTextViewStates.setText(R.string.text_no_history);
		    }
		}
	}
	
	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public MediaItem getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * listview item clicked
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		startPlayerActivity(position, false, false);
	}

	/**
	 * listview item long clicked
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!mIsLoading) {
		    mLongClickItemPosition = position;
		    prepareQuickActionBar();
		    // The saved position is what the quick actions and the delete confirmation later act
		    // on.
		    mQuickActionBar.show(view);
		}
		// A shown quick action bar consumes the press, so no item click follows it.
		return !mIsLoading;
	}
	
	/**
	 * initialize quickaction bar
	 */
	protected void prepareQuickActionBar() {
		if (mQuickActionBar == null) {   // create object just on first time.
			mQuickActionBar = new QuickActionBar(mContext);
			
			mQuickActionBar.addQuickAction(new QuickAction(mContext, 
					R.drawable.quick_replay, R.string.quick_action_replay,
					ACTION_ID_REPLAY));
			
			mQuickActionBar.addQuickAction(new QuickAction(mContext,
	    			R.drawable.quick_delete, R.string.quick_action_remove,
	    			ACTION_ID_DELETE));
			
			mQuickActionBar.setOnQuickActionClickListener(this);
		}
	}
	
	/**
	 * listview quickaction bar clicked
	 */
	@Override
	public void onQuickActionClicked(QuickActionWidget widget, int actionId) {
		switch (actionId) {
		case ACTION_ID_REPLAY:
			// Replay passes replay=true, so playback starts from the beginning rather than the
			// saved position.
			startPlayerActivity(mLongClickItemPosition, true, false);
			break;
			
		case ACTION_ID_DELETE:
		    // This adapter is the dialog's listener, so confirmation reaches
		    // onClick(DialogInterface, int), which deletes the row at mLongClickItemPosition.
		    ConfirmDialog dlg = new ConfirmDialog(mContext,
		            0, R.string.app_name,
		            getContext().getString(R.string.msg_delete_history),
		            R.string.dialog_button_ok, this);
		    dlg.show();
			break;
		case ACTION_ID_ATTRIBUTE:
			MediaItem item = getItem(mLongClickItemPosition);
			MediaFilePropertiesDialog dialog = new MediaFilePropertiesDialog(
					mContext, item);
			dialog.show();
			break;
		}
	}
	
	/**
	 * subroutine start video or local music
	 * @param pos position
	 * @param replay flag replay or later(continue to play)
	 * @param softDecode true is soft decoding
	 */
	private void startPlayerActivity(int pos, boolean replay, boolean softDecode) {
		// Sends one of two bundles: "playlist" with an index into the play list set on
		// DataProviderManager, or "net_video_url" with the item's own movie index and series data
		// for URL and live-channel items. decode_mode is 2 for soft decoding and 0 otherwise.
		Intent intent = new Intent(mContext, PlayerActivity.class);
		Bundle bundle = new Bundle();
		
		MediaItem item = getItem(pos);
		// For a local media file the whole local file list becomes the playlist, and the index is
		// this item's place in it.
		if (item.getMediaFileType() == MediaItem.TYPE_MEDIA_FILE) {
			DataProviderManager mgr = DataProviderManager.getInstance();

			MediaItemList list = mgr.getLocalFileList();
			// Example: if the item's id matches entry 3 of the local list, index 3 is sent; if no
			// entry of a 5-item list matches, the loop ends with i equal to 5, the item is
			// appended there and index 5 is sent.
			int i = 0;
			for (i = 0; i < list.size(); i++) {
				MediaItem listItem = list.get(i);
				if (listItem.getId() == item.getId()) {
					if (replay) {
						// Replay resets the list's own entry, the one handed to the player, to
						// position 0 with chapter and title -1.
						listItem.setPosition(0);
						listItem.setLastChapter(-1);
						listItem.setLastTitle(-1);
					}
					break;
				}
			}
			// An entry no longer in that list is appended, so the index still points at it.
			if (i == list.size()) {
				list.add(item);
			}
			mgr.setPlayList(list);

			bundle.putInt("index", i);			
			bundle.putInt("decode_mode", softDecode ? 2 : 0);
			intent.putExtra("playlist", bundle);
		} else if (item.getMediaFileType() == MediaItem.TYPE_VIDEO_URL ||
				item.getTopClassifyId() == MediaItem.CHANNEL_ID_LIVE) {
			bundle.putInt("index", item.getMovieIndex());
			
			bundle.putInt("decode_mode", softDecode ? 2 : 0);
			bundle.putInt("count", -1);
			// Here replay travels as the "reply" flag instead of resetting the item's position.
			bundle.putBoolean("reply", replay);
			bundle.putLong("series_id", item.getSeriesId());	// net
			bundle.putInt("top_classify_id", item.getTopClassifyId());
			bundle.putInt("resolution", item.getResolution());

			intent.putExtra("net_video_url", bundle);
		} else {
			// only play normal network video one by one
			if (replay) {
				item.setPosition(0);
				item.setLastChapter(-1);
				item.setLastTitle(-1);
			}
			MediaItemList list = new MediaItemList();
			list.add(item);
			DataProviderManager mgr = DataProviderManager.getInstance();
			mgr.setPlayList(list);

			bundle.putInt("index", 0);
			bundle.putInt("decode_mode", softDecode ? 2 : 0);
			intent.putExtra("playlist", bundle);
		}
		mContext.startActivity(intent);
	}

	/**
	 * activity component clicked
	 */
	@Override
	public void onClick(View v) {
		// The home button wired in the constructor closes the hosting activity.
		switch (v.getId()) {
		case R.id.ActionBar_Home:
			((Activity) mContext).finish();
			break;
		}

	}

	/**
	 * subroutine for choosing items to delete
	 */
	private void startDeleteItemActivity() {
		Intent intent = new Intent(mContext, DeleteItemActivity.class);
		ArrayList<SortItem> listSortItem = new ArrayList<SortItem>();

		// Each displayed entry goes out as a name/id pair; the chosen ids come back in
		// "deleted_list" to HistoryListActivity.onActivityResult, which calls deleteList(list,
		// isDeleteFile).
		for (int i = 0; i < getCount(); i++) {
			MediaItem item = mList.get(i);
			SortItem sortItem = new SortItem(item.getMovieName(),
					item.getId());
			listSortItem.add(sortItem);
		}
		Bundle b = new Bundle();
		b.putParcelableArrayList("list", listSortItem);
		intent.putExtra("delete", b);
		((Activity)mContext).startActivityForResult(intent, ActivityBase.REQUEST_CODE_DELETE_ITEM);
	}

	/**
	 * delete some items
	 * @param list list will be deleted
	 * @param isDeleteFile whether files will be deleted
	 */
	public void deleteList(ArrayList<Integer> list, boolean isDeleteFile) {		
		// Entries whose id matches are passed to deleteItem; the view and empty label refresh once
		// after all ids.
		for (Integer id : list) {
			for (int i = 0; i < mList.size(); i++) {
				MediaItem item = mList.get(i);
				if (item.getId() == id) {
					deleteItem(item);
				}
			}
		}

		notifyDataSetChanged();
		refreshControlStatus();
	}
}
