/*
 * Hosts the local media list and leaves almost all work to VideoListAdapter, which it uses as the
 * list adapter, item click and long-click listener and options menu handler. It also routes the
 * results of the delete and custom sort screens back into the adapter.
 */
package com.rensato.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class VideoListActivity extends Activity {
	private VideoListAdapter mAdapter;
	private ListView mListView;
	private TextView mTvActionTitle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_list);
		mTvActionTitle = (TextView) findViewById(R.id.ActionBar_Title);
		mTvActionTitle.setText(getString(R.string.local_file));

		// The adapter constructor finds action bar views with findViewById and starts loading, so
		// setContentView must come first.
		mAdapter = new VideoListAdapter(this, R.layout.list_item_videolist_thumbs);
		mListView = (ListView) findViewById(R.id.VideoListActivity_ListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnItemLongClickListener(mAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		getMenuInflater().inflate(R.menu.video_list_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The adapter gets the first chance; items it does not handle go to the default handling.
		boolean ret = mAdapter.onOptionsItemSelected(item);
		if (!ret) {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The codes come from the adapter's startDeleteItemActivity and startCustomSortActivity.
		if (requestCode == ActivityBase.REQUEST_CODE_DELETE_ITEM && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			ArrayList<Integer> deletedList = bundle.getIntegerArrayList("deleted_list");
			// When the extra is missing the default is true, so the files are deleted from disk as
			// well.
			boolean isDeleteFile = bundle.getBoolean("is_delete_file", true);
			mAdapter.deleteList(deletedList, isDeleteFile);
		}
		else if (requestCode == ActivityBase.REQUEST_CODE_CUSTOM_SORT && resultCode == RESULT_OK) {
			ArrayList<Integer> sortList = data.getExtras().getIntegerArrayList("sort_list");
			mAdapter.sortListById(sortList);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
