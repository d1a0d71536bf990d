package com.orange.webcom.sdk;

/**
 * Generic callback interface handling all errors.
 */
public interface Callback {

    /**
     * Called if an error occurred during a request.
     *
     * @param err The <code>WebcomError</code> indicating the error that occurred.
     */
    void onError(WebcomError err);
}
