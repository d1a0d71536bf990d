package com.orange.webcom.sdk;

import com.orange.webcom.sdk.internal.Engine;
import com.orange.webcom.sdk.internal.handler.QueryHandler;
import com.orange.webcom.sdk.internal.handler.Registry;
import com.orange.webcom.sdk.internal.util.Id;
import com.orange.webcom.sdk.internal.util.Log;
import com.orange.webcom.sdk.internal.util.ScriptBuilder;

import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

/**
 * Base of Webcom. It holds the uid under which the engine keeps the JavaScript reference, and
 * every operation is a script run against it.
 */
public class Query {
    @SuppressWarnings("unused")
    private static final String TAG = "Query";

    /**
     * generated UUID
     * Protected to implement a Query from Webcom without ID management
     */
    protected Id uid;

    /**
     * default (empty) constructor visible only for derivating
     */
    protected Query() {
    }

    /**
     * This constructor is called by implementing classes (namely "Webcom").
     *
     * @param uid
     */
    Query(Id uid) {
        this.uid = uid;
    }

    /**
     * toString gives the event name passed to JavaScript, for example CHILD_ADDED becomes
     * "child_added".
     */
    public enum Event {
        VALUE, CHILD_ADDED, CHILD_CHANGED, CHILD_REMOVED;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Each call adds a new Registry entry, even for a callback already listening. The once flag is
     * stored in the handler and also selects "once" or "on".
     */
    private void listen(Event eventType, OnQuery callback, boolean once) throws WebcomException {
        Id callbackId = Registry.add(new QueryHandler(ref().toString(), eventType, once, callback));
        String methodName = once ? "once" : "on";
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, methodName, new Object[]{
                eventType.toString(),
                ScriptBuilder.helper("onQuery", callbackId),
                ScriptBuilder.helper("onCancel", callbackId)
        });
        Engine.execScript(script);
    }

    /**
     * Listens for data changes at a particular location.
     *
     * @param eventType The <code>EventType</code> by which to listen.
     * @param callback  An used <code>OnQuery</code> instance.
     */
    public void on(Event eventType, OnQuery callback) throws WebcomException {
        listen(eventType, callback, false);
    }

    /**
     * Listens for exactly one event of the specified <code>eventType</code>, then stops listening.
     *
     * @param eventType The <code>EventType</code> by which to listen.
     * @param callback  Used <code>OnQuery</code> instance.
     */
    public void once(Event eventType, OnQuery callback) throws WebcomException {
        listen(eventType, callback, true);
    }

    /**
     * Detaches a listener that was previously added on a particular query for the specified <code>eventType</code>.
     *
     * @param eventType The <code>EventType</code> by which to listen.
     * @param listener  Used <code>OnQuery</code> instance.
     */
    public void off(Event eventType, OnQuery listener) throws WebcomException {
        // Finding the entry depends on QueryHandler equality with the handler registered by
        // listen. If nothing matches, no script runs.
        Id callbackId = Registry.remove(new QueryHandler(ref().toString(), eventType, listener));
        if (callbackId!=null) {
            String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "off", new Object[]{
                    eventType.toString(),
                    ScriptBuilder.helper("onQuery", callbackId),
            });
            // Failures are only logged at debug level, so off never throws because of the engine.
            try {
                Engine.execScript(script);
            } catch (WebcomException e) {
                // just ignore it because ref is already off
                Log.d(TAG, e);
            }
        }
    }

    /**
     * Detaches all listeners which are previously added on for the specified <code>eventType</code>.
     *
     * @param eventType The <code>EventType</code> by which to listen.
     */
    public void off(final Event eventType) {
        // The overridden equals matches every QueryHandler of this location with this event type
        // whatever its callback, so all of them are removed together.
        final String location = ref().toString();
        Registry.remove(QueryHandler.class, new QueryHandler(location, eventType, null) {
            @Override
            public boolean equals(Object o) {
                return (o instanceof QueryHandler) && (((QueryHandler) o).getEventType() == eventType)
                        && ((QueryHandler) o).getLocation().equals(location);
            }

        });
        try {
            // Without a callback argument, the JavaScript off detaches every listener of this
            // event type.
            String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "off", new Object[]{
                    eventType.toString()
            });
            Engine.execScript(script);
        } catch (WebcomException e) {
            // just ignore it because ref is already off
            Log.d(TAG, e);
        }
    }

    /**
     * Detaches all listeners which are previously added on.
     */
    public void off() throws WebcomException {
        // Removes the handlers of this location whatever their event type and callback.
        final String location = ref().toString();
        Registry.remove(QueryHandler.class, new QueryHandler(location, null, null) {
            @Override
            public boolean equals(Object o) {
                return (o instanceof QueryHandler) && ((QueryHandler) o).getLocation().equals(location);
            }
        });
        try {
            String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "off", new Object[0]);
            Engine.execScript(script);
        } catch (WebcomException e) {
            // just ignore it because ref is already off
            Log.d(TAG, e);
        }
    }

    /**
     * @return An internal, undocumented value for this query reference
     * used for identification for this Query.
     */
    public String queryIdentifier() throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "queryIdentifier");
        try {
            return (String) Engine.execScript(script);
        } catch (WebcomException e) {
            Log.d(TAG, e);
            throw e;
        }
    }

    /**
     *
     * @return An internal, undocumented generated object of this
     * query reference which reflects the properties that define
     * the reference.
     */
    public Map queryObject() throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "queryObject");
        // NativeObject implements java.util.Map in Rhino, which makes this cast match the return
        // type.
        return (NativeObject) Engine.execScript(script);
    }

    public Webcom ref() {
        // Each call returns a new wrapper around the same uid. No script runs.
        return new Webcom(uid);
    }

}
