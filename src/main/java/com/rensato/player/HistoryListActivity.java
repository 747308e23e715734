/*
 * Hosts the play-history list: HistoryListAdapter supplies the rows and handles item clicks, long
 * clicks and the options menu, while this activity owns the lifecycle hooks. The list is reread
 * each time the activity starts, and the result of the item-deletion screen is passed back to the
 * adapter.
 */
package com.rensato.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryListActivity extends Activity {
	private HistoryListAdapter mAdapter;
	private TextView mTvActionTitle = null;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		
		mTvActionTitle = (TextView)findViewById(R.id.ActionBar_Title);
		mTvActionTitle.setText(getString(R.string.play_history));

		// The adapter looks up action-bar and empty-label views in this activity, so it must be
		// created after setContentView.
		mAdapter = new HistoryListAdapter(this, R.layout.list_item_history_list);

		mListView = (ListView)findViewById(R.id.HistoryActivity_ListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnItemLongClickListener(mAdapter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so history changed while the activity was stopped is reread.
		mAdapter.resortList();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// HistoryListAdapter starts DeleteItemActivity with this request code.
		if (requestCode == ActivityBase.REQUEST_CODE_DELETE_ITEM) {         // return from "Delete by item" only
			if (resultCode == Activity.RESULT_OK) {
				Bundle extra = data.getExtras();
				ArrayList<Integer> selectedList = extra.getIntegerArrayList("deleted_list");
				// When the flag is absent, file deletion defaults to true.
				boolean isDeleteFile = extra.getBoolean("is_delete_file", true);
				mAdapter.deleteList(selectedList, isDeleteFile);
			}
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = mAdapter.onOptionsItemSelected(item);
		
		// HistoryListAdapter.onOptionsItemSelected returns false even after handling an item, so
		// the superclass call runs for every selection.
		if (result == false) result = super.onOptionsItemSelected(item);
		return result;
	}
}
