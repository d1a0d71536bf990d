/*
 * Base of the script callbacks: each subclass fixes which Methods it accepts, and exec routes an
 * action name to handleCompleted, handleCancel or handleError. The once flag tells the registry to
 * drop the handler after its first answer, and equals lets the registry find an equivalent handler
 * it already stores.
 */
package com.orange.webcom.sdk.internal.handler;

import android.support.annotation.Nullable;

import com.orange.webcom.sdk.Callback;
import com.orange.webcom.sdk.WebcomError;

import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.IdScriptableObject;

/**
 * Abstract handler
 * All these handlers can be registered and called by method name.
 */
abstract class Handler<T extends Callback> {

    public enum Methods {
        onComplete,
        onError,
        onCancel
    }

    protected T callback;
    /**
     * Read by Registry.get: when true, the handler is removed from the registry before its first
     * answer runs.
     */
    boolean once = false;
    protected List<Methods> methods; // authorized methods

    public Handler(boolean once, @Nullable T callback) {
        this.once = once;
        this.callback = callback;
    }

    public boolean isOnce() {
        return this.once;
    }

    public T getCallback() {
        return this.callback;
    }

    public void exec(String method, Object args) {
        // A name outside Methods makes valueOf throw IllegalArgumentException; a known name that
        // the subclass did not list is ignored.
        Methods m = Methods.valueOf(method);
        if (methods.contains(m)) {
            switch (m) {
                case onComplete:
                    handleCompleted(args);
                    break;
                case onCancel:
                    handleCancel(args);
                    break;
                case onError:
                    handleError(args);
                    break;
                default:
                    break;
            }
        }
    }

    protected abstract void handleCompleted(Object args);

    protected void handleError(Object args) {
        String code = (String) ((IdScriptableObject) args).get("code");
        try {
            // The code is upper-cased and each run of underscores or whitespace becomes one
            // underscore, so "permission denied" becomes PERMISSION_DENIED; a code with no
            // matching Type falls to the catch, which passes the raw code and message.
            callback.onError(new WebcomError(WebcomError.Type.valueOf(code.toUpperCase(Locale.ROOT).replaceAll("[_\\s]+", "_"))));
        } catch (IllegalArgumentException e) {
            callback.onError(new WebcomError(code, (String) ((IdScriptableObject) args).get("message")));
        }
    }

    protected void handleCancel(Object args) {
        handleError(args);
    }

    @Override
    public boolean equals(Object o) {
        // Two handlers match when o is an instance of this handler's class and they share callback
        // and once; methods is not compared.
        if (!getClass().isInstance(o)) {
            return false;
        }
        Handler that = (Handler) o;
        return this.callback.equals(that.callback) &&
                this.once == that.once;
    }
}
