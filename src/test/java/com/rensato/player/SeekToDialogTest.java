/*
 * Checks how the seek dialog turns its hour, minute and second pickers into a time in
 * milliseconds, and what it does with a time past the end of the media. show opens the dialog on a
 * bare activity, and its listener copies getTimeMs into mSeekTo only when the positive button is
 * pressed.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeekToDialogTest {
	/**
	 * A one-element array lets the anonymous listener write the result; -1 means the positive
	 * button has not been pressed yet.
	 */
	private final long[] mSeekTo = { -1 };

	private SeekToDialog show(long curPos, long duration) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SeekToDialog dlg = new SeekToDialog(activity, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) mSeekTo[0] = ((SeekToDialog) dialog).getTimeMs();
			}
		}, curPos, duration);
		dlg.show();
		return dlg;
	}

	private static void click(SeekToDialog dlg, int pickerId, int buttonId) {
		dlg.findViewById(pickerId).findViewById(buttonId).performClick();
	}

	@Test
	public void pickersGiveTheTimeItSeeksTo() {
		// Starting at 61500 ms the pickers show 0:01:01. Hour +1, minute -1 and second -2 give 1,
		// 0 and then 59 after the wrap, which is 1:00:59. The expected 3659000 shows the 500 ms
		// remainder is dropped.
		SeekToDialog dlg = show(61500, 2 * 3600 * 1000);
		click(dlg, R.id.hour_number_picker, R.id.increment);
		click(dlg, R.id.minute_number_picker, R.id.decrement);
		click(dlg, R.id.second_number_picker, R.id.decrement);
		click(dlg, R.id.second_number_picker, R.id.decrement); // wraps from 0 to 59
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals((3600 + 59) * 1000L, mSeekTo[0]);
	}

	@Test
	public void aTimePastTheEndResetsToTheCurrentPosition() {
		// With a 90 s duration, raising the hour to 1 passes the end, so the hour picker returns
		// to "00" and getTimeMs gives the starting 61000.
		SeekToDialog dlg = show(61000, 90 * 1000);
		click(dlg, R.id.hour_number_picker, R.id.increment);
		View hour = dlg.findViewById(R.id.hour_number_picker);
		assertEquals("00", ((TextView) hour.findViewById(R.id.timepicker_input)).getText().toString());
		assertEquals(61000, dlg.getTimeMs());
	}
}
