/*
 * Lists SMB shares and their contents in a ListView, so the user can browse folders, play media
 * files and add, edit or delete saved share entries. At the root, mList mirrors the SambaPath
 * entries read from DataProviderManager and mCurPath is null. Tapping a folder starts an AsyncTask
 * that lists it off the main thread; on success it replaces mList and sets mCurPath. While a
 * listing runs, mIsLoading (set by onChangedBegin, cleared by onChangedEnd) makes new listing and
 * root rebuild requests be ignored, and the progress spinner replaces the reload button. Long
 * presses at the root open a quick action bar whose edit and delete actions change the stored
 * entries.
 */
package com.rensato.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.player.common.Utils;
import com.rensato.player.interfaces.InterruptTask;
import com.rensato.player.samba.SambaFile;
import com.rensato.player.stream.Constants;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;
import com.rensato.player.stream.SambaPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The adapter is also the listener for the action bar buttons, list item taps and long presses,
 * the quick action bar and the delete confirmation dialog, so every user action on this screen
 * comes back to this one object.
 */
public class SambaListAdapter
		extends ArrayAdapter<SambaFile>
		implements View.OnClickListener,
				AdapterView.OnItemClickListener,
				AdapterView.OnItemLongClickListener,
				QuickActionWidget.OnQuickActionClickListener,
				DialogInterface.OnClickListener
{
	private static final String TAG = "SambaList";
	/**
	 * Ids that let onQuickActionClicked tell the edit action from the delete action.
	 */
	private static final int ACTION_ID_EDIT = 256;
	private static final int ACTION_ID_DELETE = 257;
	
	/**
	 * Rows on screen. At the root there is one row per saved share, in the same order as
	 * mSambaList, and the delete handler depends on that by removing the same index from both
	 * lists.
	 */
	private ArrayList<SambaFile> mList = new ArrayList<SambaFile>();
	private ArrayList<SambaPath> mSambaList;
	/**
	 * Folder whose children are shown; null means the root list of saved shares.
	 */
	private SambaFile mCurPath;
	private Context mContext;
	private ImageButton mBtnRefresh;
	private ProgressBar mActionBarProgress;
	private ListSambaSubFileTask mListSubFileTask;
	private ListView mListView;
	/**
	 * Raw list position, header views included; subtract the header count before indexing mList or
	 * mSambaList.
	 */
	private int mLongClickItemPosition;
	private boolean mIsLoading;
	private QuickActionBar mQuickActionBar;
	
	/**
	 * The context must be an Activity whose layout holds the action bar views and the list, since
	 * it is cast and searched by id here. The root list is loaded at once.
	 */
	public SambaListAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
		mContext = context;
		Activity activity = (Activity)mContext;
		mActionBarProgress =  (ProgressBar)activity.findViewById(R.id.ActionBar_Progress);
		mListView = (ListView)activity.findViewById(R.id.SambaActivity_ListView);
		
		mBtnRefresh = (ImageButton)activity.findViewById(R.id.ActionBar_Reload);
		mBtnRefresh.setOnClickListener(this);
		
		ImageButton btnHome = (ImageButton)activity.findViewById(R.id.ActionBar_Home);
		btnHome.setOnClickListener(this);
		
		View separator = activity.findViewById(R.id.ActionBar_Right_Separator);
		separator.setVisibility(View.GONE);
		
		ImageButton btnSearch = (ImageButton)activity.findViewById(R.id.ActionBar_Search);
		btnSearch.setVisibility(View.GONE);
		
		getSambaList();
	}
	
	private void getSambaList()
	{
		DataProviderManager manager = DataProviderManager.getInstance();
		mSambaList = manager.getSambaPaths();
		initList();
	}
	
	/**
	 * Rebuilds the root rows from mSambaList, copying each entry's user name and password onto its
	 * SambaFile so that listing the share can authenticate. Does nothing while a listing is in
	 * progress.
	 */
	private void initList()
	{
		if (!mIsLoading)
		{
			if (mListSubFileTask != null)
			{
				mListSubFileTask.interrupt();
			}
			
			mList.clear();
			for (SambaPath samba : mSambaList)
			{
				String path = samba.getPath();
				SambaFile file = new SambaFile(path);
				file.setUserName(samba.getUserName());
				file.setPassword(samba.getPassword());
				mList.add(file);
			}
			
			mCurPath = null;
			notifyDataSetChanged();
		}
	}
	
	private boolean isAtRoot()
	{
		return mCurPath == null;
	}
	
	/**
	 * Ignored while mIsLoading is set, so taps during a listing are dropped. mList and mCurPath
	 * change only when the task succeeds, so a failed listing leaves the current view as it was.
	 */
	private void listSubFile(SambaFile parent)
	{
		if (!mIsLoading)
		{
			if (mListSubFileTask != null)
			{
				mListSubFileTask.interrupt();
			}
			
			mListSubFileTask = new ListSambaSubFileTask();
			mListSubFileTask.execute(parent);
		}
	}
	
	/**
	 * Inside a folder this lists mCurPath again; at the root, or with no rows, it reloads the
	 * saved paths from the manager and rebuilds the root rows.
	 */
	public void refresh()
	{
		if (mList.size() > 0 && !isAtRoot())
		{
			listSubFile(mCurPath);
		}
		else
		{
			getSambaList();
		}
	}
	
	public boolean back()
	{
		if (mList.size() > 0 && !isAtRoot())
		{
			boolean isBackToRoot = false;
			String curPath = mCurPath.getAbsolutePath();
			for (SambaPath path : mSambaList)
			{
				if (curPath.equalsIgnoreCase(path.getPath()))
				{
					isBackToRoot = true;
					break;
				}
			}
			
			if (isBackToRoot)
			{
				initList();
			}
			else
			{
				// A SambaFile built from a path carries no credentials, so the current folder's
				// are copied.
				SambaFile sambaParent = new SambaFile(mCurPath.getParent());
				sambaParent.setUserName(mCurPath.getUserName());
				sambaParent.setPassword(mCurPath.getPassword());
				
				listSubFile(sambaParent);
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		
		if (view == null)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.list_item_samba, parent, false);
		}
		
		SambaFile item = mList.get(position);
		
		TextView title = (TextView)view.findViewById(R.id.media_file_name);
		if (isAtRoot())
		{
			String pathWithoutScheme = item.getAbsolutePath().substring("smb://".length());
			title.setText(pathWithoutScheme);
		}
		else
		{
			title.setText(item.getName());
		}
		
		TextView extensionSize = (TextView)view.findViewById(R.id.media_file_extension_size);
		ImageView image = (ImageView)view.findViewById(R.id.thumbnail);
		
		// Files show "extension | size" under the name; folders hide that line.
		if (item.isFile())
		{
			String strText = String.format("%s | %s", Utils.getExtension(item.getName()),
					Utils.getFileSizeString(item.length()));
			extensionSize.setText(strText);
			extensionSize.setVisibility(View.VISIBLE);
			image.setImageResource(R.drawable.ic_list_file);
		}
		else
		{
			extensionSize.setVisibility(View.GONE);
			image.setImageResource(R.drawable.ic_list_folder);
		}
		
		return view;
	}
	
	@Override
	public int getCount()
	{
		// Overridden, like getItem, so the list reads mList; the superclass is never given any
		// items.
		return mList == null ? 0 : mList.size();
	}
	
	@Override
	public SambaFile getItem(int position)
	{
		return mList.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position counts list header views, so they are subtracted to index mList.
		int pos = position - mListView.getHeaderViewsCount();
		SambaFile samba = mList.get(pos);
		
		if (samba.isFile())
		{
			startPlayerActivity(pos, false);
		}
		else
		{
			listSubFile(samba);
		}
	}
	
	/**
	 * Builds a one-item playlist, stores it in the DataProviderManager singleton and starts the
	 * player with index 0 in the "playlist" bundle. Names ending in "iso" (any case) are typed as
	 * DVD, everything else as a network stream.
	 */
	private void startPlayerActivity(int pos, boolean forceSoft)
	{
		int defaultDecodeMode = 0;
		Intent intent = new Intent(mContext, PlayerActivity.class);
		
		SambaFile samba = mList.get(pos);
		
		MediaItem item = new MediaItem();
		item.setPath(samba.getAbsolutePath());
		
		if (samba.getName().toLowerCase(Locale.US).endsWith("iso"))
		{
			item.setMediaFileType(MediaItem.TYPE_DVD);
		}
		else
		{
			item.setMediaFileType(MediaItem.TYPE_NET_STREAM);
		}
		
		item.setFileSize(samba.length());
		item.setMovieName(samba.getName());
		
		MediaItemList playList = new MediaItemList();
		playList.add(item);
		
		DataProviderManager manager = DataProviderManager.getInstance();
		manager.setPlayList(playList);
		
		Bundle bundle = new Bundle();
		bundle.putInt("index", 0);
		// decode mode 2 forces software decoding
		bundle.putInt("decode_mode",
				forceSoft ? 2 : defaultDecodeMode);
		intent.putExtra("playlist", bundle);
		
		mContext.startActivity(intent);
	}
	
	@Override
	public void onClick(View v)
	{
		// Home closes the activity; reload calls refresh.
		switch (v.getId())
		{
			case R.id.ActionBar_Home:
			{
				((Activity)mContext).finish();
				break;
			}
			case R.id.ActionBar_Reload:
			{
				refresh();
				break;
			}
		}
	}
	
	public void showAddSambaDialog()
	{
		showAddSambaDialog(null, false);
	}
	
	/**
	 * A null samba opens an empty form for a new entry. With retry true, OK also tries to list the
	 * entered path.
	 */
	private void showAddSambaDialog(SambaPath samba, boolean retry)
	{
		AddSambaDialog dialog = new AddSambaDialog(mContext, samba, retry);
		dialog.show();
	}
	
	private class AddSambaDialog
			extends AlertDialog implements DialogInterface.OnClickListener
	{
		private EditText mPath;
		private EditText mUserName;
		private EditText mPassword;
		private boolean mTryToListFile;
		private SambaPath mCurSambaPath;
		
		/**
		 * When an entry is given, its fields are prefilled and it is kept so its id is passed on
		 * with the saved values.
		 */
		protected AddSambaDialog(Context context, SambaPath samba, boolean tryToListFile)
		{
			super(context);
			
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.add_samba_dialog, null);
			
			mPath = (EditText)view.findViewById(R.id.path_et);
			mUserName = (EditText)view.findViewById(R.id.username_et);
			mPassword = (EditText)view.findViewById(R.id.password_et);
			if (samba != null)
			{
				mCurSambaPath = samba;
				mPath.setText(samba.getPath());
				mUserName.setText(samba.getUserName());
				mPassword.setText(samba.getPassword());
			}
			
			mTryToListFile = tryToListFile;
			
			setTitle(R.string.samba_add_samba_dialog_title);
			setIcon(android.R.drawable.ic_dialog_alert);
			setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_button_ok), this);
			setButton(BUTTON_NEGATIVE, context.getString(R.string.dialog_button_cancel), this);
			setView(view);
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Only the positive button does anything here.
			if (which == BUTTON_POSITIVE)
			{
				String path = mPath.getText().toString();
				if (path.length() <= 0)
				{
					Toast.makeText(mContext, R.string.samba_path_cant_be_null,
							Toast.LENGTH_LONG).show();
				}
				else
				{
					SambaPath sambaPath = new SambaPath();
					
					if (!path.startsWith("smb://"))
					{
						path = "smb://" + path;
					}
					
					if (path.endsWith("/"))
					{
						path = path.substring(0, path.length() - 1);
					}
					
					if (mCurSambaPath != null)
					{
						sambaPath.setId(mCurSambaPath.getId());
					}
					
					sambaPath.setPath(path);
					
					String userName = mUserName.getText().toString();
					sambaPath.setUserName(userName);
					
					String password = mPassword.getText().toString();
					sambaPath.setPassword(password);
					
					ArrayList<SambaPath> sambas = new ArrayList<SambaPath>();
					sambas.add(sambaPath);
					
					DataProviderManager manager = DataProviderManager.getInstance();
					manager.addSambaPaths(sambas);
					
					// Re-reads the stored entries; at the root the rows are rebuilt so the new or
					// edited share shows at once.
					mSambaList = manager.getSambaPaths();
					if (isAtRoot())
					{
						refresh();
					}
					
					// Retry case: the entered share is listed again. If that fails at the root,
					// onPostExecute reopens this dialog.
					if (mTryToListFile)
					{
						SambaFile parent = new SambaFile(path);
						parent.setUserName(userName);
						parent.setPassword(password);
						listSubFile(parent);
					}
				}
			}
		}
	}
	
	/**
	 * Runs on the background thread. Lists the children, closes the directory and keeps only
	 * accepted entries. Returns null when listFiles gives null and also when nothing passes the
	 * filter, so the caller treats an empty folder the same as a failed one.
	 */
	private SambaFile[] listFile(SambaFile file)
	{
		SambaFile[] children = file.listFiles();
		file.close();
		if (children != null)
		{
			List<SambaFile> result = new ArrayList<SambaFile>(children.length);
			for (SambaFile child : children)
			{
				if (isAccept(file, child))
				{
					result.add(child);
				}
			}
			
			if (result.size() <= 0)
			{
				children = null;
			}
			else
			{
				children = result.toArray(new SambaFile[result.size()]);
			}
		}
		
		return children;
	}
	
	/**
	 * Folders are accepted unless the name contains "$". A file is accepted when the text after
	 * its last dot matches, without case, an entry of the video or audio filter, or "iso". Names
	 * with no dot or ending in a dot are rejected, so "clip." and "README" are dropped.
	 */
	private boolean isAccept(SambaFile dir, SambaFile child)
	{
		boolean accept = false;
		if (child.isDirectory())
		{
			if (!child.getName().contains("$"))
			{
				accept = true;
			}
		}
		else
		{
			String name = child.getName();
			int dot = name.lastIndexOf('.');
			if (dot >= 0 && dot != name.length() - 1)
			{
				String ext = name.substring(dot + 1);
				
				for (String s : Constants.mVideoFileFilter)
				{
					if (ext.equalsIgnoreCase(s))
					{
						return true;
					}
				}
				
				for (String s : Constants.mAudioFileFilter)
				{
					if (ext.equalsIgnoreCase(s))
					{
						return true;
					}
				}
				
				if (ext.equalsIgnoreCase("iso"))
				{
					accept = true;
				}
			}
		}
		
		return accept;
	}
	
	private class ListSambaSubFileTask
			extends AsyncTask<SambaFile, Integer, SambaFile[]> implements InterruptTask
	{
		/**
		 * Kept so onPostExecute knows which folder the result belongs to and which credentials to
		 * pass on.
		 */
		private SambaFile mParent;
		
		@Override
		protected void onPreExecute()
		{
			onChangedBegin();
		}
		
		@Override
		protected SambaFile[] doInBackground(SambaFile... params)
		{
			mParent = params[0];
			// A file given as the parent gives null, which is handled as a failed listing.
			return mParent.isFile() ? null : listFile(mParent);
		}
		
		@Override
		protected void onPostExecute(SambaFile[] result)
		{
			// Clears the loading flag first, so a retry started from the dialog below is not
			// ignored.
			onChangedEnd();
			
			if (!isCancelled())
			{
				if (result == null)
				{
					// At the root a failure means the share itself could not be opened, so its
					// saved entry is found and the dialog reopens in retry mode to let the user
					// correct the path or credentials. Inside a folder only a message is shown.
					if (isAtRoot())
					{
						SambaPath curPath = null;
						
						for (SambaPath path : mSambaList)
						{
							if (mParent.getAbsolutePath().equalsIgnoreCase(path.getPath()))
							{
								curPath = path;
								break;
							}
						}
						
						if (curPath == null)
						{
							Log.d(TAG, "Get current root path error");
						}
						else
						{
							showAddSambaDialog(curPath, true);
							
							Toast.makeText(mContext, R.string.samba_connect_error,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(mContext, R.string.samba_open_sub_folder_error,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					mList.clear();
					
					for (SambaFile sf : result)
					{
						// Children inherit the parent's credentials so they can be opened in turn.
						sf.setUserName(mParent.getUserName());
						sf.setPassword(mParent.getPassword());
						mList.add(sf);
					}
					
					mCurPath = mParent;
					notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled(SambaFile[] result)
		{
			// A cancelled task gets no onPostExecute, so the spinner and reload button are restored
			// here.
			onChangedEnd();
		}
		
		/**
		 * cancel(true) can interrupt the background thread; onCancelled then restores the action
		 * bar.
		 */
		@Override
		public void interrupt()
		{
			cancel(true);
		}
	}
	
	/**
	 * Called on the UI thread from onPreExecute.
	 */
	public void onChangedBegin()
	{
		mIsLoading = true;
		mActionBarProgress.setVisibility(View.VISIBLE);
		mBtnRefresh.setVisibility(View.GONE);
	}
	
	public void onChangedEnd()
	{
		mIsLoading = false;
		
		mActionBarProgress.setVisibility(View.GONE);
		mBtnRefresh.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Lets the owner stop a running listing.
	 */
	public void interrupt()
	{
		if (mListSubFileTask != null)
		{
			mListSubFileTask.interrupt();
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Long presses only act at the root, where rows are saved shares. A running listing is
		// cancelled first so its result cannot replace the rows the chosen action refers to.
		if (isAtRoot())
		{
			if (mListSubFileTask != null)
			{
				mListSubFileTask.interrupt();
			}
			
			mLongClickItemPosition = position;
			prepareQuickActionBar();
			mQuickActionBar.show(view);
		}
		
		// At the root the edit/delete bar consumes the press, so no item click follows it.
		return isAtRoot();
	}
	
	protected void prepareQuickActionBar()
	{
		// The bar is built once and reused for later long presses.
		if (mQuickActionBar == null)
		{
			mQuickActionBar = new QuickActionBar(mContext);
			mQuickActionBar.addQuickAction(new QuickAction(mContext,
					R.drawable.quick_rename, R.string.quick_action_edit, ACTION_ID_EDIT));
			mQuickActionBar.addQuickAction(new QuickAction(mContext,
					R.drawable.quick_delete, R.string.quick_action_remove, ACTION_ID_DELETE));
			mQuickActionBar.setOnQuickActionClickListener(this);
		}
	}
	
	@Override
	public void onQuickActionClicked(QuickActionWidget widget, int id)
	{
		// Delete asks first; the confirmation's OK reaches this adapter's onClick(DialogInterface,
		// int). Edit opens the dialog on the stored entry at the pressed row.
		switch (id)
		{
			case ACTION_ID_DELETE:
			{
				ConfirmDialog dlg = new ConfirmDialog(mContext, 0, R.string.hint,
						getContext().getString(R.string.samba_delete_msg), R.string.dialog_button_ok, this);
				dlg.show();
				break;
			}
			case ACTION_ID_EDIT:
			{
				SambaPath samba = mSambaList.get(mLongClickItemPosition - mListView.getHeaderViewsCount());
				showAddSambaDialog(samba, false);
				break;
			}
		}
	}
	
	/**
	 * Removes the stored entry matching the row's path and credentials, then the same index from
	 * mList and mSambaList, which at the root hold the same entries in the same order.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			int pos = mLongClickItemPosition - mListView.getHeaderViewsCount();
			SambaFile curSamba = mList.get(pos);
			SambaPath oldItem = new SambaPath();
			oldItem.setPath(curSamba.getAbsolutePath());
			oldItem.setUserName(curSamba.getUserName());
			oldItem.setPassword(curSamba.getPassword());
			ArrayList<SambaPath> paths = new ArrayList<SambaPath>();
			paths.add(oldItem);
			
			DataProviderManager manager = DataProviderManager.getInstance();
			manager.removeSambaPaths(paths);

			mList.remove(pos);
			mSambaList.remove(pos);
			notifyDataSetChanged();
		}
	}
}
