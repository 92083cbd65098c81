/*
 * Tracks screen lifecycles through its own callbacks, which are registered in onCreate. It counts
 * started activities for isAppVisible and remembers the last created or resumed activity, which
 * ApiClient reads when a request starts.
 */
package com.melvora.userapp.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The application. It hands out the application context, tells whether any screen is started,
 * and keeps the current screen, on which ApiClient shows the loading pulse.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {
    private static App app;
    /**
     * volatile, so other threads read the latest count; it changes only in the lifecycle
     * callbacks.
     */
    private static volatile int started;
    private static Activity current;

    /**
     * The static fields are reset here, so a new application instance starts without state from an
     * earlier one in the same process.
     */
    @Override public void onCreate() { super.onCreate(); app = this; started = 0; current = null; registerActivityLifecycleCallbacks(this); }

    public static Context ctx() { return app; }
    /** True while any activity of the app is started. */
    public static boolean isAppVisible() { return started > 0; }
    /** The screen created or resumed last, until it is destroyed. */
    public static Activity current() { return current; }

    @Override public void onActivityCreated(Activity a, Bundle b) { current = a; }
    @Override public void onActivityStarted(Activity a) { started++; }
    @Override public void onActivityResumed(Activity a) { current = a; }
    @Override public void onActivityPaused(Activity a) {}
    /**
     * Clamped at zero, so an unmatched stop cannot make the count negative.
     */
    @Override public void onActivityStopped(Activity a) { started = Math.max(0, started - 1); }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    /**
     * Clears only when the destroyed activity is still current; destroying an older screen keeps
     * the newer one.
     */
    @Override public void onActivityDestroyed(Activity a) { if (current == a) current = null; }
}
