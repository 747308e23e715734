/*
 * Drives PlayerPreferences through its list rows and the dialogs or activities those rows open,
 * then checks the effect on other screens. open builds the activity with the same
 * "showMediaLibrary" extra MoreListAdapter passes. click finds a preference's row by identity and
 * clicks it. Results from started activities are fed back by hand with receiveResult, and dialogs
 * are reached through ShadowDialog.getLatestDialog. The After hook stops StandInServer, which only
 * the update check starts.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensato.player.host.StandInServer;

import org.junit.After;
import com.rensato.player.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlayerPreferencesTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	// As MoreListAdapter starts it.
	private static PlayerPreferences open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerPreferences.class);
		Bundle show = new Bundle();
		// The "show" flag is wrapped in a Bundle under "showMediaLibrary", not put straight on the
		// intent.
		show.putBoolean("show", true);
		intent.putExtra("showMediaLibrary", show);
		return Robolectric.buildActivity(PlayerPreferences.class, intent).setup().get();
	}

	/**
	 * Compares the adapter's items with the preference by identity. Every matching row is clicked
	 * with a null view, which is enough for the preference's own click handling.
	 */
	private static void click(PlayerPreferences prefs, String key) {
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// No row matches a key whose preference is absent, and nothing is clicked then.
			if (list.getAdapter().getItem(i) == prefs.findPreference(key)) {
				list.performItemClick(null, i, 0);
			}
		}
	}

	@Test
	public void audioOnlySearchTypeMakesLocalListShowAudioOnly() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		// Two empty files, one video and one audio, so a filter by type leaves exactly one.
		new FileOutputStream(new File(dir, "clip.mp4")).close();
		new FileOutputStream(new File(dir, "song.mp3")).close();
		PlayerPreferences prefs = open();
		click(prefs, "pref_key_search_file_type");
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		// Index 2 in the type list is "Audio only". The assertion guards the index clicked next.
		assertEquals("Audio only", types.getListView().getAdapter().getItem(2).toString());
		shadowOf(types).clickOnItem(2);
		// ListPreference dismisses through a post on the dialog's decor view, which Robolectric does not attach.
		types.dismiss();
		// Idling runs the work the choice posted, so the setting is stored before the video list
		// is built.
		shadowOf(Looper.getMainLooper()).idle();

		VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		ListView list = (ListView) videos.findViewById(R.id.VideoListActivity_ListView);
		// The list fills asynchronously and is polled until non-empty.
		Device.runWhile(() -> list.getAdapter().getCount() == 0);
		assertEquals(1, list.getAdapter().getCount());
		// The single remaining row must name the audio file.
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.media_file_name);
		assertEquals("song.mp3", name.getText().toString());
	}

	@Test
	public void checkForUpdateShowsNewVersionChangeLog() throws Exception {
		// The update check needs the catalogue server to answer.
		StandInServer.start();
		PlayerPreferences prefs = open();
		click(prefs, "pref_key_check_update");
		// The check runs in the background, so the test polls until the latest dialog is a
		// CheckUpdateLogDialog.
		Device.runWhile(() -> !(ShadowDialog.getLatestDialog() instanceof CheckUpdateLogDialog));
		Dialog log = ShadowDialog.getLatestDialog();
		assertTrue(log instanceof CheckUpdateLogDialog);
		// The change log is a WebView, the first child of the dialog's custom frame.
		WebView page = (WebView) ((ViewGroup) log.findViewById(android.R.id.custom)).getChildAt(0);
		// The HTML passed to loadDataWithBaseURL must include the new version's heading.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h3>Version 1.3</h3>"));
	}

	@Test
	public void chosenDownloadFolderIsStoredWithTrailingSlash() {
		PlayerPreferences prefs = open();
		click(prefs, "offline_folder");
		// Clicking the folder row starts FileBrowserActivity, built here from that intent.
		Intent browse = shadowOf(prefs).getNextStartedActivity();
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
		browser.findViewById(R.id.file_browser_ok_button).performClick();
		// Robolectric does not deliver results between activities on its own, so the browser's
		// result code and intent are handed back to the preferences.
		shadowOf(prefs).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		// Confirming at the external storage root must store that path with a trailing slash
		// added.
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/", DownloadManager.getInstance().getSavePath());
	}

	@Test
	public void removingMediaLibraryReturnsRestartResult() {
		PlayerPreferences prefs = open();
		click(prefs, "pref_key_remove_media_library");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work posted after confirmation set the result and finish the screen.
		shadowOf(Looper.getMainLooper()).idle();
		// 101 is the result code the caller receives, and the screen must also be finishing.
		assertEquals(101, shadowOf(prefs).getResultCode());
		assertTrue(prefs.isFinishing());
	}

	@Test
	public void decoderChosenForATypePlaysItsFiles() throws Exception {
		Device.setUp();
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		new FileOutputStream(new File(dir, "clip.mkv")).close();
		PlayerPreferences prefs = open();
		ListView settings = prefs.getListView();
		// The decode-mode row is found by title rather than key, and clicking it starts
		// CustomDecodeModeActivity.
		for (int i = 0; i < settings.getAdapter().getCount(); i++) {
			Object row = settings.getAdapter().getItem(i);
			if (prefs.getString(R.string.pref_decode_mode_title).equals(((Preference) row).getTitle())) {
				settings.performItemClick(null, i, 0);
			}
		}
		CustomDecodeModeActivity modes = Robolectric.buildActivity(CustomDecodeModeActivity.class,
				shadowOf(prefs).getNextStartedActivity()).setup().get();
		ListView types = modes.getListView();
		int mkv = 0;
		// Rows are built one by one until the one labelled "mkv" is found. The type must be
		// listed.
		while (!"mkv".equals(((TextView) types.getAdapter().getView(mkv, null, types).findViewById(R.id.decodeModeText)).getText())) {
			mkv++;
		}
		types.performItemClick(null, mkv, 0);
		// Item 2 of the chooser dialog sets the "Software" mode, which the row must then show.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		TextView mode = (TextView) types.getAdapter().getView(mkv, null, types).findViewById(R.id.textViewMode);
		assertEquals("Software", mode.getText().toString());

		VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		ListView files = (ListView) videos.findViewById(R.id.VideoListActivity_ListView);
		Device.runWhile(() -> files.getAdapter().getCount() == 0);
		// The single listed file is clicked with a real row view. Its player intent is then built,
		// so the chosen mode reaches MediaPlayerManager.
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
		Robolectric.buildActivity(PlayerActivity.class, shadowOf(videos).getNextStartedActivity()).setup();
		assertEquals(MediaPlayerManager.DECODER_MODE_SOFTWARE, MediaPlayerManager.getInstance().getDecodeMode());

		// Builds the screen's options menu with ListScreensTest's helper, so its items can be
		// selected.
		Menu menu = ListScreensTest.optionsMenu(modes);
		// Choosing the default entry must reset the mkv row to "Auto".
		modes.onOptionsItemSelected(menu.findItem(R.id.menu_decode_mode_default));
		mode = (TextView) types.getAdapter().getView(mkv, null, types).findViewById(R.id.textViewMode);
		assertEquals("Auto", mode.getText().toString());
		// After the reset, the per-file decode mode stored for the mkv file reads back as 0.
		assertEquals(0, DecodeModeManager.getInstance().getDecodeMode(new File(dir, "clip.mkv").getPath()));
	}
}
