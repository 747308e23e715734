/*
 * The app's start on this host: Robolectric plays Android. It starts the stand-in servers, lets
 * Robolectric create the Application from the manifest, starts the manifest's launcher activity and
 * then each activity the app starts, while time passes as on a phone. Each screen it reaches (and each
 * dialog the app shows) is printed with its title and texts and drawn to target/screens/. It answers
 * nothing for the user. Run it with: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.rensato.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	private static final File SCREENS = new File("target/screens");
	private int mScreen = 0;

	@Test
	public void start() throws Exception {
		Device.setUp();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Dialog shown = null;
		// Follows the app until it starts no activity and shows no new dialog for a while.
		for (int quiet = 0; quiet < 5; ) {
			if (intent != null) {
				// Each activity is brought to resumed without the one before it being paused or
				// stopped, unlike on a device.
				Activity activity = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.setup().get();
				Device.run(500);
				show(activity.getClass().getName(), activity.getTitle(), activity.getWindow().getDecorView());
				quiet = 0;
			}
			Device.run(1000);
			intent = shadowOf(app).getNextStartedActivity();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A dialog counts only in a round that started no activity, and only the latest dialog
			// is looked at.
			if (intent == null && dialog != null && dialog != shown && dialog.isShowing()) {
				shown = dialog;
				show("dialog", null, dialog.getWindow().getDecorView());
				quiet = 0;
			}
			quiet++;
		}
	}

	private void show(String name, CharSequence title, View root) throws Exception {
		if (root.getWidth() == 0) {
			// A root that has no layout yet is measured to at most 320 by 470 pixels.
			root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		System.out.println("== " + name + (title != null ? " \"" + title + "\"" : ""));
		for (String text : texts) {
			System.out.println("   " + text);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		SCREENS.mkdirs();
		File file = new File(SCREENS, String.format("%02d-%s.png", ++mScreen, name.substring(name.lastIndexOf('.') + 1)));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   -> " + file);
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString().replace('\n', ' '));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
