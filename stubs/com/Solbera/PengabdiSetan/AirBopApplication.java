package com.Solbera.PengabdiSetan;

import android.app.Application;

/**
 * Stand-in for the push-notification service's Application base. The push service is not part
 * of this build, so this is a plain Application.
 */
public class AirBopApplication extends Application {
}
