package com.rensato.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the device's part of LocalActivityManager (ActivityThread launching an embedded
 * activity), which Robolectric cannot do: the tab's activity is built by Robolectric with the group
 * as its parent, brought to resumed, and its window handed to the TabHost. Switching back to a tab
 * shows the activity already started for it.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	@RealObject
	private LocalActivityManager mReal;
	private final Map<String, Activity> mStarted = new HashMap<String, Activity>();
	private Activity mCurrent;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		mCurrent = mStarted.get(id);
		if (mCurrent == null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			shadowOf(controller.get()).setParent((Activity) ReflectionHelpers.getField(mReal, "mParent"));
			mCurrent = controller.create().start().postCreate(null).resume().get();
			mStarted.put(id, mCurrent);
		}
		return mCurrent.getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return mCurrent;
	}
}
