/*
 * The activity only assembles the screen and forwards to SambaListAdapter: it sets the layout,
 * creates the adapter, adds the add-share header, then routes header clicks, back presses and
 * destruction to the adapter, which keeps the folder navigation.
 */
package com.rensato.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Samba shares screen. The adapter lists the saved shares and their folders and handles the
 * action bar, item clicks and long clicks; the list header adds a share.
 */
public class SambaActivity extends Activity implements View.OnClickListener {
	private SambaListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_samba_list);
		((TextView) findViewById(R.id.ActionBar_Title)).setText(R.string.samba_ftp);

		// Must follow setContentView, because the adapter's constructor looks up the action bar
		// views and the list on this activity.
		mAdapter = new SambaListAdapter(this, R.layout.list_item_samba);

		ListView listView = (ListView) findViewById(R.id.SambaActivity_ListView);
		// Added as not selectable, so its clicks come here and never reach the adapter, which
		// does not skip headers.
		View header = getLayoutInflater().inflate(R.layout.text_add_samba_layout, listView, false);
		header.setOnClickListener(this);
		listView.addHeaderView(header, null, false);
		// The one adapter is both the data source and the click and long-click listener, so rows
		// and their actions always come from the same object.
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(mAdapter);
		listView.setOnItemLongClickListener(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// Only the header registers this listener, so any click that reaches here means add a
		// share.
		mAdapter.showAddSambaDialog();
	}

	@Override
	public void onBackPressed() {
		// Inside a share, back goes up one folder; at the root it leaves the screen.
		if (!mAdapter.back()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// The adapter is told first, while the activity is still alive.
		mAdapter.interrupt();
		super.onDestroy();
	}
}
