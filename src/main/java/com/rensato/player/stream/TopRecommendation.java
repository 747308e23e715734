/*
 * A series info whose image comes from its recommendation fields: getImgUrl returns mReThumbnail,
 * and setImgFilePath stores the path in mReImgPath, replacing the inherited behaviour.
 */
package com.rensato.player.stream;

public class TopRecommendation extends CNSeriesInfo{
	private String mReThumbnail;// 图片缩略图URL
	private String mReImgPath;// 图片文件路径
	
	public String getReThumbnail() {
		return mReThumbnail;
	}
	public void setReThumbnail(String mReThumbnail) {
		this.mReThumbnail = mReThumbnail;
	}
	public String getReImgPath() {
		return mReImgPath;
	}
	public void setReImgPath(String mReImgPath) {
		this.mReImgPath = mReImgPath;
	}
	
	@Override
	public String getImgUrl() {
		return getReThumbnail();
	}
	
	@Override
	public void setImgFilePath(String path) {
		setReImgPath(path);
	}
}
