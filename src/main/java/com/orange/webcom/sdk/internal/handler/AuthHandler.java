/*
 * Delivers the script's answer to an authentication request to an OnAuth callback: it accepts
 * onComplete and onError, stays registered after each call, and wraps a completion payload in an
 * AuthResponse.
 */
package com.orange.webcom.sdk.internal.handler;

import com.orange.webcom.sdk.OnAuth;
import com.orange.webcom.sdk.internal.util.Log;

import java.util.Arrays;

import org.json.JSONException;
import org.mozilla.javascript.NativeObject;

public class AuthHandler extends Handler<OnAuth> {

    private static final String TAG = "AuthHandler";

    public AuthHandler(OnAuth callback) {
        super(false, callback);
        this.methods = Arrays.asList(Methods.onComplete, Methods.onError);
    }

    @Override
    public void handleCompleted(Object args) {
        OnAuth.AuthResponse result = null;
        if (args != null) {
            try {
                // A JSONException here is only logged, so the callback gets null, just as when
                // args is null.
                result = new OnAuth.AuthResponse((NativeObject) args) {};
            } catch (JSONException e) {
                Log.d(TAG, e);
            }
        }
        callback.onComplete(result);
    }

}
