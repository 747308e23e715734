package com.rensato.player;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import com.rensato.player.common.SystemUtility;
import com.rensato.player.common.Utils;

/**
 * Settings screen on res/xml/configure.xml. Values go to the default SharedPreferences under the
 * keys their readers use; the rows without a value run their action from onPreferenceClick.
 */
public class PlayerPreferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	private static final int REQUEST_CODE_OFFLINE_FOLDER = 1;
	// MoreActivity ends the process on this result.
	private static final int RESULT_RESTART = 101;

	private CheckUpdate mUpdate = null;
	private DownloadFile mDownload = null;
	private ProgressDialog mProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.configure);

		// The player reads these with the device language as default; show and keep the same.
		String sLocale = Locale.getDefault().toString().substring(0, 2);
		for (String key : new String[] {"pref_key_dvd_audio_language", "pref_key_dvd_subtitle_language"}) {
			EditTextPreference language = (EditTextPreference) findPreference(key);
			if (language.getText() == null) {
				language.setText(sLocale);
			}
		}
		// The player parses these with Integer.parseInt; the number fields can still be left empty.
		Preference.OnPreferenceChangeListener notEmpty = new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return ((String) newValue).length() > 0;
			}
		};
		findPreference("pref_key_seek_interval").setOnPreferenceChangeListener(notEmpty);
		findPreference("pref_key_buffer_size").setOnPreferenceChangeListener(notEmpty);

		findPreference("offline_folder").setSummary(DownloadManager.getInstance().getSavePath());
		for (String key : new String[] {"offline_folder", "pref_key_wipe_search_history", "pref_key_remove_guides",
				"pref_key_remove_media_library", "pref_key_check_update"}) {
			findPreference(key).setOnPreferenceClickListener(this);
		}

		if (!getIntent().getBundleExtra("showMediaLibrary").getBoolean("show")) {
			getPreferenceScreen().removePreference(findPreference("pref_key_media_library"));
		}
	}

	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals("offline_folder")) {
			Intent intent = new Intent(this, FileBrowserActivity.class);
			Bundle type = new Bundle();
			type.putInt("index", FileBrowserActivity.TYPE_CHANGE_DIRECTORY);
			intent.putExtra("type", type);
			startActivityForResult(intent, REQUEST_CODE_OFFLINE_FOLDER);
		} else if (key.equals("pref_key_check_update")) {
			mProgressDialog = ProgressDialog.show(this, getString(R.string.title_checking_update),
					getString(R.string.msg_check_update), true, true, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mUpdate.cancel();
						}
					});
			mUpdate = new CheckUpdate(this, mHandler);
			mUpdate.checkNewVersion(true);
		} else {
			confirmWipe(preference);
		}
		return true;
	}

	private void confirmWipe(final Preference preference) {
		ConfirmDialog dialog = new ConfirmDialog(this, 0, 0, preference.getSummary().toString(),
				R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							wipe(preference.getKey());
						}
					}
				});
		dialog.setTitle(preference.getTitle());
		dialog.show();
	}

	private void wipe(String key) {
		DataProviderManager manager = DataProviderManager.getInstance();
		if (key.equals("pref_key_wipe_search_history")) {
			manager.removeAllSearchHistory();
			Toast.makeText(this, R.string.msg_search_history_removed, Toast.LENGTH_SHORT).show();
		} else if (key.equals("pref_key_remove_guides")) {
			manager.deleteAllGuides();
			Toast.makeText(this, R.string.msg_tv_guides_removed, Toast.LENGTH_SHORT).show();
		} else {
			// The open database helper and the loaded lists outlive the file, so the process must restart.
			manager.deleteDatabase();
			Toast.makeText(this, R.string.msg_media_library_removed, Toast.LENGTH_LONG).show();
			setResult(RESULT_RESTART);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_OFFLINE_FOLDER && resultCode == RESULT_OK) {
			// DownloadManager's default ends with '/', and its readers append file names to it.
			String path = data.getStringExtra("path") + "/";
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("offline_folder", path).commit();
			findPreference("offline_folder").setSummary(path);
		}
	}

	private DialogInterface.OnClickListener mDownloadListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Saved where the package installer can read it; DownloadFile shows the progress.
				String url = mUpdate.getUpdateUrl(false);
				mDownload = new DownloadFile(PlayerPreferences.this);
				mDownload.setUrl(url);
				mDownload.setName(getString(R.string.app_name));
				mDownload.setDescription(getString(R.string.title_new_version));
				mDownload.setSavePath(SystemUtility.getExternalStoragePath() + "/" + Utils.getPathFileName(url));
				mDownload.setHandler(mHandler);
				mDownload.download();
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CheckUpdate.MSG_HAS_NEW_VERSION:
				mProgressDialog.dismiss();
				new CheckUpdateLogDialog(PlayerPreferences.this, mUpdate.getChangeLog(), mDownloadListener).show();
				break;
			case CheckUpdate.MSG_NO_NEW_VERSION:
				mProgressDialog.dismiss();
				Toast.makeText(PlayerPreferences.this, R.string.msg_no_new_version, Toast.LENGTH_LONG).show();
				break;
			case CheckUpdate.MSG_NETWORK_ERROR:
				mProgressDialog.dismiss();
				Toast.makeText(PlayerPreferences.this, R.string.msg_check_update_error, Toast.LENGTH_LONG).show();
				break;
			case DownloadFile.NOTIFY_DOWNLOAD_COMPLETE:
				// Progress and failure show in DownloadFile's notification; a finished package is installed.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(mDownload.getSavePath())),
						"application/vnd.android.package-archive");
				startActivity(intent);
				break;
			}
		}
	};
}
