/*
 * Builds the name of the native player library variant that fits the CPU and looks for that file
 * on disk. The name is the base plus an architecture suffix chosen from CpuFeatures: ARMv7 with
 * NEON or else VFPv3 when present, otherwise ARMv6 when LDREX/STREX is available, otherwise
 * ARMv5TE. getLibPath tries three locations in turn and returns the first existing file, or null.
 */
package com.rensato.player.common;

import android.content.Context;

import com.rensato.player.CpuFeatures;

import java.io.File;

public class LibraryName {
	private static final String VERSION = "v11";
	private static final String BASE_NAME = "dsplayer";
	private static final String UNDER_LINE = "_";
	private static final String ARMV7A 	= "armv7a";		
	private static final String NEON 	= "neon";		
	private static final String VFPV3 	= "vfpv3";		
	private static final String ARMV6 	= "armv6";
	private static final String ARMV5TE = "armv5te";	
	
	/**
	 * For example, an ARMv7 CPU with NEON gives dsplayer_armv7a_neon, one with neither NEON nor
	 * VFPv3 gives dsplayer_armv7a, and a CPU without ARMv7 or LDREX/STREX gives dsplayer_armv5te.
	 */
	public static String getLibrayName() {
		String libName = BASE_NAME ;
		if(CpuFeatures.hasArmv7()) {
			libName += UNDER_LINE + ARMV7A;
			if (CpuFeatures.hasNeon()) {
				libName += UNDER_LINE + NEON;
			} else if (CpuFeatures.hasVfpv3()) {
				libName += UNDER_LINE + VFPV3;
			}			
		} else {
			if (CpuFeatures.hasLDREXSTREX()) {
				libName += UNDER_LINE + ARMV6;
			} else {
				libName += UNDER_LINE + ARMV5TE;
			}
		}
		
		return libName;
	}
	
	/**
	 * Uses the same suffix choice as getLibrayName, without the base name or a leading underscore,
	 * for example armv7a_neon.
	 */
	public static String getVesionName() {
		String  versionName = "" ;
		if(CpuFeatures.hasArmv7()) {
			versionName += ARMV7A;
			if (CpuFeatures.hasNeon()) {
				versionName += UNDER_LINE + NEON;
			} else if (CpuFeatures.hasVfpv3()) {
				versionName += UNDER_LINE + VFPV3;
			}			
		} else {
			if (CpuFeatures.hasLDREXSTREX()) {
				versionName += ARMV6;
			} else {
				versionName += ARMV5TE;
			}
		}
		
		return versionName;
	}
	
	public static String getLibPath(Context context) {
		String libPath = null;
		String libName = getLibrayName();
		
		//Search for lib<name>.so
		final String appLibDir = context.getFilesDir().getParent() + "/lib";
		String fullName = "lib" + libName + ".so";
		libPath = appLibDir + "/" + fullName;
		if (new File(libPath).exists()) {
			return libPath;
		}
		
		//Search for lib<name>_<VERSION>.so
		final String filesDir = context.getFilesDir().getAbsolutePath();
		fullName = "lib" + libName + "_" + VERSION +".so";
		libPath = filesDir + "/" + fullName;
		if (new File(libPath).exists()) {
			return libPath;
		}
		
		// The third location is a sibling of the app's data directory with a dot and the version
		// name appended, such as <data dir>.armv7a_neon/lib/libdsplayer_armv7a_neon_v11.so. It
		// reuses the versioned file name from the second search.
		final String variantPackageLibDir = context.getFilesDir().getParent() + "." + getVesionName() + "/lib";
		libPath = variantPackageLibDir + "/" + fullName;
		if (new File(libPath).exists()) {
			return libPath;
		}

		return null;
	}
}
