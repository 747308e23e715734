/*
 * Exposes an image URL plus a readable and settable local file path for it.
 */
package com.rensato.player.interfaces;

public interface DownloadImgInterface  {
	public String getImgUrl();
	
	public String getImgFilePath();
	
	public void setImgFilePath(String path);
	
	
}
