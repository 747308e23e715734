/*
 * Follows the feedback path from the more screen into the log sender and checks that the attached
 * log holds a line this test wrote to the Android log. The nanoTime suffix makes the line unique,
 * so a line left by an earlier run cannot satisfy the check. The async executor is replaced with
 * Runnable::run, so log collection finishes inside the click, before the looper is idled.
 */
package com.rensato.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SendLogActivityTest {

	@Test
	public void feedbackWithCollectLogAttachesTheAppLog() throws Exception {
		String line = "feedback test " + System.nanoTime();
		Log.i("SendLogActivityTest", line);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		ListView list = (ListView) more.findViewById(R.id.lv_content);
		// Row 6 of the more list is expected to start the feedback screen, and the intent it
		// starts is reused to build SendLogActivity.
		list.performItemClick(list.getChildAt(6), 6, 6);
		Intent feedback = shadowOf(more).getNextStartedActivity();

		SendLogActivity send = Robolectric.buildActivity(SendLogActivity.class, feedback).setup().get();
		((EditText) send.findViewById(R.id.editTextDescription)).setText("Playback stops");
		((CheckBox) send.findViewById(R.id.checkBoxCollectLog)).setChecked(true);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		send.findViewById(R.id.send_log_ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The started intent wraps the mail intent in EXTRA_INTENT, and the mail intent's
		// EXTRA_STREAM points at the written log file.
		Intent mail = shadowOf(send).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		String log = new String(Files.readAllBytes(Paths.get(attached.getPath())), StandardCharsets.UTF_8);
		// The log file is expected to hold the info entry in the "I/tag: message" form.
		assertTrue(log.contains("I/SendLogActivityTest: " + line));
	}
}
