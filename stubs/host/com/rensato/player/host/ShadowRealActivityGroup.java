package com.rensato.player.host;

import android.app.ActivityGroup;
import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stands in for Robolectric's ActivityGroup and TabActivity shadows (a current activity set only by
 * hand, a TabHost never set up): with no methods of their own they let Android's classes run.
 */
@Implements(ActivityGroup.class)
public class ShadowRealActivityGroup extends ShadowActivity {

	/**
	 * TabActivity extends ActivityGroup in Android, so this shadow extends the ActivityGroup one
	 * and keeps the same empty chain.
	 */
	@Implements(TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowRealActivityGroup {
	}
}
