package com.orange.webcom.sdk;

import android.support.annotation.Nullable;

/**
 * onCancel reports server rejection of a listener. Query.listen wires both the onQuery and
 * onCancel helpers to the same registered handler id.
 */
public interface OnQuery extends Callback {

    /**
     * Called when the value is available with given event, only for the <code>once</code> and <code>on</code> listeners.
     *
     * @param snapshot A DataSnapshot containing the data triggered by the event.
     * @param previousChildName Key name of the previous child element in the list
     *                          of elements, or <code>null</code>
     *                          if this is the first child.
     */
    void onComplete(DataSnapshot snapshot, @Nullable String previousChildName);

    /**
     * Indicates that the server has rejected this operation and returns an
     * error.
     *
     * @param err An instance of the <code>WebcomError</code> indicating the error.
     */
    void onCancel(WebcomError err);

}
