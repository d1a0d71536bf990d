/*
 * Process-wide map from generated ids to handlers, which lets script answers find the Java
 * callback waiting for them. add returns the id of an equal handler that is already stored, or
 * stores the handler under a new id. call looks up the id, drops once-handlers on the way, and
 * runs exec. The remove overloads drop entries by handler, by class, or by class plus equality.
 */
package com.orange.webcom.sdk.internal.handler;

import com.orange.webcom.sdk.internal.util.Id;
import com.orange.webcom.sdk.internal.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Registry {

    private static final String TAG = "Registry";

    /**
     * The nested holder defers building the single Registry until getInstance first reads it.
     */
    private static class Holder {
        private static final Registry registry = new Registry();
    }

    // Answers reach the registry on the network's threads while the app adds handlers.
    Map<String, Handler> handles = new ConcurrentHashMap<>();

    private static Registry getInstance() {
        return Registry.Holder.registry;
    }

    /**
     * Register a new handler
     *
     * @param handle Handler to store and call later
     * @return An identifier used by javascript to call this handler
     */
    public static Id add(Handler handle) {
        Registry r = getInstance();
        // Matching by identity or by equals makes re-adding an equivalent handler return the
        // existing id instead of storing a duplicate.
        Id uid = r.getUid(handle);
        if (uid == null) {
            uid = new Id();
            r.handles.put(uid.toString(), handle);
        }
        Log.v(TAG, uid.toString());
        return uid;
    }

    public static Id remove(Handler handle) {
        Registry r = getInstance();
        Id uid = r.getUid(handle);
        if (uid != null) {
            r.handles.remove(uid.toString());
        }
        // uid is null when nothing matched, hence String.valueOf.
        Log.v(TAG, String.valueOf(uid));
        return uid;
    }

    public static <T> void remove(Class<T> type) {
        Registry r = getInstance();
        Iterator<Handler> it = r.handles.values().iterator();
        while (it.hasNext()) {
            Handler next = it.next();
            if (type.isInstance(next)) {
                // Removing through the values iterator deletes the entry from the concurrent map
                // itself.
                it.remove();
            }
        }
    }

    public static <T> void remove(Class<T> type, T baseCompare) {
        Registry r = getInstance();
        Iterator<Handler> it = r.handles.values().iterator();
        while (it.hasNext()) {
            Handler next = it.next();
            // The comparison uses baseCompare's equals, so for a QueryHandler the callback, the
            // once flag and the location must all match.
            if (type.isInstance(next) && baseCompare.equals(next)) {
                it.remove();
            }
        }
    }

    public static void call(Id uid, String action, Object args) {
        Handler handler = getInstance().get(uid);
        if (handler != null) {
            handler.exec(action, args);
        }
    }

    private Handler get(Id uid) {
        Handler handle = handles.get(uid.toString());
        if (handle != null && handle.isOnce()) {
            // A once-handler leaves the map before exec runs, so a second answer with the same id
            // finds nothing and call ignores it.
            handles.remove(uid.toString());
        }
        return handle;
    }

    /**
     * Linear scan over all entries; returns a fresh Id wrapping the stored key, or null.
     */
    private Id getUid(Handler handler) {
        for (Map.Entry<String, Handler> next : handles.entrySet()) {
            Handler nextHandler = next.getValue();
            if (nextHandler == handler || nextHandler.equals(handler)) {
                return new Id(next.getKey());
            }
        }
        return null;
    }
}
