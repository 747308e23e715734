/*
 * Callbacks keyed by download id: progress details in a Bundle, and state changes with error
 * codes.
 */
package com.rensato.player.interfaces;

import android.os.Bundle;

public interface DownloadListener {
	
	public void onDownloadingInfo(long id , Bundle bundle);
	
	public void onStateChange(long id ,int state ,int errorcode);
}
