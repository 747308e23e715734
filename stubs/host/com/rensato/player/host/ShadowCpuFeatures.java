/*
 * Reads /proc/cpuinfo again on every query and answers for the machine running the tests rather
 * than for a phone.
 */
package com.rensato.player.host;

import com.rensato.player.CpuFeatures;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for libcpufeatures.so (the NDK cpufeatures library behind CpuFeatures): answers from
 * the machine the tests run on. The ARM features come from the "CPU architecture" and "Features"
 * lines of /proc/cpuinfo, which x86 machines do not have, so there they are all false.
 */
@Implements(CpuFeatures.class)
public class ShadowCpuFeatures {

	/**
	 * Empty, so the class's own static initializer never runs.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int getCpuCount() {
		// Counts the processors available to the JVM rather than the device's CPUs.
		return Runtime.getRuntime().availableProcessors();
	}

	// NDK family codes: ARM 1, X86 2, ARM64 4, X86_64 5, unknown 0
	@Implementation
	protected static int getCpuFamily() {
		String arch = System.getProperty("os.arch");
		if (arch.equals("aarch64"))
			return 4;
		if (arch.startsWith("arm"))
			return 1;
		if (arch.equals("amd64") || arch.equals("x86_64"))
			return 5;
		if (arch.equals("x86") || arch.matches("i\\d86"))
			return 2;
		return 0;
	}

	@Implementation
	protected static boolean hasArmv7() {
		return armArchitecture() >= 7;
	}

	@Implementation
	protected static boolean hasVfpv3() {
		List<String> features = armFeatures();
		return features.contains("vfpv3") || armArchitecture() >= 8 && features.contains("fp");
	}

	@Implementation
	protected static boolean hasNeon() {
		List<String> features = armFeatures();
		// Advanced SIMD is part of every 64-bit Arm, also where /proc/cpuinfo does not list it
		return features.contains("neon") || features.contains("asimd") || getCpuFamily() == 4;
	}

	@Implementation
	protected static boolean hasLDREXSTREX() {
		return armArchitecture() >= 6;
	}

	private static int armArchitecture() {
		String value = cpuInfo("CPU architecture");
		Matcher m = Pattern.compile("^\\d+").matcher(value);
		return m.find() ? Integer.parseInt(m.group()) : getCpuFamily() == 4 ? 8 : 0;
	}

	private static List<String> armFeatures() {
		return Arrays.asList(cpuInfo("Features").split("\\s+"));
	}

	// Value of the first "name : value" line of /proc/cpuinfo, "" when there is none
	private static String cpuInfo(String name) {
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
				String[] kv = line.split(":", 2);
				if (kv.length == 2 && kv[0].trim().equals(name))
					return kv[1].trim();
			}
		} catch (IOException e) {
		}
		return "";
	}
}
