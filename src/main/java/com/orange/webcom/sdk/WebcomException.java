/*
 * Checked exception wrapping a WebcomError, taking its message from the error and its stack trace
 * from the error's cause.
 */
package com.orange.webcom.sdk;

import android.support.annotation.Nullable;

public class WebcomException extends Exception {

    protected WebcomError error;

    /**
     * A null error becomes UNKNOWN_ERROR.
     */
    protected WebcomException(@Nullable WebcomError error) {
        this.error = error != null ? error : new WebcomError(WebcomError.Type.UNKNOWN_ERROR);
        if (this.error.reason != null) {
            this.setStackTrace(this.error.reason.getStackTrace());
            // Attaches the wrapped Throwable's own cause rather than that Throwable itself.
            this.initCause(this.error.reason.getCause());
        }
    }

    public WebcomError getError() {
        return error;
    }

    @Override
    public String getMessage() {
        return error.getMessage();
    }

}
