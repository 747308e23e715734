/*
 * Shows one of two saved lists in a pager page, chosen by the position argument: favourite series
 * (position 0) through a PagerListAdapterBase, or user-added network stream URLs (position 1)
 * through the inner CustomNetstreamAdapter. updateData re-reads the chosen list from the data
 * manager and toggles an empty-state panel, and it runs on view creation, on resume and after most
 * edits. Menu actions sort, clear, delete or custom-sort the list, with delete and custom sort
 * handed to separate activities whose id lists come back through onActivityResult. Import and
 * export move the stream list to and from an XML file on background tasks, each paired with a
 * listener that owns a progress dialog.
 */
package com.rensato.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.player.common.ImportExportManager;
import com.rensato.player.common.SystemUtility;
import com.rensato.player.interfaces.DownloadImgInterface;
import com.rensato.player.interfaces.InterruptTask;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.CNSeriesInfoList;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FollowingPagerContent extends PagerContentBase {
	/**
	 * Values of the position argument; they select which list, adapter and menu actions this page
	 * uses.
	 */
	public static int LIST_TYPE_COLLECT = 0;
	public static int LIST_TYPE_CUSTOM_NETSTREAM = 1;

	/**
	 * Request codes for the file browser; custom sort and delete use the literal codes 1 and 2 in
	 * onActivityResult, so these two must stay different from those.
	 */
	private static int REQUEST_CODE_IMPORT = 100;
	private static int REQUEST_CODE_EXPORT = 101;
	/**
	 * File name added to the external storage path for the default import and export, and to the
	 * directory picked in the browser for export.
	 */
	private static String STREAM_XML = "stream.xml";

	/**
	 * Last favourite list read by updateData; onStart scans it for items that still lack a local
	 * image.
	 */
	private ArrayList<CNSeriesInfo> collectList = null;
	/**
	 * Image download batch started in onStart and interrupted in onStop.
	 */
	private InterruptTask mGetImageTask = null;
	
	/**
	 * Created only on the custom stream page; on the favourite page the base adapter is used and
	 * this stays null.
	 */
	private CustomNetstreamAdapter mListAdapter = null;
	private int mCurPagerPosition = 0;
	
	private RelativeLayout mLayoutLoading = null;
	private ProgressBar mPgbLoading = null;
	private ImageView mIvNoDataImg= null;
	private TextView mTvNoDataYet = null;
	
	/**
	 * The position goes into the arguments so onCreateView can read it back, including after the
	 * fragment is re-created; the options menu is enabled here so following_menu gets inflated.
	 */
	public static Fragment newInstence(int position) {
		Fragment fg = new FollowingPagerContent();

		Bundle extras = new Bundle();
		extras.putInt("position", position);
		fg.setArguments(extras);
		
		fg.setHasOptionsMenu(true);
		
		return fg;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read before the adapters are built, because every later branch on mCurPagerPosition
		// depends on it.
		mCurPagerPosition = getArguments().getInt("position");
		View view = inflater.inflate(R.layout.page_content_list, container, false);
		mLayoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);
		mPgbLoading = (ProgressBar) view.findViewById(R.id.pgb_content_loading);
		mTvLoad = (TextView) view.findViewById(R.id.tv_Load);
		mIvNoDataImg = (ImageView) view.findViewById(R.id.iv_no_data_img);
		mTvNoDataYet = (TextView) view.findViewById(R.id.tv_no_data_yet);
		
		mListView = (ListViewWithDownloadImg) view.findViewById(R.id.lv_content);

		// Each page builds only its own adapter, starting from an empty list; updateData right
		// below fills it from the data manager.
		if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_COLLECT) {
			mAdapter = new PagerListAdapterBase(
					getActivity(), getActivity().getLayoutInflater(), new ArrayList<CNSeriesInfo>());
			mAdapter.setmFollowingPagerContent(this);
			mListView.setOnItemClickListener(mAdapter);
			mListView.setAdapter(mAdapter);
		}
		else if (mCurPagerPosition == FollowingPagerContent.LIST_TYPE_CUSTOM_NETSTREAM){
			mListAdapter = new CustomNetstreamAdapter(
							getActivity(), this, getActivity().getLayoutInflater(), new MediaItemList());
				// The adapter itself handles taps, which play the row, and long presses, which
				// open the quick action bar.
				mListView.setOnItemClickListener(mListAdapter);
				mListView.setOnItemLongClickListener(mListAdapter);
				mListView.setAdapter(mListAdapter);
		}
		updateData();
		return view;
	}
	
	/**
	 * onCreateView runs before onStart, so on the favourite page collectList already holds the
	 * current list; items whose image path is null are gathered and downloaded as one batch with
	 * this fragment as the callback. On the custom stream page collectList stays null and nothing
	 * is started.
	 */
	public void onStart() {
		super.onStart();

		if (collectList != null) {
			ArrayList<CNSeriesInfo> downloadList = new ArrayList<CNSeriesInfo>();
			for (CNSeriesInfo item : collectList) {
				if (item.getImgFilePath() == null)
					downloadList.add(item);
			}
			if (downloadList.size() > 0) {
				// The list is copied into a CNSeriesInfo array, which is then used as the
				// DownloadImgInterface array the download call takes.
				DownloadImgInterface[] list = downloadList.toArray(new CNSeriesInfo[downloadList.size()]);
				mGetImageTask = mDataManager.downloadImages(list, this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume so edits made while the page was hidden, for example in other
		// activities, are shown.
		updateData();
		resumeDownloadImg();
	}

	/**
	 * The list view may wrap the adapter in a HeaderViewListAdapter, so the wrapped adapter is
	 * unwrapped before it is told to resume loading images; an adapter of any other type is left
	 * alone.
	 */
	private void resumeDownloadImg() {
		if (mListView != null) {
			mListView.setSelfListener();
			ListAdapter adapter = mListView.getAdapter();
			boolean headerViewExist = adapter instanceof HeaderViewListAdapter && ((HeaderViewListAdapter) adapter)
					.getWrappedAdapter() instanceof BaseAdapterWithDownloadImg;
			if (adapter instanceof BaseAdapterWithDownloadImg || headerViewExist) {
				if (headerViewExist) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
				((BaseAdapterWithDownloadImg) adapter).setResumeList();
			}
		}
	}

	public void onStop() {
		super.onStop();
		// Stops the batch from onStart; the next onStart starts a new one if images are still
		// missing.
		if (mGetImageTask != null) mGetImageTask.interrupt();
	}

	/**
	 * Both branches follow the same steps: read the list, show the empty panel with a
	 * page-specific text and image when it is null or empty, otherwise hide the panel, then hand
	 * the list to the adapter.
	 */
	public void updateData() {
		if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_COLLECT) {
			// Tells the shared base adapter that it is showing favourites.
			mAdapter.setListType(LIST_TYPE_COLLECT);
			collectList = mDataManager.getFavoriteList();
			if(collectList == null || collectList.size() <= 0)
			{
				mLayoutLoading.setVisibility(View.VISIBLE);
				
				// The spinner stays hidden because the loading panel is reused as the empty-state
				// view here.
				mPgbLoading.setVisibility(View.GONE);
				mTvNoDataYet.setVisibility(View.VISIBLE);
				mTvNoDataYet.setText(getActivity().getString(R.string.no_data_yet));
				mTvNoDataYet.setTextColor(getResources().getColor(R.color.no_data_yet_color));
				mTvNoDataYet.setTextSize(20);
				mTvLoad.setText(getActivity().getString(R.string.no_collected));
				mIvNoDataImg.setVisibility(View.VISIBLE);
				mIvNoDataImg.setImageResource(R.drawable.no_collection_img);
			}else{
				mTvNoDataYet.setVisibility(View.GONE);
				mIvNoDataImg.setVisibility(View.GONE);
				mLayoutLoading.setVisibility(View.GONE);
			}

			mAdapter.setList(collectList);
		}
		else{
			// Taken for every position other than the favourite page.
			MediaItemList customList = mDataManager.getCustomList();
			if(customList == null || customList.size() <= 0)
			{
				mLayoutLoading.setVisibility(View.VISIBLE);
				mPgbLoading.setVisibility(View.GONE);
				mTvNoDataYet.setVisibility(View.VISIBLE);
				mTvNoDataYet.setText(getActivity().getString(R.string.no_data_yet));
				mTvNoDataYet.setTextColor(getResources().getColor(R.color.no_data_yet_color));
				mTvNoDataYet.setTextSize(20);
				mTvLoad.setText(getActivity().getString(R.string.no_netstream));
				mIvNoDataImg.setVisibility(View.VISIBLE);
				mIvNoDataImg.setImageResource(R.drawable.no_stream_img);
			}else{
				mTvNoDataYet.setVisibility(View.GONE);
				mIvNoDataImg.setVisibility(View.GONE);
				mLayoutLoading.setVisibility(View.GONE);
			}
			mListAdapter.setList(customList);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.following_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sort, clear and custom-sort branch on the page; delete handles both pages inside its own
		// method; import and export always act on the custom stream list, whatever the page.
		switch (item.getItemId()) {
		case R.id.menu_clear_all:
			if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_COLLECT)
			{
				askDeleteAllFavorite();
			}
			else if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_CUSTOM_NETSTREAM)
			{
				mListAdapter.askDelAllFiles();
			}
			// Clear-all only opens a confirmation dialog here; its return value comes from the
			// base class rather than true.
			return super.onOptionsItemSelected(item);
		case R.id.menu_delete_item:
			startDeleteItemActivity();
			break;
		case R.id.menu_sort_by_asc:
			if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_COLLECT)
			{
				sort(true, true);
			}
			else if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_CUSTOM_NETSTREAM)
			{
				mListAdapter.sort(true, true);
			}
			break;
		case R.id.menu_sort_by_des:
			if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_COLLECT)
			{
				sort(false, true);
			}
			else if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_CUSTOM_NETSTREAM)
			{
				mListAdapter.sort(false, true);
			}
			break;
		case R.id.menu_sort_by_custom:
			if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_COLLECT)
			{
				startCustomSortActivity();
			}
			else if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_CUSTOM_NETSTREAM)
			{
				mListAdapter.startCustomSortActivity();
			}
			break;
		case R.id.menu_import:
			startImportStreamXmlActivity();
			break;
		case R.id.menu_export:
			startExportStreamXmlActivity();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Sends the favourites as (name, id) SortItems under key "list" in the "sort" extra; request
	 * code 1 brings the reordered ids back to onActivityResult.
	 */
	private void startCustomSortActivity() {
		Intent intent = new Intent(getActivity(), CustomSortActivity.class);
		ArrayList<SortItem> listSortItem = new ArrayList<SortItem>();
		
		List<CNSeriesInfo> list = mAdapter.getList();
		for(int i=0; i<list.size(); i++)
		{			
			CNSeriesInfo item = list.get(i);
			SortItem sortItem = new SortItem(item.getName(), item.getId());
			listSortItem.add(sortItem);
		}
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("list", listSortItem);  
		intent.putExtra("sort", bundle);
		startActivityForResult(intent, 1);
	}

	/**
	 * Copies the adapter's list into a CNSeriesInfoList, sorts that copy, writes the new order to
	 * the favourite store and reloads, so the adapter shows what was stored; changeItem is passed
	 * to CNSeriesInfoList.sort unchanged.
	 */
	private void sort(boolean asc, boolean changeItem) {
		List<CNSeriesInfo> list = mAdapter.getList();
		CNSeriesInfoList sortList = new CNSeriesInfoList();
		
		sortList.addAll(list);
		sortList.sort(asc, changeItem);
		
		
		DataProviderManager dataManager = DataProviderManager.getInstance();
		dataManager.addItemsToFavoriteList(sortList);
		updateData();
	}

	/**
	 * The count comes from the current page's adapter, and any other position returns before
	 * anything is launched; request code 2 returns the ids the user chose to delete.
	 */
	private void startDeleteItemActivity() {
			Intent intent = new Intent(getActivity(), DeleteItemActivity.class);
			ArrayList<SortItem> listSortItem = new ArrayList<SortItem>();
			
			int count = 0;
			if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_COLLECT)
			{
				count = mAdapter.getCount();
			}
			else if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_CUSTOM_NETSTREAM)
			{
				count = mListAdapter.getCount();
			}
			else
			{
				return;
			}
			
			// build the SortItem list from the items of the current page
			for(int i=0; i<count; i++)
			{
				// These defaults are always overwritten, since only positions 0 and 1 reach this
				// loop.
				String name ="";
				int id = 0;
				if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_COLLECT)
				{
					CNSeriesInfo si = (CNSeriesInfo) mAdapter.getItem(i);
					name = si.getName();
					id = si.getId();
				}
				else if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_CUSTOM_NETSTREAM)
				{
					MediaItem item = (MediaItem) mListAdapter.getItem(i);
					name = item.getMovieName();
					id = item.getId();
				}
				SortItem sortItem = new SortItem(name, id);
				listSortItem.add(sortItem);
			}
			
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("list", listSortItem);  
			intent.putExtra("delete", bundle);
			startActivityForResult(intent, 2);
	}

	/**
	 * Results are matched by request code: 2 deletes, 1 reorders, and the import and export codes
	 * carry a path. Any result other than RESULT_OK changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// Ids of items to remove; they are matched against item ids, not list positions.
			ArrayList<Integer> deletedList = data.getExtras().getIntegerArrayList("deleted_list");
			
			if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_COLLECT)
			{
				deleteAdapterList(deletedList);
			}
			else if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_CUSTOM_NETSTREAM)
			{
				mListAdapter.deleteList(deletedList);
			}
		} else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// Ids in the order the user chose; favourites are rearranged to match, stored and
			// reloaded, as in sort.
			ArrayList<Integer> idList = data.getExtras().getIntegerArrayList("sort_list");

			if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_COLLECT)
			{
				List<CNSeriesInfo> list = mAdapter.getList();
				CNSeriesInfoList sortList = new CNSeriesInfoList();
				
				sortList.addAll(list);
				sortList.sortWithIdList(idList);			
				
				DataProviderManager dataManager = DataProviderManager.getInstance();
				dataManager.addItemsToFavoriteList(sortList);
				updateData();
			}
			else if(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_CUSTOM_NETSTREAM)
			{
				mListAdapter.sortWithIdList(idList);
			}
		} else if (requestCode == REQUEST_CODE_IMPORT && resultCode == Activity.RESULT_OK) {
			String path = data.getExtras().getString("path");
			importXml(path);
		} else if (requestCode == REQUEST_CODE_EXPORT && resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			// For export the browser returns a directory, so the fixed file name is appended; for
			// import it returns the file path itself.
			String path = extras.getString("path") + "/" + STREAM_XML;
			exportXml(path);
		}
	}
	
	/**
	 * On OK, every shown favourite is copied into a new list and removed from the store, then
	 * updateData reloads the page with what remains.
	 */
	private void askDeleteAllFavorite() {
		ConfirmDialog dlg = new ConfirmDialog(getActivity(), R.drawable.icon,
				R.string.ask_delete_file_title, getActivity().getString(R.string.msg_remove_all_favorite),
				R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					List<CNSeriesInfo> list = new ArrayList<CNSeriesInfo>();
					for (CNSeriesInfo item : mAdapter.getList())
						list.add(item);
					mDataManager.removeItemsFromFavorite(list);

					updateData();
				}
			}
		});

		dlg.show();
	}
	
	/**
	 * Ids are matched against the shown items in nested loops, so cost grows with ids times items.
	 * For ids [7, 3] and shown ids 3, 5, 7 the list becomes [item 7, item 3]; an id with no match
	 * adds nothing.
	 */
	private void deleteAdapterList(ArrayList<Integer> list) {
		ArrayList<CNSeriesInfo> deleteList = new ArrayList<CNSeriesInfo>();
		
		for(int id: list)
		{
			for(int i=0; i<mAdapter.getCount(); i++)
			{
				CNSeriesInfo si = (CNSeriesInfo) mAdapter.getItem(i);
				if(si.getId() == id)
				{
					deleteList.add(si);
				}
			}
		}
		mDataManager.removeItemsFromFavorite(deleteList);
		updateData();
	}

	/**
	 * Index 3 is the fourth item of the inflated menu; it is shown only on the custom stream page
	 * and hidden on the favourite page.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		MenuItem customMenu = menu.getItem(3);
		if(customMenu != null)
		{	
			customMenu.setVisible(mCurPagerPosition == FollowingPagerContent.LIST_TYPE_COLLECT ? false :true);
		}
		
		super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Adapter plus tap, long-press and quick action handler for the custom stream list. It keeps
	 * its own MediaItemList, but every edit goes to the data manager first and then either
	 * re-reads the stored list or, for sorts, writes its reordered list back.
	 */
	public class CustomNetstreamAdapter extends BaseAdapter 
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		QuickActionWidget.OnQuickActionClickListener{

		public CustomNetstreamAdapter(
				Context context, FollowingPagerContent pagerContent , LayoutInflater inflater, MediaItemList list) {
			mContext = context;
			mPagerContent = pagerContent;
			mInflater = inflater;
			mList = list;
		}
		
		private Context mContext = null;
		private FollowingPagerContent mPagerContent = null;
		private LayoutInflater mInflater = null;
		private MediaItemList mList = null;
		
		public int getCount() {
			// Counts the adapter's own list, which can differ from the store until the next
			// setList.
			return mList.size();
		}

		public Object getItem(int pos) {
			return mList.get(pos);
		}

		/**
		 * Row ids are just positions; the stored item id is not used here.
		 */
		public long getItemId(int pos) {
			return pos;
		}
		
		/**
		 * Rows are recycled through the Holder tag, and the icon is set only when a row is first
		 * inflated because every row shows the same one.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.custom_netstream_list_item, null);
				 
				holder = new Holder();
				holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_custom_icon);
				holder.iv_icon.setImageResource(R.drawable.ic_custom);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_custom_name);
				holder.tv_url = (TextView) convertView.findViewById(R.id.tv_custom_url);
				
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			MediaItem item = mList.get(position);
			holder.tv_name.setText(item.getMovieName());
			holder.tv_url.setText(item.getPath());
			
			return convertView;
		}

		class Holder {
			ImageView iv_icon = null;
			TextView tv_name = null;
			TextView tv_url = null;
		}

		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
		{
			// A tap plays the row with automatic decoder choice.
			startPlayerActivity(pos, false);
		}

		/**
		 * The play list holds only the clicked item, so "index" is always 0. decode_mode is software
		 * when forceSoft is set and auto otherwise; onItemClick always passes false.
		 */
		private void startPlayerActivity(int pos, boolean forceSoft) {
			MediaItem item = mList.get(pos);
			
			Intent intent = new Intent(mContext, PlayerActivity.class);
			MediaItemList itemList = new MediaItemList();
			itemList.add(item);
			// The one-item play list goes to the data manager before the player starts, while the
			// intent carries only the index and decoder mode.
			mDataManager.setPlayList(itemList);

			Bundle bundle = new Bundle();
			bundle.putInt("index", 0);
			bundle.putInt("decode_mode", forceSoft ? MediaPlayerManager.DECODER_MODE_SOFTWARE : MediaPlayerManager.DECODER_MODE_AUTO);
			intent.putExtra("playlist", bundle);

			mContext.startActivity(intent);
			
		}
		
		/**
		 * Replaces the list reference rather than its contents, so later sorts act on this new
		 * list.
		 */
		public void setList(MediaItemList list) {
			mList = list;
			notifyDataSetChanged();
		}
		
		/**
		 * Item under the last long press; both quick actions work on it.
		 */
		private MediaItem mCurLongClickItem = null;
		
		private QuickActionBar mQuickActionBar = null;
		/**
		 * Action ids added in prepareQuickActionBar and matched in onQuickActionClicked.
		 */
		private static final int ACTION_ID_DELETE = 263;
		private static final int ACTION_ID_EDIT = 264;
		
		
		/**
		 * Returns true, consuming the long press so that lifting the finger does not also play the row.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			mCurLongClickItem = mList.get(pos);
			prepareQuickActionBar();
			mQuickActionBar.show(view);
			return true;
		}

		/**
		 * The bar and its two actions are built on first use and then reused; the click listener
		 * is attached again on each call.
		 */
		protected void prepareQuickActionBar() {
			if (mQuickActionBar == null) {
				mQuickActionBar = new QuickActionBar(mContext);
				// add Edit QuickAction item
				mQuickActionBar.addQuickAction(
						new QuickAction(mContext, R.drawable.custom_action_edit,R.string.action_custom_edit, ACTION_ID_EDIT));
				
				mQuickActionBar.addQuickAction(
						new QuickAction(mContext, R.drawable.offline_download_error,R.string.quick_action_remove, ACTION_ID_DELETE));
				
			}
			mQuickActionBar.setOnQuickActionClickListener(this);
		}

		public void onQuickActionClicked(QuickActionWidget widget, int id) {
			switch(id)
			{
				case ACTION_ID_DELETE:
					deleteItem(mCurLongClickItem);
					break;
				case ACTION_ID_EDIT:
					showEditDialog();
					break;
				default:
					break;
			}
		}
		//custom edit
		private AddStreamUrlDialog mAddUrlDlg = null;
		/**
		 * The edited item is rebuilt with the long-clicked item's id, so it is stored under the
		 * same id. The list is then rebuilt from the data manager in stored order, as updateData
		 * shows it.
		 */
		private void showEditDialog() {
			// The current values fill the dialog's fields.
			String name = mCurLongClickItem.getMovieName();
			String url = mCurLongClickItem.getPath();
			
			mAddUrlDlg = new AddStreamUrlDialog(
				getActivity(), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// The toast shows the new name read from the dialog.
							Toast.makeText(getActivity(), 
									getActivity().getString(R.string.custom_tips_edit_success) + mAddUrlDlg.getName(),
									Toast.LENGTH_SHORT).show();	
							
							String name = mAddUrlDlg.getName();
							String url = mAddUrlDlg.getUrl();
							MediaItem item = new MediaItem();
							
							int id = mCurLongClickItem.getId();
							item.setId(id);
							item.setMovieName(name);
							item.setPath(url);
							item.setMediaFileType(MediaItem.TYPE_NET_STREAM);
							
							mDataManager.addItemToCustomList(item);
							MediaItemList customList = new MediaItemList();
							
							// get latest data
							MediaItemList list = mDataManager.getCustomList();
							if (list != null) {
								// Keeps the stored order, as updateData shows it.
								for (int i = 0; i < list.size(); i++) {
									customList.add(list.get(i));
								}
							}
							
							setList(customList);
						}
					}
			}, R.string.edit_stream_url_title, name, url);		
			
			mAddUrlDlg.show();
			// This runs after show(), so it disables OK on the dialog that is already visible.
			mAddUrlDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}			
		
		/**
		 * Sorts the adapter's own list in place, writes it back to the custom store in the new
		 * order and redraws without re-reading the store.
		 */
		public void sort(boolean asc, boolean changeItem)
		{
			mList.sort(asc, changeItem);
			mDataManager.addItemsToCustomList(mList);
			notifyDataSetChanged();
		}
		
		/**
		 * Reorders by the ids returned from CustomSortActivity, then stores and redraws as sort
		 * does.
		 */
		public void sortWithIdList(ArrayList<Integer> list)
		{
			mList.sortWithIdList(list);
			mDataManager.addItemsToCustomList(mList);
			notifyDataSetChanged();
		}
		
		/**
		 * Uses the same request code 1 as the favourite sort; onActivityResult routes the result
		 * here by page position.
		 */
		public void startCustomSortActivity()
		{
			Intent intent = new Intent(getActivity(), CustomSortActivity.class);
			ArrayList<SortItem> listSortItem = new ArrayList<SortItem>();
			
			for(int i=0; i<mList.size(); i++)
			{			
				MediaItem item = mList.get(i);
				SortItem sortItem = new SortItem(item.getMovieName(), item.getId());
				listSortItem.add(sortItem);
			}
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("list", listSortItem);  
			intent.putExtra("sort", bundle);
			startActivityForResult(intent, 1);
		}
		
		/**
		 * On OK, deleteAll clears the whole custom store.
		 */
		public void askDelAllFiles() {
			ConfirmDialog dlg = new ConfirmDialog(mContext, R.drawable.icon,
					R.string.ask_delete_file_title, mContext.getString(R.string.msg_remove_all_custom_url),
					R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						deleteAll();
					}
				}
			});

			dlg.show();
		}
		
		/**
		 * If items remain, they are shown in stored order. If none remain, setList is
		 * skipped and the fragment's updateData shows the empty state instead.
		 */
		private void deleteItem(MediaItem item)
		{
			// The item is removed from the store first, so the list read back below no longer has
			// it.
			mDataManager.removeItemFromCustomList(item);
			MediaItemList customList = new MediaItemList();
			
			// get latest data
			MediaItemList list = mDataManager.getCustomList();
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					customList.add(list.get(i));
				}
				setList(customList);
			}
			else
				mPagerContent.updateData();
		}
		
		/**
		 * Each deleteItem call re-reads the store. The final updateData reloads the list and shows
		 * the empty state when none remain.
		 */
		public void deleteList(ArrayList<Integer> list) {
			// Matching items are collected before any removal because deleteItem replaces mList
			// with a fresh copy from the store; removing while still scanning mList would mix the
			// two lists. For ids [4] and shown ids 2, 4 the list becomes [item 4].
			ArrayList<MediaItem> deleteList = new ArrayList<MediaItem>();
			
			for(int id: list)
			{
				for(int i=0; i<mList.size(); i++)
				{
					MediaItem item = mList.get(i);
					if(item.getId() == id)
					{
						deleteList.add(item);
					}
				}
			}
			for(MediaItem item: deleteList)
			{
				deleteItem(item);
			}
			mPagerContent.updateData();
		}
		
		public void deleteAll()
		{
			// Removes every stored stream, then reloads so the empty panel appears.
			mDataManager.removeCustomList();
			mPagerContent.updateData();
		}
	}
	
	/**
	 * OK imports from the default path on external storage, and the neutral button opens the file
	 * browser to pick an XML file. The catch here covers only starting the import; failures inside
	 * the task arrive through ImportListener.onException.
	 */
	public void startImportStreamXmlActivity()
	{
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEUTRAL: {
						Intent intent = new Intent(getActivity(),FileBrowserActivity.class);
						Bundle bundle = new Bundle();
						// Asks the browser to pick an XML file; its path comes back under
						// REQUEST_CODE_IMPORT.
						bundle.putInt("index", FileBrowserActivity.TYPE_XML_FILE_SELECT);
						intent.putExtra("type", bundle);
	
						startActivityForResult(intent, REQUEST_CODE_IMPORT);
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						try {
							// Default import file: stream.xml directly under the external storage
							// path.
							String xmlPathName = SystemUtility.getExternalStoragePath() + "/" + STREAM_XML;
							
							importXml(xmlPathName);
						} catch (Exception e) {
							new AlertDialog.Builder(getActivity())
									.setTitle(
											getResources().getString(
													R.string.import_file_fail)
													+ e.getMessage())
									.setPositiveButton(
											getResources().getString(
													R.string.dialog_button_ok),
											null).show();
						}
						break;
					}
	
					case DialogInterface.BUTTON_NEGATIVE: {
						dialog.dismiss();
						break;
					}
				}
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.dialog_show_prompt));
		// The message includes the default directory, so the user sees where OK will read from.
		builder.setMessage(getResources().getString(R.string.dialog_sure_import_message)
						+ SystemUtility.getExternalStoragePath());
		builder.setPositiveButton(getString(R.string.dialog_button_ok),onClickListener);
		builder.setNeutralButton(getString(R.string.dialog_selecet_other_file),onClickListener);
		builder.setNegativeButton(getString(R.string.dialog_button_cancel),onClickListener);
		builder.show();
	}
	
	/**
	 * Same flow as import, with the file browser picking a directory and no catch around the
	 * default export.
	 */
	public void startExportStreamXmlActivity()
	{
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEUTRAL: {
						Intent intent = new Intent(getActivity(),FileBrowserActivity.class);
						Bundle bundle = new Bundle();
						// Asks the browser to pick a directory; onActivityResult appends
						// stream.xml to it.
						bundle.putInt("index", FileBrowserActivity.TYPE_XML_DIR_SELECT);
						intent.putExtra("type", bundle);
	
						startActivityForResult(intent, REQUEST_CODE_EXPORT);
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {						
						// Default export target, the same path the default import reads.
						String savePathName = SystemUtility.getExternalStoragePath() + "/" + STREAM_XML;
						
						exportXml(savePathName);
						break;
					}
	
					case DialogInterface.BUTTON_NEGATIVE: {
						dialog.dismiss();
						break;
					}
				}
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.dialog_show_prompt));
		builder.setMessage(getResources().getString(
						R.string.dialog_sure_export_message)
						+ SystemUtility.getExternalStoragePath());
		builder.setPositiveButton(getString(R.string.dialog_button_ok),onClickListener);
		builder.setNeutralButton(getString(R.string.dialog_selecet_other_file),onClickListener);
		builder.setNegativeButton(getString(R.string.dialog_button_cancel),onClickListener);
		builder.show();				
	}
	
	/**
	 * setTask also shows the progress dialog, so it runs before execute; dismissing that dialog
	 * interrupts the task.
	 */
	public void importXml(String xmlFilePath)
	{
		ImportListener listener = new ImportListener();
		ImportXmlTask importTask = new ImportXmlTask(listener, null);
		listener.setTask(importTask);

		importTask.execute(new String[]{xmlFilePath});
	}
	
	public void exportXml(String savePathName)
	{
		// The list is read now, before any overwrite prompt, and the same list reference is
		// exported once the user confirms.
		final MediaItemList list = mDataManager.getCustomList();
		final File file = new File(savePathName);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// The existing file is deleted before the new export starts.
						file.delete();
						exportXml(list, savePathName);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE: {
						dialog.dismiss();
						break;
					}
				}
			}
		};
		// The prompt appears only when the target exists; otherwise the export starts at once.
		try {
					
			if (file.exists()) {
				new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString( R.string.dialog_check_file_file_exist))
						.setPositiveButton(getResources().getString( R.string.dialog_check_file_overlap), onClickListener)
						.setNegativeButton( getResources().getString(R.string.dialog_button_close), onClickListener)
						.show();
			} else {
				exportXml(list, savePathName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the listener, links it to the task, which shows the progress dialog, and starts the
	 * write with the path as the single parameter.
	 */
	private void exportXml(MediaItemList list, String savePathName)
	{
		ExportListener listener = new ExportListener();
		ExportXmlTask exportTask = new ExportXmlTask(list, listener, null);
		listener.setTask(exportTask);

		exportTask.execute(new String[]{savePathName});
	}
	
	/**
	 * On failure this closes the progress dialog and tells the user the export failed.
	 */
	private class ExportListener implements RequestListener
	{
		/**
		 * Progress dialog shown from setTask and closed by both callbacks.
		 */
		private ProgressDialog mDialog = null;
		private InterruptTask mTask = null;
		
		public void onGetDataComplete(Object response, Object state) {
			mDialog.dismiss();
			
			Toast.makeText(getActivity(), getResources().getString(R.string.export_file_success), Toast.LENGTH_LONG).show();	
		}

		public void onDataChanged(int changeType) {
		}

		public boolean onException(Exception e, Object state) {
			mDialog.dismiss();
			Toast.makeText(getActivity(), getResources().getString(R.string.export_file_fail) + e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
		
		/**
		 * The dialog can be cancelled but has no dismiss listener, so closing it does not stop the
		 * export.
		 */
		public void setTask(InterruptTask task) {
			mTask = task;
			
			mDialog = new ProgressDialog(getActivity());
			mDialog.setCancelable(true);
			mDialog.setMessage(getActivity().getResources().getString(R.string.exporting));
			
			mDialog.show();
		}
	}
	
	/**
	 * Writes the list to the path in the background; an exception is kept and reported on the UI
	 * thread through onException, success through onGetDataComplete. A cancelled AsyncTask skips
	 * onPostExecute, so after interrupt neither callback runs.
	 */
	private class ExportXmlTask extends AsyncTask<String, String, Boolean> implements InterruptTask {
		private MediaItemList mList = null;
		private RequestListener mListener = null;
		private Object mState = null;
		private Exception mException = null;
		
		public ExportXmlTask(MediaItemList list, RequestListener listener, Object state) {
			mList = list;
			mListener = listener;
			mState = state;
		}

		public void interrupt() {
			cancel(true);
		}

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Stays false unless saveTvData returns without throwing.
			boolean result = false;
			try {
				ImportExportManager importExportManager = new ImportExportManager(getActivity());
				importExportManager.saveTvData(mList, params[0]);
				result = true;
			} catch (Exception e) {
				mException = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) mListener.onGetDataComplete(null, mState);
			else mListener.onException(mException, mState);
		}
	}
	/**
	 * Shows import progress; success reloads the page so imported streams appear, and failure
	 * shows an alert with the exception message.
	 */
	private class ImportListener implements RequestListener
	{
		private ProgressDialog mDialog = null;
		private InterruptTask mTask = null;
		
		public void onGetDataComplete(Object response, Object state) {
			mDialog.dismiss();
			
			Toast.makeText(getActivity(), getActivity().getString(R.string.import_file_success), Toast.LENGTH_LONG).show();	
			updateData();
		}

		public void onDataChanged(int changeType) {
		}

		public boolean onException(Exception e, Object state) {
			mDialog.dismiss();
			new AlertDialog.Builder(getActivity())
			.setTitle(
					getResources().getString(
							R.string.import_file_fail)
					+ e.getMessage())
			.setPositiveButton(
					getResources().getString(
							R.string.dialog_button_ok),
					null).show();
			
			return false;
		}
		
		public void setTask(InterruptTask task) {
			mTask = task;
			
			mDialog = new ProgressDialog(getActivity());
			mDialog.setCancelable(true);
			mDialog.setMessage(getActivity().getResources().getString(R.string.importing));
			// Any dismissal, including the one in the callbacks, calls interrupt; once the task
			// has finished, that cancel has no effect.
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (mTask != null)
						mTask.interrupt();
				}
			});
			
			mDialog.show();
		}
	}
	
	/**
	 * Reads the XML into a list and adds each item to the custom store in the background. A
	 * cancelled task does not reach onPostExecute, so the page is not reloaded and items stored
	 * before the cancel stay stored.
	 */
	private class ImportXmlTask extends AsyncTask<String, String, Boolean> implements InterruptTask {
		private RequestListener mListener = null;
		private Object mState = null;
		private Exception mException = null;
		
		public ImportXmlTask(RequestListener listener, Object state) {
			mListener = listener;
			mState = state;
		}

		public void interrupt() {
			cancel(true);
		}

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			try {
				ImportExportManager importExportManager = new ImportExportManager(getActivity());
				MediaItemList customUrlList = importExportManager.readXML(params[0]);
				for (int i = 0; i < customUrlList.size(); ++i) {
					mDataManager.addItemToCustomList(customUrlList.get(i));
					// Checked after each add, so cancelling stops the loop only after the current
					// item is stored.
					if (isCancelled()) break;
				}
				result = true;
			} catch (Exception e) {
				mException = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the listener can touch dialogs and views directly.
			if (result) mListener.onGetDataComplete(null, mState);
			else mListener.onException(mException, mState);
		}
	}
}
