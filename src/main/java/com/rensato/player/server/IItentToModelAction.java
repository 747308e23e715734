/*
 * Builds an OfflineItem from an Intent; the interface is marked deprecated.
 */
package com.rensato.player.server;

import android.content.Intent;

import com.rensato.player.stream.OfflineItem;

@Deprecated
public interface IItentToModelAction {

	
	public OfflineItem convertToModel(Intent intent);

}
