/*
 * Tab activities are paused when left but never stopped or destroyed, and once a tab id has an
 * activity, any later intent for that id is ignored.
 */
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
 * as its parent, brought to resumed, and its window handed to the TabHost. As in single mode on a
 * device, the tab that is left is paused, and switching back to a tab resumes the activity already
 * started for it.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	@RealObject
	private LocalActivityManager mReal;
	private final Map<String, ActivityController<? extends Activity>> mStarted =
			new HashMap<String, ActivityController<? extends Activity>>();
	private ActivityController<? extends Activity> mCurrent;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> controller = mStarted.get(id);
		if (mCurrent != null && mCurrent != controller) {
			mCurrent.pause();
		}
		if (controller == null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			controller = Robolectric.buildActivity(cls, intent);
			shadowOf(controller.get()).setParent((Activity) ReflectionHelpers.getField(mReal, "mParent"));
			controller.create().start().postCreate(null).resume();
			mStarted.put(id, controller);
		} else if (controller != mCurrent) {
			controller.resume();
		}
		mCurrent = controller;
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return mCurrent == null ? null : mCurrent.get();
	}
}
