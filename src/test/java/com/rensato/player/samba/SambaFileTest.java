/*
 * Lists a live SMB server through SambaFile: the root must show the media share as a folder, the
 * share must hold one folder and one 144-byte file, and that folder must hold one file.
 */
package com.rensato.player.samba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Needs stubs/samba/start-smbd running (the share "media" on 127.0.0.1)
@RunWith(RobolectricTestRunner.class)
public class SambaFileTest {

	@Test
	public void listsTheSharesFoldersAndFiles() {
		boolean share = false;
		// share becomes true once any entry is a directory named media, whatever order the entries
		// come in.
		for (SambaFile f : new SambaFile("smb://127.0.0.1").listFiles())
			share |= f.getName().equals("media") && f.isDirectory();
		assertTrue(share);

		SambaFile[] files = new SambaFile("smb://127.0.0.1/media").listFiles();
		assertEquals(2, files.length);
		// The test does not rely on the listing order: isDirectory tells the folder from the file.
		SambaFile series = files[0].isDirectory() ? files[0] : files[1];
		SambaFile clip = files[0].isDirectory() ? files[1] : files[0];
		assertEquals("smb://127.0.0.1/media/Series", series.getAbsolutePath());
		assertEquals("clip.mp4", clip.getName());
		assertTrue(clip.isFile());
		assertEquals(144, clip.length());

		SambaFile[] episodes = series.listFiles();
		assertEquals(1, episodes.length);
		assertEquals("episode1.mp4", episodes[0].getName());
	}
}
