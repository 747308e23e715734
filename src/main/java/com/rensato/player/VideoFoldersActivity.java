/*
 * Lets the user edit the media directory list held by the application's DataProviderManager,
 * keeping all edits in the list adapter until OK is pressed. onCreate fills the adapter from the
 * stored directories. Tapping a row asks for confirmation and then removes it. The add button
 * opens FileBrowserActivity, and onActivityResult appends the chosen path unless it is already
 * listed. OK compares the adapter with the directories read at start and sends only the
 * differences to addDirectories and removeDirectories, while Cancel just finishes.
 */
package com.rensato.player;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.player.common.SystemUtility;

import java.util.ArrayList;

public class VideoFoldersActivity extends ListActivity implements View.OnClickListener{
	private FolderListAdapter mAdapter = null;
	/**
	 * Directories read in onCreate; OK compares the edited list against this, and when it is null
	 * every listed path counts as new.
	 */
	private ArrayList<String> mOriginalDirs = null;
	private DataProviderManager mDataManager;
	/**
	 * Row chosen by the last item click, kept for the confirm listener because the dialog callback
	 * does not receive the position.
	 */
	private int mLastDirectoryPos = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference_video_folders);
		
		mAdapter = new FolderListAdapter(this,android.R.layout.simple_list_item_1);
		setListAdapter(mAdapter);
		
		// The application object must be a DataProviderManager, or this cast throws.
		mDataManager = (DataProviderManager) getApplication();
		mOriginalDirs = mDataManager.getDirectories();
		if(mOriginalDirs != null){
			for(String dir : mOriginalDirs)
				mAdapter.add(dir);
		}
		
		Button btnOK = (Button)findViewById(R.id.video_folders_ok_button);
		btnOK.setOnClickListener(this);
		Button btnCancel = (Button)findViewById(R.id.video_folders_cancel_button);
		btnCancel.setOnClickListener(this);
		Button btnAdd = (Button)findViewById(R.id.add_folder_button);
		btnAdd.setOnClickListener(this);
		
		ListView lv = getListView();
		lv.setOnItemClickListener(mDirItemClickListener);
	}
	
	
	private AdapterView.OnItemClickListener mDirItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mLastDirectoryPos = position;
			// Each tap only asks; the row is removed in mConfirmDlgClickListener once the user
			// confirms.
			ConfirmDialog dlg = new ConfirmDialog(VideoFoldersActivity.this, 0, R.string.app_name, getString(R.string.msg_delete_media_directory), R.string.dialog_button_ok, mConfirmDlgClickListener);
			dlg.show();
		}
	};
	
	private DialogInterface.OnClickListener mConfirmDlgClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE){
				// Removal is by value; duplicates cannot reach the adapter through
				// onActivityResult, so the looked-up path is the tapped row.
				String path = mAdapter.getItem(mLastDirectoryPos);
				mAdapter.remove(path);
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.video_folders_ok_button:{
			int count = mAdapter.getCount();
			ArrayList<String> dirs = new ArrayList<String>();
			for(int i = 0; i < count; ++i)
				dirs.add(mAdapter.getItem(i));
			
			// Find directories which user has been added and deleted.
			ArrayList<String> newDirList = new ArrayList<String>();
			ArrayList<String> deleteDirList = new ArrayList<String>();
			String[] newDirs = null;
			String[] deleteDirs = null;
			// Two-way difference: with original [A, B] and edited [B, C], newDirs is [C] and
			// deleteDirs is [A]; an empty difference leaves its array null so the manager is not
			// called for it.
			if(mOriginalDirs != null){
				for(String path : dirs){
					if(!mOriginalDirs.contains(path)){
						newDirList.add(path);
					}
				}
				if(newDirList.size() > 0){
					newDirs = newDirList.toArray(new String[0]);
				}
				
				for(String path: mOriginalDirs){
					if(!dirs.contains(path)){
						deleteDirList.add(path);
					}
				}
				if(deleteDirList.size() > 0){
					deleteDirs = deleteDirList.toArray(new String[0]);
				}
			}else{
				// All directories are new folders.
				newDirs = dirs.toArray(new String[0]);
			}
			
			// Update directory list
			if(newDirs != null){
				mDataManager.addDirectories(newDirs);
			}
			if(deleteDirs != null){
				mDataManager.removeDirectories(deleteDirs);
				// If user deleted all directories, reset it with the external storage path to prevent user from seeing an empty list.
				if(mOriginalDirs.size() == deleteDirs.length && newDirs == null){
					newDirs = new String[1];
					newDirs[0] = SystemUtility.getExternalStoragePath();
					mDataManager.addDirectories(newDirs);
				}
			}
			
			finish();
			break;
		}
		case R.id.video_folders_cancel_button:
			finish();
			break;
		case R.id.add_folder_button:{
			Intent intent = new Intent(this,	FileBrowserActivity.class);
			Bundle bundle = new Bundle();
			// The browser reads the mode from "index" inside the "type" bundle; request code 1 is
			// what onActivityResult checks.
			bundle.putInt("index", FileBrowserActivity.TYPE_VIDEO_FOLDER_SELECT);
			intent.putExtra("type", bundle);
			startActivityForResult(intent,1);
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1 && resultCode == RESULT_OK){
			String path = data.getExtras().getString("path");
			
			int count = mAdapter.getCount();
			for(int i =0; i < count; ++i){
				// The duplicate check ignores case, so "/sdcard/Movies" matches "/SDCARD/movies";
				// returning after the toast also skips super.onActivityResult.
				if(path.equalsIgnoreCase(mAdapter.getItem(i))){
					String fmt = getString(R.string.msg_directory_is_exists);
					String msg = String.format(fmt, path);
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			mAdapter.add(path);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from opening search on this screen.
		return false;
	}


	/**
	 * Shows each path string in text1 of simple_list_item_1, reusing convertView when one is
	 * given.
	 */
	public class FolderListAdapter extends ArrayAdapter<String>{
		public FolderListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
	
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			textView.setText(getItem(position));
	
			return view;
		}
	}
}
