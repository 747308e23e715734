package com.rensato.player.host;

import com.rensato.player.samba.SambaClientDirent;
import com.rensato.player.samba.SambaFile;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the SMB client in the codec library (libdsplayer_<arch>_v11.so) behind
 * samba.SambaFile: lists smb:// folders with the SMB client jcifs 1.3.17 against a real SMB
 * server (stubs/samba/start-smbd). Entry types: 1 workgroup, 2 server, 3 share, 4 printer,
 * 5 comms, 6 IPC, 7 folder, 8 file.
 */
@Implements(SambaFile.class)
public class ShadowSambaFile {
	private static final AtomicInteger sLastHandle = new AtomicInteger();

	private NtlmPasswordAuthentication mAuth;
	private final Map<Integer, SmbFile[]> mDirectories = new HashMap<Integer, SmbFile[]>();

	/**
	 * This is empty, so SambaFile's own static initializer never runs under this shadow, as it
	 * would in the real class.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	// jcifs needs no set-up
	@Implementation
	protected boolean init() {
		return true;
	}

	@Implementation
	protected void setAuthData(String workgroup, String user, String pwd) {
		mAuth = new NtlmPasswordAuthentication(workgroup, user, pwd);
	}

	// Lists the folder here, so a folder that cannot be read gives 0
	@Implementation
	protected int openDirectory(String path) {
		try {
			SmbFile[] entries = new SmbFile(path.endsWith("/") ? path : path + "/", mAuth).listFiles();
			int handle = sLastHandle.incrementAndGet();
			mDirectories.put(handle, entries);
			return handle;
		} catch (IOException e) {
			return 0;
		}
	}

	@Implementation
	protected boolean readDirectory(int dh, String path, ArrayList<SambaClientDirent> entry) {
		SmbFile[] entries = mDirectories.get(dh);
		if (entries == null)
			return false;
		try {
			for (SmbFile file : entries) {
				SambaClientDirent dirent = new SambaClientDirent();
				dirent.smbcType = typeOf(file);
				dirent.name = file.getName().replaceAll("/$", "");
				dirent.length = file.isDirectory() ? 0 : file.length();
				entry.add(dirent);
			}
		} catch (SmbException e) {
			return false;
		}
		return true;
	}

	@Implementation
	protected void closeDirectory(int dh) {
		mDirectories.remove(dh);
	}

	private static int typeOf(SmbFile file) throws SmbException {
		switch (file.getType()) {
		case SmbFile.TYPE_WORKGROUP:
			return SambaClientDirent.SMBC_WORKGROUP;
		case SmbFile.TYPE_SERVER:
			return SambaClientDirent.SMBC_SERVER;
		case SmbFile.TYPE_SHARE:
			return SambaClientDirent.SMBC_FILE_SHARE;
		case SmbFile.TYPE_PRINTER:
			return SambaClientDirent.SMBC_PRINTER_SHARE;
		case SmbFile.TYPE_COMM:
			return SambaClientDirent.SMBC_COMMS_SHARE;
		case SmbFile.TYPE_NAMED_PIPE:
			return SambaClientDirent.SMBC_IPC_SHARE;
		default:
			return file.isDirectory() ? SambaClientDirent.SMBC_DIR : SambaClientDirent.SMBC_FILE;
		}
	}
}
