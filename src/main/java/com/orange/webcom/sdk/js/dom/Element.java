/*
 * Generic script element holding the tag name passed to its script constructor, readable as
 * tagName. The no-argument constructor leaves tagName null. It re-declares the EventTarget
 * listener methods with @JSFunction so scripts can call them.
 */
package com.orange.webcom.sdk.js.dom;

import com.orange.webcom.sdk.js.EventTarget;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class Element extends EventTarget {

    String tagName;

    public Element() {
    }

    @JSConstructor
    public Element(String tagName) {
        this.tagName = tagName;
    }

    public String getClassName() {
        return "Element";
    }

    @JSGetter("tagName")
    public String getTagName() {
        return tagName;
    }

    @JSFunction
    public void addEventListener(String event, Function callback) {
        super.addEventListener(event, callback);
    }

    @JSFunction
    public void removeEventListener(String event, Function callback) {
        super.removeEventListener(event, callback);
    }

}
