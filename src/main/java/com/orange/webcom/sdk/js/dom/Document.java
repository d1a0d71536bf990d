/*
 * Script document object that builds elements and accepts event listeners. createElement
 * upper-cases the tag, looks it up in NodeType to choose a registered script class, and falls back
 * to Element. It then has the engine build the object with the original tag as the constructor
 * argument, so "a" yields an A whose tagName is "a".
 */
package com.orange.webcom.sdk.js.dom;

import com.orange.webcom.sdk.internal.Engine;
import com.orange.webcom.sdk.js.EventTarget;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;

public class Document extends EventTarget {

    public enum NodeType {
        A("A");

        String className;

        NodeType(String s) {
            className = s;
        }

        public String getClassName() {
            return className;
        }
    }

    @JSConstructor
    public Document() {
    }

    public String getClassName() {
        return "Document";
    }

    @JSFunction
    public Element createElement(String type) {
        String className = "Element";
        try {
            // Example: "div" becomes "DIV", valueOf throws, and className stays "Element".
            className = NodeType.valueOf(type.toUpperCase()).className;
        } catch (IllegalArgumentException e) {
            // unknown tags fall back to a plain Element
        }
        return (Element) Engine.newObject(className, new Object[]{type});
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
