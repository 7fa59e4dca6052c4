/*
 * Keeps the running Application in static fields from onCreate, so code with no context of its own
 * can reach the package name, a context and the resources.
 */
package com.branelor;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

/**
 * The application: gives the media classes its package name, context and resources.
 */
public class App extends Application {
    public static String packageName;
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Before this runs, getContext returns null and the other two getters throw.
        instance = this;
        packageName = getPackageName();
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }
}
