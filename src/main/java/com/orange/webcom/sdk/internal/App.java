/*
 * Application subclass that hands its context to Config on creation and notifies Config on
 * termination.
 */
package com.orange.webcom.sdk.internal;

import android.app.Application;

import com.orange.webcom.sdk.Config;

public class App extends Application {
    @Override
    public void onTerminate() {
        super.onTerminate();
        Config.onTerminate();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Config.onCreate(this);
    }

}
