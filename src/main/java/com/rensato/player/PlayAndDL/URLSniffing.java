/*
 * A Java wrapper over a native sniffing instance from the "playanddownload" library. The
 * constructor creates the instance and keeps its int handle, and each query passes that handle to
 * a native call. StartSniff hands over the URL together with the user agent from Utils, after
 * which the type and segment queries read the results by index.
 */
package com.rensato.player.PlayAndDL;

import com.rensato.player.common.Utils;

public class URLSniffing {
	private int mSniffInst		= 0;
	
	static {
        System.loadLibrary("playanddownload");
    }
	
	public URLSniffing() {
		mSniffInst = nativeCreate();
	}
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
	
	public void release()
	{
		// A handle of zero or below means no instance, so a second release does nothing; finalize
		// also calls release.
		if (mSniffInst > 0)
		{
			nativeRelease(mSniffInst);
			mSniffInst = 0;
		}
	}
	
	public void StartSniff(String sURL)
	{
		nativeStartSniff(mSniffInst, sURL, Utils.getUserAgent());
	}
	
	public int getTypeCount() {
		return nativeGetTypeCount(mSniffInst);
	}
	
	public MovieStreamType getTypeInfo(int nTypeIndex) {
		MovieStreamType type = nativeGetTypeInfo(mSniffInst, nTypeIndex);
		// Binds each returned type to this sniffer and its index, so the type can look up its
		// segments through this object.
		if (type != null)
			type.initSniff(this, nTypeIndex);
		return type;
	}
	
	public MovieStreamSegment getSegmentInfo(int nTypeIndex, int nSegIndex) {
		return nativeGetSegmentInfo(mSniffInst, nTypeIndex, nSegIndex);
	}
	
	public String getSegmentURL(int nTypeIndex, int nSegIndex, long nSeekTime) {
		return nativeGetSegmentURL(mSniffInst, nTypeIndex, nSegIndex, nSeekTime);
	}
	
	
	private native int nativeCreate();
	private native void nativeRelease(int nInst);
	private native void nativeStartSniff(int nInst, String sURL, String sUserAgent);
	
	private native int nativeGetTypeCount(int nInst);
	private native MovieStreamType nativeGetTypeInfo(int nInst, int nTypeIndex);
	
	private native MovieStreamSegment nativeGetSegmentInfo(int nInst, int nTypeIndex, int nSegIndex);
	private native String nativeGetSegmentURL(int nInst, int nTypeIndex, int nSegIndex, long nSeekTime);
}
