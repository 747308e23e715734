/*
 * An Android screen that lets the user pick a subtitle file, an XML file or a directory, and
 * returns the chosen path to the caller. The mode comes in through the launching intent and is
 * passed to FileBrowserAdapter. The adapter lists the folders, handles taps and the back key, and
 * sets the activity result. The buttons here only finish the screen, or ask the adapter to record
 * the current directory first.
 */
package com.rensato.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.player.common.SystemUtility;

public class FileBrowserActivity extends Activity {
	public static final int TYPE_SUBTITLE_FILE_SELECT = 0;
	public static final int TYPE_VIDEO_FOLDER_SELECT = 1;
	public static final int TYPE_XML_FILE_SELECT = 2;
	public static final int TYPE_XML_DIR_SELECT = 3;
	public static final int TYPE_CHANGE_DIRECTORY = 4;

	private FileBrowserAdapter mFileAdapter;
	private ListView mFileList;
	private int mCurrentType = TYPE_SUBTITLE_FILE_SELECT;

	/**
	 * Indexed by the TYPE_ constants, so the order must stay 0 to 4; a type index outside that
	 * range throws at setTitle.
	 */
	private static final int[] TITLE_IDS = { R.string.activity_subtitle_file_browser_title, R.string.text_add_directory,
			R.string.text_import_stream_xml, R.string.text_emport_stream_xml, R.string.text_change_directory };

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// The mode is nested as extras, then a Bundle under "type", then an int under "index";
			// if any level is absent, subtitle file selection is kept.
			Bundle typeBundle = bundle.getBundle("type");
			if (typeBundle != null)
				mCurrentType = typeBundle.getInt("index");
		}

		setContentView(R.layout.activity_directory_browser);

		setTitle(TITLE_IDS[mCurrentType]);

		// This must follow setContentView, because the adapter's constructor already lists the
		// directory and writes the path into a TextView of this layout.
		mFileAdapter = new FileBrowserAdapter(this, SystemUtility.getExternalStoragePath(), mCurrentType);

		mFileList = (ListView) findViewById(R.id.file_list);
		mFileList.setAdapter(mFileAdapter);
		mFileList.setOnItemClickListener(mFileAdapter);

		ImageButton btnHome = (ImageButton) findViewById(R.id.ActionBar_Home);
		btnHome.setImageResource(R.drawable.ic_title_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileBrowserActivity.this.finish();
			}
		});

		ImageButton btnRefresh = (ImageButton) findViewById(R.id.ActionBar_Reload);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFileAdapter.refresh();
			}
		});
		((ImageButton) findViewById(R.id.ActionBar_Search)).setVisibility(View.GONE);
		findViewById(R.id.ActionBar_Right_Separator).setVisibility(View.GONE);

		CharSequence title = getTitle();
		TextView tvTitle = (TextView) findViewById(R.id.ActionBar_Title);
		tvTitle.setText(title);

		Button btnOK = (Button) findViewById(R.id.file_browser_ok_button);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In subtitle mode a file has to be tapped, so OK only shows a hint. The directory
				// modes pass null so the adapter returns the directory currently shown. XML file
				// mode has no case because its button panel is hidden below.
				switch (mCurrentType) {
				case TYPE_SUBTITLE_FILE_SELECT:
					Toast.makeText(FileBrowserActivity.this, R.string.msg_select_a_file, Toast.LENGTH_LONG).show();
					break;
				case TYPE_VIDEO_FOLDER_SELECT:
				case TYPE_XML_DIR_SELECT:
				case TYPE_CHANGE_DIRECTORY:
					mFileAdapter.setResultPath(null);
					FileBrowserActivity.this.finish();
				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.file_browser_cancel_button);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileBrowserActivity.this.finish();
			}
		});

		if (mCurrentType == TYPE_XML_FILE_SELECT) {
			LinearLayout panel = (LinearLayout) findViewById(R.id.file_browser_button_panel);
			panel.setVisibility(View.GONE);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back goes up one folder through the adapter; only at "/" does the adapter decline, and
		// the default handling closes the screen.
		boolean isHandled = mFileAdapter.onKey(null, keyCode, keyEvent);
		return isHandled ? true : super.onKeyDown(keyCode, keyEvent);
	}

}
