package com.orange.webcom.sdk;

import com.orange.webcom.sdk.internal.Engine;
import com.orange.webcom.sdk.internal.handler.CompleteHandler;
import com.orange.webcom.sdk.internal.handler.Registry;
import com.orange.webcom.sdk.internal.util.Id;
import com.orange.webcom.sdk.internal.util.ScriptBuilder;

/**
 * Wraps the id of an onDisconnect object created in the engine by Webcom.onDisconnect(). Every
 * operation runs a script against that object.
 */
public class OnDisconnect {

    private static final String TAG = "OnDisconnect";

    /**
     * internal onDisconnect UUID.
     */
    private Id onDisconnectId;

    protected OnDisconnect(Id onDisconnectId) {
        this.onDisconnectId = onDisconnectId;
    }

    /**
     * Cancels all previously queued <code>OnDisconnect</code> set or update events for this location and all children.
     * <p>
     * If a disconnect operation has been queued, calling cancel() will remove it from the server.
     */
    public void cancel(OnComplete callback) throws WebcomException {
        // A null callback passes a null argument and registers nothing. Otherwise a
        // CompleteHandler is added to Registry and its helper is passed.
        String script = ScriptBuilder.method(ScriptBuilder.RefType.DISCONNECT, onDisconnectId, "cancel", new Object[]{
                callback != null ? ScriptBuilder.helper("onComplete", Registry.add(new CompleteHandler(callback))) : null
        });
        Engine.execScript(script);
    }

    /**
     * Ensures the data at this location is deleted when the client is disconnected (due to closing the app, navigating
     * away, or losing network connectivity).
     */
    public void remove(OnComplete callback) throws WebcomException {
        // Same callback rule as cancel. The queued removal covers this location.
        String script = ScriptBuilder.method(ScriptBuilder.RefType.DISCONNECT, onDisconnectId, "remove", new Object[]{
                callback != null ? ScriptBuilder.helper("onComplete", Registry.add(new CompleteHandler(callback))) : null
        });
        Engine.execScript(script);
    }

    /**
     * Ensures the data at this location is set to the specified value when the client is disconnected (due to closing
     * the app, navigating away, or losing network connectivity).
     */
    public void set(Object value, OnComplete callback) throws WebcomException {
        // The value is passed as the first argument, followed by the optional completion helper
        // built as in cancel.
        String script = ScriptBuilder.method(ScriptBuilder.RefType.DISCONNECT, onDisconnectId, "set", new Object[]{
                value,
                callback != null ? ScriptBuilder.helper("onComplete", Registry.add(new CompleteHandler(callback))) : null
        });
        Engine.execScript(script);
    }

    /**
     * Ensures the data at this location is updated with the specified values when the client is disconnected (due to
     * closing the app, navigating away, or losing network connectivity).
     */
    public void update(Object value, OnComplete callback) throws WebcomException {
        // Same argument layout as set, with the value holding the fields to update.
        String script = ScriptBuilder.method(ScriptBuilder.RefType.DISCONNECT, onDisconnectId, "update", new Object[]{
                value,
                callback != null ? ScriptBuilder.helper("onComplete", Registry.add(new CompleteHandler(callback))) : null
        });
        Engine.execScript(script);
    }

}
