/*
 * SurfaceView that sizes itself from the video size, pixel aspect ratio, screen size and scaling
 * mode set by callers, ignoring the parent's measure specs once the video size is known. No setter
 * requests a layout, so changes apply on the next measure pass.
 */
package com.rensato.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoPlayerView extends SurfaceView {
	public static final int	VIDEO_SIZE_FIT_SCREEN = 0;
	public static final int	VIDEO_SIZE_PAN_SCAN = 1;
	public static final int	VIDEO_SIZE_FILL_SCREEN = 2;
	public static final int VIDEO_SIZE_RATIO_4_3 = 3;
    public static final int VIDEO_SIZE_RATIO_16_9 = 4;
    public static final int VIDEO_SIZE_ORIGINAL_SIZE = 5;
    
	private int mVideoMode = VIDEO_SIZE_FIT_SCREEN;
	private int	mVideoWidth = 0;	
	private int	mVideoHeight = 0;
	/**
	 * Pixel aspect ratio as numerator over denominator; 1/1 treats video pixels as square.
	 */
	private int	mVideoAspectRatioNum = 1;
	private int	mVideoAspectRatioDen = 1;
	
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	
	public VideoPlayerView(Context context) {
		super(context);
	}

	public VideoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setVideoWidth(int nWidth) {
		mVideoWidth = nWidth;
	}
	
	public void setVideoHeight(int nHeight) {
		mVideoHeight = nHeight;
	}
	
	public void setVideoAspectRatioNum(int nAspectRatioNum) {		
		mVideoAspectRatioNum = nAspectRatioNum;	
	}
	
	public void setVideoAspectRatioDen(int nAspectRatioDen) {
		mVideoAspectRatioDen = nAspectRatioDen;
	}
	
	public void setVideoMode(int nVideoMode) {
		mVideoMode = nVideoMode;  
	}
	
	public void setSrceenSize(int nWidth, int nHeight) {
		mScreenWidth = nWidth; 
		mScreenHeight = nHeight;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			int	dw = mScreenWidth;
			int	dh = mScreenHeight;
			double videoAspectRatio;
			double screenAspectRatio;
			screenAspectRatio = (double) mScreenWidth / mScreenHeight;
			// The display ratio combines frame size and pixel ratio; the 4:3 and 16:9 modes then
			// override it and are sized by the fit-screen branch.
			videoAspectRatio = (double)(mVideoWidth * mVideoAspectRatioNum) / (mVideoHeight * mVideoAspectRatioDen);
			switch(mVideoMode) {
			case VIDEO_SIZE_RATIO_4_3:
				videoAspectRatio = 4.0 / 3.0;
				break;
			case VIDEO_SIZE_RATIO_16_9:
				videoAspectRatio = 16.0/9.0;
				break;
			}
			
			switch(mVideoMode) {
			// Covers the screen and overflows one axis; e.g. 1200x900 screen, 800x400 video: ratio
			// 2.0 is not below 1.33, so width becomes 900 x 2 = 1800 and height stays 900.
			case VIDEO_SIZE_PAN_SCAN:
				if (videoAspectRatio < screenAspectRatio) {
					dh = (int)(dw / videoAspectRatio);
				}
				else {
					dw = (int)(dh * videoAspectRatio);
				}
				break;	
			case VIDEO_SIZE_FILL_SCREEN:
				dw = mScreenWidth;
				dh = mScreenHeight;
				break;
			case VIDEO_SIZE_ORIGINAL_SIZE:
				dw = mVideoWidth;
				dh = mVideoHeight;
				break;
			// Fits inside the screen; in the same example 2.0 > 1.33, so height becomes 1200 / 2 =
			// 600 and width stays 1200.
			case VIDEO_SIZE_FIT_SCREEN:
			default:
				if (videoAspectRatio > screenAspectRatio) {
					dh = (int)(dw / videoAspectRatio);
				}
				else {
					dw = (int)(dh * videoAspectRatio);
				}
				break;	
			}
			setMeasuredDimension(dw, dh);
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
