/*
 * Stores a SambaPath with a non-ASCII password through the DatabaseProvider singleton, then checks
 * both sides of the encryption. The password must come back unchanged through getSambaPaths, and
 * the raw samba_paths row, read with SQL that bypasses the provider, must not hold it as plain
 * text.
 */
package com.rensato.player.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.rensato.player.DatabaseProvider;
import com.rensato.player.stream.SambaPath;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

	// DatabaseProvider stores the samba password encrypted as text and reads it back
	@Test
	public void sambaPasswordRoundTripsThroughTheDatabase() {
		String path = "smb://127.0.0.1/crypto-test/";
		SambaPath samba = new SambaPath();
		samba.setPath(path);
		samba.setUserName("guest");
		// The ä takes more than one byte in UTF-8, so a round trip that mixed up character sets
		// could not give the same text back.
		samba.setPassword("pässwort 1");
		ArrayList<SambaPath> list = new ArrayList<SambaPath>();
		list.add(samba);
		DatabaseProvider db = DatabaseProvider.getInstance();
		db.addSambaPaths(list);

		for (SambaPath read : db.getSambaPaths()) {
			if (read.getPath().equals(path)) {
				assertEquals("pässwort 1", read.getPassword());
			}
		}
		// mDBHelper is private, so Robolectric's ReflectionHelpers reads it to reach the database
		// directly.
		SQLiteOpenHelper helper = ReflectionHelpers.getField(db, "mDBHelper");
		Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT password FROM samba_paths WHERE path=?", new String[] { path });
		cursor.moveToFirst();
		// Only the word without the trailing " 1" is looked for, so any stored form that still
		// holds it in the clear fails.
		assertFalse(cursor.getString(0).contains("pässwort"));
		cursor.close();
	}
}
