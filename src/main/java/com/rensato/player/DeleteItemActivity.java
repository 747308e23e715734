/*
 * Shows a checkable list of SortItems passed in the launching intent and returns the ids of the
 * checked items with RESULT_OK. Selection is kept in mSelectedList, keyed by row position and
 * parallel to mItemList. The adapter reads it while drawing rows, and row clicks and the
 * select-all button write it. After each change, refreshDeleteCount updates the OK button's count
 * label and the select-all icon.
 */
package com.rensato.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class DeleteItemActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private ArrayList<SortItem> mItemList = null;

	/**
	 * Holds one entry per position from 0 to size−1, and onCreate fills it before any row is
	 * drawn. getView and getSelectedCount unbox the stored values, so a missing position would
	 * throw.
	 */
	private HashMap<Integer, Boolean> mSelectedList = null;

	private ListView mListView = null;

	private DeleteItemAdapter mAdapter = null;

	private Button mOKButton = null;

	private ImageButton mBtnRefresh = null;

	/**
	 * Cached as the row view's tag so recycled rows skip findViewById. onItemClick also reads it
	 * back from the clicked view.
	 */
	public class ViewHolder {
		public CheckBox cb;
		public TextView name;
	}

	public class DeleteItemAdapter extends ArrayAdapter<SortItem> {

		/**
		 * Wraps mItemList, so it can only be built after onCreate has read that list from the
		 * intent.
		 */
		public DeleteItemAdapter() {
			super(DeleteItemActivity.this, R.layout.list_item_delete_item,
					mItemList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view;
			if (convertView == null) {
				view = getLayoutInflater().inflate(
						R.layout.list_item_delete_item, parent, false);
				holder = new ViewHolder();
				holder.cb = (CheckBox) view
						.findViewById(R.id.delete_item_check_box);
				holder.name = (TextView) view
						.findViewById(R.id.delete_item_name);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.name.setText(getItem(position).name);
			// Rebinding the checkbox from the map is needed because a recycled row still shows the
			// previous row's check state.
			holder.cb.setChecked(mSelectedList.get(position));
			return view;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_item);

		// Expects a bundle "delete" holding a parcelable ArrayList "list" and a boolean
		// "show_delete_file". Intent extras of null throw here.
		Bundle b = getIntent().getExtras().getBundle("delete");
		mItemList = b.getParcelableArrayList("list");
		boolean showDeleteFile = b.getBoolean("show_delete_file");
		
		View v = findViewById(R.id.is_delete_file);
		v.setVisibility(showDeleteFile ? View.VISIBLE : View.GONE);
		
		// Every item starts unselected.
		mSelectedList = new HashMap<Integer, Boolean>();
		for (int i = 0; i < mItemList.size(); i++)
			mSelectedList.put(i, false);

		ImageButton btnHome = (ImageButton) findViewById(R.id.ActionBar_Home);
		btnHome.setImageResource(R.drawable.ic_title_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton btnSearch = (ImageButton) findViewById(R.id.ActionBar_Search);
		btnSearch.setVisibility(View.GONE);
		findViewById(R.id.ActionBar_Right_Separator).setVisibility(View.GONE);

		CharSequence title = getTitle();
		TextView tvTitle = (TextView) findViewById(R.id.ActionBar_Title);
		tvTitle.setText(title);

		mAdapter = new DeleteItemAdapter();

		mListView = (ListView) findViewById(R.id.delete_item_list_view);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		Button btnCancel = (Button) findViewById(R.id.delete_item_cancel_button);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mOKButton = (Button) findViewById(R.id.delete_item_ok_button);
		mOKButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				Bundle b = new Bundle();
				ArrayList<Integer> list = new ArrayList<Integer>();
				int count = mItemList.size();
				// Ids are gathered in list order. With nothing selected, the result is still
				// RESULT_OK with an empty list.
				for (int i = 0; i < count; i++) {
					if (mSelectedList.get(i)) {
						list.add(mItemList.get(i).id);
					}
				}
				b.putIntegerArrayList("deleted_list", list);
				// The checkbox state is read whether or not its container was shown.
				b.putBoolean("is_delete_file", ((CheckBox)findViewById(R.id.cb_isDeleteFiles)).isChecked());
				result.putExtras(b);
				setResult(RESULT_OK, result);
				finish();
			}
		});

		mBtnRefresh = (ImageButton) findViewById(R.id.ActionBar_Reload);
		mBtnRefresh.setImageResource(R.drawable.select_all);
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int count = mSelectedList.size();
				// Select everything unless all items are already selected
				boolean isSelectAll = getSelectedCount() != mItemList.size();
				for (int i = 0; i < count; i++) {
					mSelectedList.put(i, isSelectAll);
				}
				refreshDeleteCount();
				mAdapter.notifyDataSetChanged();
			}
		});

		refreshDeleteCount();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Toggling the visible checkbox directly updates the row, so only the map needs syncing
		// and the adapter is not notified.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.cb.toggle();
		mSelectedList.put(position, holder.cb.isChecked());
		refreshDeleteCount();
	}

	private int getSelectedCount() {
		int count = 0;
		// Looks up positions 0 to size−1, which relies on the map's keys being contiguous.
		for (int i = 0; i < mSelectedList.size(); i++) {
			if (mSelectedList.get(i) == true) {
				count++;
			}
		}
		return count;
	}

	private void refreshDeleteCount() {
		String fmt = getString(R.string.button_delete);
		int selectCount = getSelectedCount();
		// button_delete is formatted with the selected count as its single argument.
		String deleteCount = String.format(fmt, selectCount);
		// With an empty list, 0 equals 0, so the select_all icon is shown.
		if (selectCount == mItemList.size()) {
			mBtnRefresh.setImageResource(R.drawable.select_all);
		} else {
			mBtnRefresh.setImageResource(R.drawable.unselect_all);
		}
		mOKButton.setText(deleteCount);
	}
}
