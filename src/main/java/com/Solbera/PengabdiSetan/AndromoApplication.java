/*
 * Sets up the application: MultiDex is installed before anything else loads, then onCreate stores
 * the shared instance, caches Resources and the application context in static fields, and forces
 * three singletons to initialise.
 */
package com.Solbera.PengabdiSetan;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

	private a sharedStore;
	private static Context appContext;
	private static Resources resources;

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		MultiDex.install(this);
	}

	@Override public void onCreate() {
		super.onCreate();
		sharedStore = a.a;
		resources = this.getResources();
		appContext = this.getApplicationContext();
		// Touch the singletons so they are created at startup.
		AppSingleton appSingleton = AppSingleton.Holder.INSTANCE;
		AdController.initialize();
		AppServiceSingleton serviceSingleton = AppServiceSingleton.Holder.INSTANCE;
	}

	/**
	 * Returns null until onCreate has run, because the static field is set only there.
	 */
	static Resources getAppResources() {
		return resources;
	}

}
