/*
 * Checks that LibraryName.getLibrayName picks the NEON build on ARM hosts and the armv5te build on
 * all others.
 */
package com.rensato.player.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryNameTest {

	// x86 has none of the ARM features; every 64-bit Arm has ARMv8 with NEON (asimd)
	@Test
	public void choosesTheLibraryForThisMachine() {
		// Matches aarch64 and any arch that starts with arm; amd64 or x86_64 expects armv5te.
		boolean arm = System.getProperty("os.arch").matches("aarch64|arm.*");
		assertEquals(arm ? "dsplayer_armv7a_neon" : "dsplayer_armv5te", LibraryName.getLibrayName());
	}
}
