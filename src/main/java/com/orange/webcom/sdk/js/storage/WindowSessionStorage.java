/*
 * Exposes the same preference-backed storage to Rhino scripts as WindowSessionStorage, with each
 * annotated method forwarding to Storage.
 */
package com.orange.webcom.sdk.js.storage;

import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class WindowSessionStorage extends Storage {

    public static final String TAG = "WindowSessionStorage";

    @JSConstructor
    public WindowSessionStorage() {
        super("WindowSessionStorage");

        // Each new instance empties its preferences file, so entries last only until the next
        // WindowSessionStorage is constructed. Because clear uses apply, the wipe is visible at
        // once but may still be queued for disk when the constructor returns.
        this.clear();
    }

    @Override
    public String getClassName() {
        return "WindowSessionStorage";
    }

    @JSGetter("length")
    @Override
    public int length() {
        return super.length();
    }

    @JSFunction
    @Override
    public String getItem(String key) {
        return super.getItem(key);
    }

    @JSFunction
    @Override
    public void setItem(String key, String data) {
        super.setItem(key, data);
    }

    @JSFunction
    @Override
    public void removeItem(String key) {
        super.removeItem(key);
    }

    @JSFunction
    @Override
    public void clear() {
        super.clear();
    }

}
