/*
 * Only the listed singleton fields are reset before the real onCreate, so any other static state
 * keeps its value from earlier tests, unlike in a new process.
 */
package com.rensato.player.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.rensato.player.DataProviderManager;
import com.rensato.player.DatabaseProvider;
import com.rensato.player.DecodeModeManager;
import com.rensato.player.DownloadManager;
import com.rensato.player.GuideDataManager;
import com.rensato.player.MediaPlayerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the device starting the app in a new process: Robolectric creates a new Application
 * for every test but keeps the classes, so the app's process-wide singletons are emptied before the
 * Application's own onCreate runs, as they are in a new process.
 */
@Implements(DataProviderManager.class)
public class ShadowDataProviderManager extends ShadowApplication {
	@RealObject
	private DataProviderManager mReal;

	@Implementation
	protected void onCreate() throws ClassNotFoundException {
		// The last process's player stops with it; the new one gets its own.
		Class<?> players = Class.forName("com.rensato.player.MediaPlayerManager$MediaPlpayManagerHolder");
		((MediaPlayerManager) ReflectionHelpers.getStaticField(players, "instance")).release();
		ReflectionHelpers.setStaticField(players, "instance", ReflectionHelpers.callConstructor(MediaPlayerManager.class));
		ReflectionHelpers.setStaticField(DatabaseProvider.class, "mDatabaseProvider", null);
		ReflectionHelpers.setStaticField(DownloadManager.class, "mManager", null);
		ReflectionHelpers.setStaticField(GuideDataManager.class, "mCatchGuides", null);
		ReflectionHelpers.setStaticField(DecodeModeManager.class, "instance", null);
		reflector(DataProviderManagerReflector.class, mReal).onCreate();
	}

	@ForType(DataProviderManager.class)
	interface DataProviderManagerReflector {
		@Direct
		void onCreate();
	}
}
