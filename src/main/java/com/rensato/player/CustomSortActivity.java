package com.rensato.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the SortItems passed in the "sort" bundle in their given order and lets the user move
 * each one up or down. OK returns the ids in the new order in "sort_list"; Cancel returns
 * nothing.
 */
public class CustomSortActivity extends Activity {

	private ArrayList<SortItem> mItemList = null;

	private CustomSortAdapter mAdapter = null;

	public class ViewHolder {
		public TextView name;
		public Button up;
		public Button down;
	}

	public class CustomSortAdapter extends ArrayAdapter<SortItem> {

		public CustomSortAdapter() {
			super(CustomSortActivity.this, R.layout.list_item_custom_sort,
					mItemList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view;
			if (convertView == null) {
				view = getLayoutInflater().inflate(
						R.layout.list_item_custom_sort, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.sort_item_name);
				holder.up = (Button) view.findViewById(R.id.sort_item_up);
				holder.down = (Button) view.findViewById(R.id.sort_item_down);
				holder.up.setOnClickListener(mMoveClickListener);
				holder.down.setOnClickListener(mMoveClickListener);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// The position is kept on the buttons because a recycled row moves to another one.
			holder.name.setText(getItem(position).name);
			holder.up.setTag(position);
			holder.up.setEnabled(position > 0);
			holder.down.setTag(position);
			holder.down.setEnabled(position < mItemList.size() - 1);
			return view;
		}
	}

	private View.OnClickListener mMoveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			int target = v.getId() == R.id.sort_item_up ? position - 1 : position + 1;
			mItemList.add(target, mItemList.remove(position));
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_sort_dialog);

		// Throws if the intent has no extras or no "sort" bundle.
		Bundle b = getIntent().getExtras().getBundle("sort");
		mItemList = b.getParcelableArrayList("list");

		ImageButton btnHome = (ImageButton) findViewById(R.id.ActionBar_Home);
		btnHome.setImageResource(R.drawable.ic_title_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.ActionBar_Search).setVisibility(View.GONE);
		findViewById(R.id.ActionBar_Reload).setVisibility(View.GONE);
		findViewById(R.id.ActionBar_Right_Separator).setVisibility(View.GONE);

		TextView tvTitle = (TextView) findViewById(R.id.ActionBar_Title);
		tvTitle.setText(getTitle());

		mAdapter = new CustomSortAdapter();
		ListView listView = (ListView) findViewById(R.id.custom_sort_list_view);
		listView.setAdapter(mAdapter);

		Button btnCancel = (Button) findViewById(R.id.sort_cancel_button);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnOK = (Button) findViewById(R.id.sort_ok_button);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				Bundle b = new Bundle();
				ArrayList<Integer> list = new ArrayList<Integer>();
				// The result holds SortItem ids in their new order.
				for (SortItem item : mItemList) {
					list.add(item.id);
				}
				b.putIntegerArrayList("sort_list", list);
				result.putExtras(b);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
