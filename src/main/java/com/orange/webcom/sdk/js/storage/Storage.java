/*
 * Backs a JavaScript-style key/value store with an Android SharedPreferences file named by the
 * subclass. The constructor opens the preferences once through Config's context, and every method
 * then reads or edits that one store. Writes use apply, so they reach disk asynchronously, while
 * clean uses commit and writes before returning.
 */
package com.orange.webcom.sdk.js.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.orange.webcom.sdk.Config;
import com.orange.webcom.sdk.internal.util.Log;

import java.util.Set;

import org.mozilla.javascript.IdScriptableObject;

public abstract class Storage extends IdScriptableObject {

    static final String TAG = "Storage";

    /**
     * Opened in the constructor, so Config.getContext() must already return a context when a
     * subclass is built.
     */
    private SharedPreferences store;
    private String name;

    protected Storage(String name) {
        super();
        this.name = name;
        store = Config.getContext().getSharedPreferences(this.name,
                Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
    }

    public String getItem(String key) {
        // Log key
        Log.v(TAG, "{type:'%s', key: '%s'}", this.name, key);

        // Returns null when the key has never been set or has been removed.
        return this.store.getString(key, null);
    }

    public void setItem(String key, String value) {
        // Log key only; stored values may hold credentials
        Log.v(TAG, "{type:'%s', key: '%s'}", this.name, key);

        this.store.edit().putString(key, value).apply();

    }

    public void removeItem(String key) {
        // Log key
        Log.v(TAG, "{type:'%s', key: '%s'}", this.name, key);

        this.store.edit().remove(key).apply();
    }

    public void clear() {
        this.store.edit().clear().apply();
    }

    public int length() {
        // Counts every stored entry, whatever its value type.
        return this.store.getAll().size();
    }

    /**
     * Removes every key that begins with keyPrefix in one edit; for example, the prefix
     * "webcom:host:" drops "webcom:host:a" but keeps "session".
     */
    protected void clean(String keyPrefix) {
        Set<String> savedKeys = this.store.getAll().keySet();
        SharedPreferences.Editor editor = this.store.edit();
        for (String key : savedKeys) {
            if (key.startsWith(keyPrefix)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

}
