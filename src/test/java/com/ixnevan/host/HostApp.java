/*
 * Starts the IxneVan SDK in Application.onCreate, before any activity of the process is created.
 */
package com.ixnevan.host;

import android.app.Application;

import com.ixnevan.analytics.android.sdk.IxneVanAPI;

/** The host app: it starts the SDK, as every app that uses it does. */
public class HostApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        IxneVanAPI.init(this);
    }
}
