package com.orange.webcom.sdk;

/**
 * Callback of the write operations: Webcom set, update, remove, push and logout, and
 * OnDisconnect.
 */
public interface OnComplete extends Callback {

    /**
     * Called once the operation has been applied by the server.
     */
    void onComplete();

}
