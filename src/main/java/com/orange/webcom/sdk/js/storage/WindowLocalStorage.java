/*
 * Exposes the preference-backed storage to Rhino scripts as the WindowLocalStorage class, whose
 * entries outlive each instance. Each annotated method forwards to Storage, giving scripts
 * getItem, setItem, removeItem, clear and a length property.
 */
package com.orange.webcom.sdk.js.storage;

import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class WindowLocalStorage extends Storage {

    public static final String TAG = "WindowLocalStorage";

    @JSConstructor
    public WindowLocalStorage() {
        super("WindowLocalStorage");
        // Construction removes every key under "webcom:host:" once more than 50 entries exist; at
        // exactly 50, nothing is removed.
        if (this.length() > 50) {
            this.clean("webcom:host:");
        }
    }

    @Override
    public String getClassName() {
        return "WindowLocalStorage";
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
