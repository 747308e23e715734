/*
 * Asks FollowingActivity's pager adapter for page 0 after onCreate only, before the pager has laid
 * anything out, then runs the activity to visible and drains the main looper; the early page must
 * be the one the pager keeps, and it must be added only once.
 */
package com.rensato.player.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.rensato.player.FollowingActivity;
import com.rensato.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DSFragmentPagerAdapterTest {

	@Test
	public void pageAskedForBeforeLayoutIsTheOneThePagerShowsAddedOnce() {
		ActivityController<FollowingActivity> controller = Robolectric.buildActivity(FollowingActivity.class).create();
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
		Object early = pager.getAdapter().instantiateItem(pager, 0);
		controller.start().postCreate(null).resume().visible();
		// Runs pending main-thread work, such as committed fragment transactions, so the pager's
		// children exist before they are counted.
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(early, pager.getAdapter().instantiateItem(pager, 0));
		// ViewPager keeps one page on each side by default, so pages 0 and 1 are shown; a second
		// copy of the early page would make this 3.
		assertEquals(2, pager.getChildCount());
	}
}
