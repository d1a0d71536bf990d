/*
 * Keeps a list of script callback functions for each event type and calls them when a subclass
 * fires that event. Scripts register by name through addEventListener and removeEventListener,
 * which map the string to an EventType and quietly ignore unknown names. Subclasses call
 * addListener and removeListener directly, and call handle to dispatch. The listener map is
 * created lazily by getListeners, so any method that reads `listeners` directly relies on an
 * earlier getListeners call in the same method.
 */
package com.orange.webcom.sdk.js;

import android.support.annotation.Nullable;

import com.orange.webcom.sdk.WebcomException;
import com.orange.webcom.sdk.internal.Engine;
import com.orange.webcom.sdk.internal.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.IdScriptableObject;

/**
 * Base event target extended by DOM event producing objects
 */
public abstract class EventTarget extends IdScriptableObject {

    protected static String TAG = EventTarget.class.getSimpleName();

    protected enum EventType {
        ONLINE("online"),
        OFFLINE("offline"),
        OPEN("open"),
        MESSAGE("message"),
        CLOSE("close"),
        ERROR("error"),
        READY_STATE_CHANGE("readystatechange");

        public String event;

        EventType(String s) {
            event = s;
        }
    }

    /**
     * Stays null until the first getListeners call; a list can hold the same function more than
     * once, because addListener never checks for duplicates.
     */
    protected Map<EventType, List<Function>> listeners;

    private Map<EventType, List<Function>> getListeners() {
        if (listeners == null) {
            listeners = new HashMap<>();
        }
        return listeners;
    }

    protected void addListener(EventType event, @Nullable Function callback) {
        // A null callback removes the event's whole entry, so assigning null through an
        // on-property drops every listener for that event, including those added by
        // addEventListener.
        if (callback == null) removeListener(event, callback);
        else if (getListeners().containsKey(event))
            listeners.get(event).add(callback);
        else {
            // The first listener for an event creates that event's list; later ones are appended
            // in registration order.
            List<Function> functions = new ArrayList<>();
            functions.add(callback);
            listeners.put(event, functions);
        }
    }

    protected void removeListener(EventType event, @Nullable Function callback) {
        if (getListeners().containsKey(event)) {
            if (callback == null) listeners.remove(event);
            else {
                List<Function> functions = listeners.get(event);
                // List.remove(Object) drops only the first occurrence, so a callback added twice
                // must be removed twice.
                if (functions.contains(callback))
                    functions.remove(callback);
            }
        }
    }

    protected Function getListener(EventType event) {
        List<Function> callbacks = getListeners().get(event);
        // Returns the earliest registered listener: after ononline = f and then ononline = g, the
        // getter still returns f, because the setter appends.
        return (callbacks == null || callbacks.isEmpty()) ? null : callbacks.get(0);
    }

    /**
     * A listener that throws WebcomException is logged and the remaining listeners still run, in
     * registration order. Listeners added or removed while the event is handled count from the
     * next event.
     */
    protected void handle(EventType event, Object... obs) {
        if (getListeners().containsKey(event)) {
            // Iterating a copy stops listeners added or removed during dispatch from affecting
            // this loop and avoids a ConcurrentModificationException.
            List<Function> functions = new ArrayList<>(listeners.get(event));
            for (Function f : functions) {
                try {
                    if (f != null) Engine.execFunction(f, obs);
                } catch (WebcomException err) {
                    Log.d(TAG, err);
                }
            }
        }
    }

    // Accepts DOM event names ("online") as well as enum constant names ("ONLINE")
    private static EventType eventTypeOf(String event) {
        for (EventType type : EventType.values()) {
            // The DOM name is checked first, so "online" matches ONLINE; anything else is tried as
            // a constant name.
            if (type.event.equals(event)) return type;
        }
        // Throws IllegalArgumentException for names that match neither form, for example "click";
        // the two public callers catch it and do nothing.
        return EventType.valueOf(event);
    }

    public void addEventListener(String event, Function callback) {
        try {
            addListener(eventTypeOf(event), callback);
        } catch (IllegalArgumentException e) {
        }
    }

    public void removeEventListener(String event, Function callback) {
        try {
            removeListener(eventTypeOf(event), callback);
        } catch (IllegalArgumentException e) {
        }
    }

}
