/*
 * Drives the network share screen against a share served on the local machine. savedShare adds the
 * share through the dialog raised by the list's first row, which leaves that add row at position 0
 * and the share at position 1. The tests then open the share and poll with Device.runWhile until
 * the reload button is visible again, which marks the end of a listing. Rows are read by inflating
 * fresh views from the adapter rather than from the laid-out list.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rensato.player.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Needs stubs/samba/start-smbd running (the share "media" on 127.0.0.1)
@RunWith(RobolectricTestRunner.class)
public class SambaActivityTest {

	/**
	 * Asks the adapter for a new view of the given position and reads one text field from it, so
	 * it works whether or not the list has laid out that row.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Saves the served share through the add row; returns the list, the share in row 1. */
	private static ListView savedShare(SambaActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.SambaActivity_ListView);
		list.getAdapter().getView(0, null, list).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.path_et)).setText("127.0.0.1/media/");
		// Confirming saves the share, and the idle lets the saved entry reach the adapter. The
		// typed path ends in a slash, which the name listed in row 1 lacks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	@Test
	public void savedShareListsTheServedFolder() throws Exception {
		SambaActivity activity = Robolectric.buildActivity(SambaActivity.class).setup().get();
		ListView list = savedShare(activity);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("127.0.0.1/media", row(list, 1, R.id.media_file_name));

		// Clicking row 1 opens the share. Once the listing ends the adapter holds three rows: the
		// first row plus the folder and the clip served in the share.
		list.performItemClick(null, 1, 1);
		View reload = activity.findViewById(R.id.ActionBar_Reload);
		Device.runWhile(() -> reload.getVisibility() != View.VISIBLE);
		assertEquals(3, list.getAdapter().getCount());
		// The folder and the clip may come back in either order, so clip is 1 or 2 and the folder
		// sits at 3 - clip; for example, a clip at row 2 puts "Series" at row 1.
		int clip = row(list, 1, R.id.media_file_name).equals("clip.mp4") ? 1 : 2;
		assertEquals("Series", row(list, 3 - clip, R.id.media_file_name));
		// This field joins the extension with a formatted size, and the served clip is expected to
		// report 144 bytes.
		assertEquals("mp4 | 144.0B", row(list, clip, R.id.media_file_extension_size));
	}

	@Test
	public void longPressOnAShareOnlyShowsItsActions() throws Exception {
		SambaActivity activity = Robolectric.buildActivity(SambaActivity.class).setup().get();
		ListView list = savedShare(activity);
		// A long press on the share row must show the popup and leave the reload button visible,
		// which these tests read as no listing in progress.
		ListScreensTest.longPress(list, 1);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ActionBar_Reload).getVisibility());
	}

	@Test
	public void shareOpensAfterALongPressStoppedItsListing() throws Exception {
		SambaActivity activity = Robolectric.buildActivity(SambaActivity.class).setup().get();
		ListView list = savedShare(activity);
		list.performItemClick(null, 1, 1);
		// The long press arrives while the listing started by the click just before it is still
		// running. The test then checks that a second click still opens the share fully, ending
		// with three rows.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		View reload = activity.findViewById(R.id.ActionBar_Reload);
		Device.runWhile(() -> reload.getVisibility() != View.VISIBLE);
		list.performItemClick(null, 1, 1);
		Device.runWhile(() -> reload.getVisibility() != View.VISIBLE);
		assertEquals(3, list.getAdapter().getCount());
	}
}
