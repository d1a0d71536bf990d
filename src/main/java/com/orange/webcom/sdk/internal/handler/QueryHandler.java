/*
 * Delivers the events of one listener on a location to an OnQuery callback and accepts every
 * Methods value. Registry calls exec with the script's answer. A completion unpacks a snapshot and
 * the previous child name, and a cancellation goes to onCancel instead of onError. Equality adds
 * the location, so the same callback listening on two locations stays two registry entries.
 */
package com.orange.webcom.sdk.internal.handler;

import android.support.annotation.Nullable;

import com.orange.webcom.sdk.DataSnapshot;
import com.orange.webcom.sdk.OnQuery;
import com.orange.webcom.sdk.Query;
import com.orange.webcom.sdk.WebcomError;
import com.orange.webcom.sdk.WebcomException;
import com.orange.webcom.sdk.internal.util.Log;

import java.util.Arrays;

import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class QueryHandler extends Handler<OnQuery> {

    private static final String TAG = "QueryHandler";

    /**
     * Not compared in equals, so two handlers that differ only in event type share one registry
     * id.
     */
    Query.Event eventType;
    /**
     * URL of the listening query: the handlers of one location are apart from those of another.
     */
    String location;

    public QueryHandler(String location, Query.Event eventType, @Nullable OnQuery callback) {
        this(location, eventType, false, callback);
    }

    public QueryHandler(String location, Query.Event eventType, boolean once, @Nullable OnQuery callback) {
        super(once, callback);
        this.location = location;
        this.eventType = eventType;
        methods = Arrays.asList(Methods.values());
    }

    @Override
    public void handleCompleted(Object args) {
        DataSnapshot snapshot = null;
        String prevName;
        try {
            NativeArray argsArray = (NativeArray) args;
            // args is read as an array holding the snapshot data and then the previous child name;
            // a missing entry yields null.
            NativeObject snapData = argsArray.size() > 0 ? (NativeObject) argsArray.get(0) : null;
            prevName = argsArray.size() > 1 ? (String) argsArray.get(1) : null;
            // The text "null" is treated the same as an absent name.
            if (prevName != null && prevName.equals("null")) {
                prevName = null;
            }
            if (snapData != null) {
                snapshot = new DataSnapshot(snapData) {};
            }
            callback.onComplete(snapshot, prevName);
        } catch (WebcomException e) {
            Log.d(TAG, e);
            callback.onError(e.getError());
        }
    }

    @Override
    protected void handleCancel(Object args) {
        String code = (String) ((IdScriptableObject) args).get("code");
        try {
            // Unlike Handler.handleError, the code is looked up as is, with no upper-casing or
            // underscore folding, before falling back to the raw code and message.
            callback.onCancel(new WebcomError(WebcomError.Type.valueOf(code)));
        } catch (IllegalArgumentException e) {
            callback.onCancel(new WebcomError(code, (String) ((NativeObject) args).get("message")));
        }
    }

    public Query.Event getEventType() {
        return eventType;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        // The cast only runs after super.equals has shown that o is an instance of this class.
        return super.equals(o) && location.equals(((QueryHandler) o).location);
    }
}
