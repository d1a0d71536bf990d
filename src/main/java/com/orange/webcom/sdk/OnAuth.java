/*
 * Declares the callback for authentication results. AuthResponse turns the raw NativeObject
 * returned by the script engine into a provider, token, uid, email and expiry, and keeps the raw
 * object alongside them.
 */
package com.orange.webcom.sdk;

import android.support.annotation.Nullable;

import java.util.Date;

import org.json.JSONException;
import org.mozilla.javascript.NativeObject;

/**
 * Interface used for callbacks from <code>Webcom</code> authentication methods.
 */
public interface OnAuth extends Callback {

    enum AuthProvider {
        PASSWORD,
        ANONYMOUS;

        /**
         * Gives the lowercase, hyphenated form, e.g. a constant FOO_BAR would print as "foo-bar";
         * the constructor's parsing reverses this mapping.
         */
        public String toString() {
            return name().toLowerCase().replaceAll("_", "-");
        }
    }

    class AuthResponse {

        AuthProvider provider;
        String token;
        String uid;
        String email;
        int expires;

        /**
         * Raw response data
         */
        NativeObject raw;

        /**
         * Each key is read only if present, so absent keys leave the string fields null and
         * expires at 0.
         */
        protected AuthResponse(NativeObject data) throws JSONException {
            // the token may come under one of several keys
            if (data.containsKey("token")) {
                token = (String) data.get("token");
            }
            else if (data.containsKey("firebaseAuthToken")) {
                token = (String) data.get("firebaseAuthToken");
            }
            else if (data.containsKey("webcomAuthToken")) {
                token = (String) data.get("webcomAuthToken");
            }
            if (data.containsKey("uid"))
                uid = (String) data.get("uid");
            if (data.containsKey("email"))
                email = (String) data.get("email");
            if (data.containsKey("provider")) {
                try {
                    String p = (String) data.get("provider");
                    // A provider name with no matching constant throws IllegalArgumentException,
                    // which is caught so the provider becomes null instead of failing the whole
                    // response.
                    provider = AuthProvider.valueOf(p.toUpperCase().replaceAll("-", "_"));
                } catch (IllegalArgumentException ex) {
                    provider = null;
                }
            }
            if (data.containsKey("expires"))
                expires = ((Number) data.get("expires")).intValue();

            raw = data;
        }

        public AuthProvider getProvider() {
            return provider;
        }

        public String getToken() {
            return token;
        }

        public String getUid() {
            return uid;
        }

        public String getEmail() {
            return email;
        }

        public Date getExpires() {
            // expires holds seconds; multiplying by the long 1000L avoids int overflow, e.g. 2
            // becomes 2000 ms, and an absent value gives time 0.
            return new Date(expires * 1000L);
        }

    }

    /**
     * Called when an authentication attempt completes successfully.
     *
     * @param authResponse An instance of the <code>AuthResponse</code> object.
     */
    void onComplete(@Nullable AuthResponse authResponse);

    /**
     * Called when an authentication request fails.
     *
     * @param err An instance of the <code>WebcomError</code>.
     */
    void onError(WebcomError err);

}
