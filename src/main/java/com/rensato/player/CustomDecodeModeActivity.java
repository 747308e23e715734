package com.rensato.player;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensato.player.DecodeModeManager.MediaTypeDecodeMode;

/**
 * Lists the decode mode of each file type and stream protocol that DecodeModeManager holds. A tap
 * on a row chooses that type's mode; the options menu sets every type to hardware or software
 * decoding, or brings back the built-in modes. Each change is saved at once.
 */
public class CustomDecodeModeActivity extends ListActivity {
	private DecodeModeManager mDecodeModeManager = DecodeModeManager.getInstance();
	private DecodeModeAdapter mAdapter = null;
	/**
	 * Mode names indexed by mode: 0 auto, 1 hardware, 2 software, 3 compatible.
	 */
	private String[] mModeNames = null;

	private class DecodeModeAdapter extends ArrayAdapter<MediaTypeDecodeMode> {

		public DecodeModeAdapter() {
			// The manager's live list: loadDefaultList refills the same list.
			super(CustomDecodeModeActivity.this, R.layout.list_item_custom_decode_mode,
					mDecodeModeManager.getDecodeModeList());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.list_item_custom_decode_mode, parent, false);
			}
			MediaTypeDecodeMode item = getItem(position);
			((TextView) view.findViewById(R.id.decodeModeText)).setText(item.type);
			((TextView) view.findViewById(R.id.textViewMode)).setText(mModeNames[item.mode]);
			return view;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_decode_mode);

		mModeNames = new String[] { getString(R.string.txt_decode_mode_auto),
				getString(R.string.txt_decode_mode_hardware),
				getString(R.string.txt_decode_mode_software),
				getString(R.string.txt_decode_mode_compatible) };
		mAdapter = new DecodeModeAdapter();
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final MediaTypeDecodeMode item = mAdapter.getItem(position);
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_select_decode_type)
				.setSingleChoiceItems(mModeNames, item.mode, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						item.mode = which;
						saveAndShow();
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.decode_mode_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_all_hardware_decoding:
			setAllModes(MediaPlayerManager.DECODER_MODE_HARDWARE);
			break;
		case R.id.menu_all_soft_decoding:
			setAllModes(MediaPlayerManager.DECODER_MODE_SOFTWARE);
			break;
		case R.id.menu_decode_mode_default:
			mDecodeModeManager.loadDefaultList();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		saveAndShow();
		return true;
	}

	private void setAllModes(int mode) {
		for (MediaTypeDecodeMode item : mDecodeModeManager.getDecodeModeList()) {
			item.mode = mode;
		}
	}

	private void saveAndShow() {
		mDecodeModeManager.save();
		mAdapter.notifyDataSetChanged();
	}
}
