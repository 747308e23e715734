package com.rensato.player.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rensato.player.DatabaseProvider;
import com.rensato.player.stream.SambaPath;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

	// DatabaseProvider stores the samba password encrypted as text and reads it back
	@Test
	public void sambaPasswordRoundTripsThroughTheDatabase() {
		SambaPath samba = new SambaPath();
		samba.setPath("smb://127.0.0.1/media/");
		samba.setUserName("guest");
		samba.setPassword("pässwort 1");
		ArrayList<SambaPath> list = new ArrayList<SambaPath>();
		list.add(samba);
		DatabaseProvider db = DatabaseProvider.getInstance();
		db.addSambaPaths(list);

		assertEquals("pässwort 1", db.getSambaPaths().get(0).getPassword());
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("media_store.db").getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = raw.rawQuery("SELECT password FROM samba_paths", null);
		cursor.moveToFirst();
		assertFalse(cursor.getString(0).contains("pässwort"));
		cursor.close();
		raw.close();
	}
}
