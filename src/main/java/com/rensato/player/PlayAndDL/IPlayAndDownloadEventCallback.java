/*
 * Single-method listener that receives each PlayAndDownloadEvent passed to it.
 */
package com.rensato.player.PlayAndDL;

public interface IPlayAndDownloadEventCallback {
	public void onPlayAndDLEvent(PlayAndDownloadEvent e);
}
