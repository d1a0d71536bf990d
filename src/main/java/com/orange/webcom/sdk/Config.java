package com.orange.webcom.sdk;

import android.app.Application;
import android.content.Context;

import com.orange.webcom.sdk.internal.Engine;
import com.orange.webcom.sdk.internal.util.Log;

/**
 * Used for static configuration
 *
 */
public class Config {

    static Context mContext;

    /**
     * Called on <code>Application.onCreate()</code> callback
     */
    public static void onCreate(Application myApp) {
        // init Log level to NONE
        setLogLevel(LogLevel.NONE);
        setContext(myApp);

        // inits the Webcom Javascript engine on a dedicated thread with a large stack
        new Thread(new ThreadGroup("webcom-sdk"), new Runnable() {
            public void run() {
                Engine.getInstance();
            }
        }, "engine", 20 * 1024 * 1024).start();
    }

    /**
     * mContext must already be set by onCreate or setContext, or this throws NullPointerException.
     */
    public static void onTerminate() {
        // clear stored session data from SharedPrefs
        mContext.getSharedPreferences("WindowSessionStorage", Context.MODE_MULTI_PROCESS).edit().clear().commit();
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    public enum LogLevel {
        ALL, VERBOSE, DEBUG, INFO, WARN, ERROR, NONE
    }

    public static void setLogLevel(LogLevel logLevel) {
        // This passes ALL through WARN as given and turns ERROR and NONE into ERROR, so the NONE
        // requested in onCreate takes effect as ERROR.
        if (LogLevel.WARN.compareTo(logLevel) >= 0) {
            // levels up to WARN are applied as given
            Log.setLogLevel(logLevel);
        }
        else {
            // higher levels are applied as ERROR
            Log.setLogLevel(LogLevel.ERROR);
        }
    }

}
