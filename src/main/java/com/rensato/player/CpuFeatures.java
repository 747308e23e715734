/*
 * Java bindings to a native library that reports the CPU's core count, family and ARM features.
 */
package com.rensato.player;

public class CpuFeatures {
	
	public final static int CPU_FAMILY_UNKNOWN = 0;
    public final static int ANDROID_CPU_FAMILY_ARM = 1;
    public final static int ANDROID_CPU_FAMILY_X86 = 2;
    
    static {
    	// Loading happens once when the class is first used; if the library is missing, class
    	// initialisation fails with UnsatisfiedLinkError.
    	System.loadLibrary("cpufeatures"); 
    }
	
    // Function to get cpu cores number
	public static native int getCpuCount();
    
    // Function to get cpu family
    public static native int getCpuFamily();
    
    // Function to check if cpu is arm v7
    public static native boolean hasArmv7();
    
    // Function to check if cpu has vfp v3
    public static native boolean hasVfpv3();
    
    // Function to check if cpu supports neon
    public static native boolean hasNeon();
    
    // Function to check if cpu supports the LDREX/STREX instructions
    public static native boolean hasLDREXSTREX();

}
