package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickActionBarTest {

	private static MediaItem stream(String name) {
		MediaItem item = new MediaItem();
		item.setMovieName(name);
		item.setPath("http://stream.example/" + name);
		item.setMediaFileType(1003);
		return item;
	}

	@Test
	public void longPressOnCustomStreamThenRemoveDeletesIt() {
		DataProviderManager dm = (DataProviderManager) RuntimeEnvironment.getApplication();
		dm.addItemToCustomList(stream("first"));
		dm.addItemToCustomList(stream("second"));
		FollowingActivity activity = Robolectric.buildActivity(FollowingActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		FollowingPagerContent page = (FollowingPagerContent) pager.getAdapter().instantiateItem(pager, 1);
		ListView list = (ListView) page.getView().findViewById(R.id.lv_content);
		MediaItem pressed = (MediaItem) list.getItemAtPosition(0);

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(bar.isShowing());
		ViewGroup items = (ViewGroup) bar.getContentView().findViewById(R.id.gdi_quick_action_items);
		TextView remove = (TextView) items.getChildAt(1);
		assertEquals(activity.getString(R.string.quick_action_remove), remove.getText().toString());
		remove.performClick();

		assertFalse(bar.isShowing());
		MediaItemList left = dm.getCustomList();
		assertEquals(1, left.size());
		assertFalse(pressed.getMovieName().equals(left.get(0).getMovieName()));
		assertEquals(1, list.getAdapter().getCount());
	}
}
