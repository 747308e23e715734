/*
 * Checks the codec flow on first launch. With the local catalogue server started, the activity
 * opens a download prompt. The test confirms it and waits until LibraryName can find the installed
 * codec.
 */
package com.rensato.player;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.rensato.player.common.LibraryName;
import com.rensato.player.host.StandInServer;

import org.junit.After;
import com.rensato.player.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCodecTest {

	// Frees port 80 for the other tests' own servers.
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void downloadButtonInstallsCodecWhereLibraryNameFindsIt() throws Exception {
		StandInServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No codec yet: MainActivity asks to download it.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive click only starts the install, so the library path is polled until it is
		// non-null. Without this wait, the assertion would race the download.
		Device.runWhile(() -> LibraryName.getLibPath(activity) == null);
		assertNotNull(LibraryName.getLibPath(activity));
	}
}
