/*
 * Contract for a download worker, with setters for event handler, save path and user agent, calls
 * to start, resume and stop, and cleanup calls.
 */
package com.rensato.player.PlayAndDL;

import android.os.Handler;

public interface IDownloadInterface {
	public void 		setEventHandler(Handler handler);
	public void         setSavePath(String savePath);
	public void         setUserAgent(String userAgent);
	public void			startDownload();
	public void			resumeDownload();
	public void			stopDownload();
	public void			release();
	public long			getDownloadLength();
	public void			delDownloadFiles();
}
