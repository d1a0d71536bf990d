/*
 * Read-only location for scripts: href and protocol return fixed default values, and no setter is
 * exposed.
 */
package com.orange.webcom.sdk.js.dom;

import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSGetter;

public class Location extends IdScriptableObject {
    private static final String TAG = "Location";

    public String getClassName() {
        return "Location";
    }

    @JSConstructor
    public Location() {
    }

    String href = "http://rhino.android";
    String protocol = "http:";

    @JSGetter("href")
    public String getHref() {
        return href;
    }

    @JSGetter("protocol")
    public String getProtocol() {
        return protocol;
    }
}
