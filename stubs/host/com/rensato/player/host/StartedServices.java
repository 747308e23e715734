/*
 * Stands for the device's part in running the app's started services: Android creates a service on the first
 * startService for it and hands it each intent in turn, while under Robolectric startService only records the
 * intent. deliver() hands the recorded intents on, in order, to one Robolectric-built instance per service class.
 */
package com.rensato.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

public class StartedServices {
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
	private int mStartId = 0;

	/** Delivers each intent started since the last call, creating its service first if need be. */
	public void deliver() throws ClassNotFoundException {
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = mServices.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
				mServices.put(name, service);
			}
			// Android numbers start ids separately for each service, from 1; here one counter
			// spans all services, so a second service's first start gets 2. Flags are always 0.
			service.withIntent(intent).startCommand(0, ++mStartId);
		}
	}
}
