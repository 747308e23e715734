package com.rensato.player.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands in for Robolectric's own TabHost and TabSpec shadows, which only record the tabs: with no
 * methods of their own they let Android's TabHost run, so the indicators join the TabWidget and each
 * tab starts its activity through the LocalActivityManager.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	/**
	 * This is not a ShadowViewGroup because TabSpec is a plain nested class of TabHost, not a
	 * View.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
