/*
 * Gives scripts a console object whose log, info, debug, warn and error methods pass the string to
 * the SDK Log under the tag "Console". log and info both go to the verbose level.
 */
package com.orange.webcom.sdk.js.dom;

import com.orange.webcom.sdk.internal.util.Log;

import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class Console extends IdScriptableObject {

    private static final String TAG = "Console";

    public String getClassName() {
        return "Console";
    }

    @JSFunction
    public void log(String txt) {
        Log.v(TAG, 0, txt);
    }

    @JSFunction
    public void info(String txt) {
        Log.v(TAG, 0, txt);
    }

    @JSFunction
    public void debug(String txt) {
        Log.d(TAG, 0, txt);
    }

    @JSFunction
    public void warn(String txt) {
        Log.w(TAG, 0, txt);
    }

    @JSFunction
    public void error(String txt) {
        Log.e(TAG, txt);
    }

}
