/*
 * Describes one stream variant by format, quality, bitrate, segment count and seek flag, all
 * exposed through read-only getters. Per-segment details and URLs are not stored here. They are
 * fetched from the attached URLSniffing object, keyed by this variant's stream type. initSniff
 * must therefore run before getSegmentInfo or getSegmentURL, which otherwise throw
 * NullPointerException.
 */
package com.rensato.player.PlayAndDL;

public class MovieStreamType {
	/**
	 * Format codes sit in the 1000 range; the REV codes have no branch in toString and print as
	 * UNKNOWN.
	 */
	public static final int   VIDEO_FORMAT_UNKNOWN = 1000;
	public static final int   VIDEO_FORMAT_MP4 = 1001;
	public static final int   VIDEO_FORMAT_FLV = 1002;
	public static final int   VIDEO_FORMAT_M3U8= 1003;
    public static final int   VIDEO_FORMAT_WEBM= 1004;
    public static final int   VIDEO_FORMAT_REV2= 1005;
    public static final int   VIDEO_FORMAT_REV3= 1006;
    public static final int   VIDEO_FORMAT_REV4= 1007;
    public static final int   VIDEO_FORMAT_REV5= 1008;
    public static final int   VIDEO_FORMAT_AD= 1009;

    /**
     * Quality codes sit in the 2000 range, apart from the format codes.
     */
    public static final int   VIDEO_QUALITY_UNKNOWN = 2000;
    public static final int   VIDEO_QUALITY_360P    = 2001;
    public static final int   VIDEO_QUALITY_480P    = 2002;
    public static final int   VIDEO_QUALITY_720P    = 2003;
    public static final int   VIDEO_QUALITY_1080P   = 2004;

    private int mFormat = VIDEO_FORMAT_UNKNOWN;
    private int mQuality = VIDEO_QUALITY_UNKNOWN;
    private int mBitrate = 0;
    private int mSegmentCnt = 0;
    private int mSeekable = 0;

    /**
     * Index passed to mSniff to select this variant in segment queries.
     */
    private int         mStreamType = 0;
    private URLSniffing mSniff = null;

    public void initSniff(URLSniffing sniff, int streamType) {
        this.mSniff = sniff;
        this.mStreamType = streamType;
    }

    public int  getFormat() {
        return mFormat;
    }

    public int getQuality() {
        return mQuality;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public int  getSegmentCnt() {
        return mSegmentCnt;
    }

    public int getSeekable() {
        return mSeekable;
    }

    public MovieStreamSegment getSegmentInfo(int nSegIndex) {
        return mSniff.getSegmentInfo(mStreamType, nSegIndex);
    }

    /**
     * nSeekTime is passed through to the sniffer unchanged.
     */
    public String getSegmentURL(int nSegIndex, long nSeekTime) {
        return mSniff.getSegmentURL(mStreamType, nSegIndex, nSeekTime);
    }

    @Override
    public String toString() {
        // Codes without a matching branch keep the UNKNOWN label; e.g. format 1002, quality 2003
        // and 4 segments give FMT:FLV QTY:720P SEG:4.
        String sFormat = "UNKNOWN";
        String sQuality = "UNKNOWN";
        if (mFormat == VIDEO_FORMAT_MP4) {
            sFormat = "MP4";
        }
        if (mFormat == VIDEO_FORMAT_FLV) {
            sFormat = "FLV";
        }
        if (mFormat == VIDEO_FORMAT_M3U8) {
            sFormat = "M3U8";
        }
        if (mFormat == VIDEO_FORMAT_WEBM) {
            sFormat = "WEBM";
        }
        if (mFormat == VIDEO_FORMAT_AD) {
            sFormat = "AD";
        }

        if (mQuality == VIDEO_QUALITY_360P) {
            sQuality = "360P";
        }
        if (mQuality == VIDEO_QUALITY_480P) {
            sQuality = "480P";
        }
        if (mQuality == VIDEO_QUALITY_720P) {
            sQuality = "720P";
        }
        if (mQuality == VIDEO_QUALITY_1080P) {
            sQuality = "1080P";
        }

        return String.format("FMT:%s QTY:%s SEG:%d", sFormat, sQuality, mSegmentCnt);
    }
}
