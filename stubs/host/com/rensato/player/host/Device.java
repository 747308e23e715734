/*
 * Stands in for the device where Robolectric, the app's host here, asks for it: a Wi-Fi network, a
 * wall clock, mounted external storage, media info for Android's MediaPlayer on sources that exist,
 * a surface for the player's views, and time that passes as it does on a phone. It also starts the
 * stand-in web servers.
 */
package com.rensato.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.rensato.player.common.LibraryName;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Device {

	/** Starts the servers and sets up the device; call before the app's first screen. */
	public static void setUp() throws Exception {
		StandInServer.start();
		// Starts the device's wall clock at the host machine's current time.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage reports half of its registered blocks free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			String source = ReflectionHelpers.getField(dataSource, "dataSource");
			// Every source that exists reports a fixed 60-second duration and a 100 ms preparation
			// delay, whatever the media holds, unlike Android's MediaPlayer, which reads them from
			// the media.
			return exists(source) ? new ShadowMediaPlayer.MediaInfo(60000, 100) : null;
		});
	}

	/** Puts the codec library where an installed package that carries it keeps it. */
	public static void installCodec() throws Exception {
		File lib = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(),
				"lib/lib" + LibraryName.getLibrayName() + ".so");
		lib.getParentFile().mkdirs();
		// The library file is created empty, so only its presence matches an installed package.
		lib.createNewFile();
	}

	/** Makes the device's active network a connected one of the given ConnectivityManager type. */
	public static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Lets time pass as on a phone for ms milliseconds: the main looper runs its messages and timers. */
	public static void run(long ms) throws InterruptedException {
		// Time passes in 20 ms steps, each both slept for real and idled on the main looper, so a
		// length that is not a multiple of 20 rounds up: run(50) takes three steps, 60 ms.
		for (long passed = 0; passed < ms; passed += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Lets time pass while pending holds, for half a minute at most. */
	public static void runWhile(BooleanSupplier pending) throws InterruptedException {
		for (int waited = 0; waited < 30000 && pending.getAsBoolean(); waited += 50) {
			run(50);
		}
	}

	/** Gives each surface view under view a surface, as the window manager would once it is shown. */
	public static void showSurfaces(View view) {
		// Only the view's own visibility is checked, not its parents', and surfaceCreated is
		// called again on every call, unlike the window manager, which creates a surface once.
		if (view instanceof SurfaceView && view.getVisibility() == View.VISIBLE) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
				callback.surfaceCreated(holder);
			}
			holder.emitSurfaceChanged(1, view.getWidth(), view.getHeight());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				showSurfaces(group.getChildAt(i));
			}
		}
	}

	private static boolean exists(String source) {
		if (source.startsWith("http://") || source.startsWith("https://")) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
				connection.setRequestMethod("HEAD");
				return connection.getResponseCode() == 200;
			} catch (Exception e) {
				return false;
			}
		}
		return new File(source.startsWith("file://") ? source.substring(7) : source).exists();
	}
}
