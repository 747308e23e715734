/*
 * Saves three favourites, opens the Following screen and checks they show in saving order, then
 * drives the custom sort screen that Following starts for a result. Moving the first row down and
 * confirming must hand back RESULT_OK. Feeding that result to Following must reorder the same list
 * view to second, first, third.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.rensato.player.stream.CNSeriesInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomSortActivityTest {

	@Test
	public void movingAFavouriteDownChangesTheOrderFollowingShows() {
		DataProviderManager dm = (DataProviderManager) RuntimeEnvironment.getApplication();
		String[] names = {"first", "second", "third"};
		for (int i = 0; i < names.length; i++) {
			CNSeriesInfo s = new CNSeriesInfo();
			// Series ids 100, 101 and 102 keep the three favourites distinct.
			s.setSeriesId(100 + i);
			s.setName(names[i]);
			s.setPublishTime("2012-01-01");
			dm.addItemToFavorite(s);
		}
		FollowingActivity following = Robolectric.buildActivity(FollowingActivity.class).setup().get();
		ListView shown = (ListView) following.findViewById(R.id.lv_content);
		assertEquals(Arrays.asList("first", "second", "third"), names(shown));

		ShadowActivity shadow = shadowOf(following);
		shadow.clickMenuItem(R.id.menu_sort_by_custom);
		Intent request = shadow.getNextStartedActivityForResult().intent;
		CustomSortActivity sort = Robolectric.buildActivity(CustomSortActivity.class, request).setup().get();
		ListView rows = (ListView) sort.findViewById(R.id.custom_sort_list_view);
		rows.getChildAt(0).findViewById(R.id.sort_item_down).performClick();
		// Idling the main looper lets any work the down click queued finish before OK is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		sort.findViewById(R.id.sort_ok_button).performClick();

		ShadowActivity sortShadow = shadowOf(sort);
		assertEquals(Activity.RESULT_OK, sortShadow.getResultCode());
		// Robolectric does not deliver results between activities on its own, so the sort screen's
		// code and intent are handed to Following by hand.
		shadow.receiveResult(request, Activity.RESULT_OK, sortShadow.getResultIntent());
		assertEquals(Arrays.asList("second", "first", "third"), names(shown));
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((CNSeriesInfo) list.getItemAtPosition(i)).getName());
		return names;
	}
}
