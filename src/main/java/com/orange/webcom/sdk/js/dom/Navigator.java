/*
 * Script navigator that reports fixed userAgent and appName strings and an onLine flag. onLine
 * starts true, and scripts can only read it; it changes only through the Java-side setOnLine,
 * which Window's connectivity receiver calls.
 */
package com.orange.webcom.sdk.js.dom;

import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSGetter;

public class Navigator extends IdScriptableObject {
    private static final String TAG = "Navigator";

    public String getClassName() {
        return "Navigator";
    }

    @JSConstructor
    public Navigator() {
    }

    String userAgent = "Rhino/1.7.7";
    String appName = "Rhino/1.7.7";
    boolean onLine = true;

    @JSGetter("userAgent")
    public String getUserAgent() {
        return userAgent;
    }

    @JSGetter("appName")
    public String getAppName() {
        return appName;
    }

    @JSGetter("onLine")
    public boolean isOnLine() {
        return onLine;
    }

    public void setOnLine(boolean onLine) {
        this.onLine = onLine;
    }
}
