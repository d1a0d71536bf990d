package com.orange.webcom.sdk;

import android.support.annotation.Nullable;

import com.orange.webcom.sdk.internal.Engine;
import com.orange.webcom.sdk.internal.handler.AuthHandler;
import com.orange.webcom.sdk.internal.handler.CompleteHandler;
import com.orange.webcom.sdk.internal.handler.Registry;
import com.orange.webcom.sdk.internal.util.Id;
import com.orange.webcom.sdk.internal.util.Log;
import com.orange.webcom.sdk.internal.util.ScriptBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * A location reference. The ones from child, push, parent, root and onDisconnect get a fresh Id,
 * under which the engine stores the result of the JavaScript call.
 */
public class Webcom extends Query {
    @SuppressWarnings("unused")
    private static final String TAG = "Webcom";

    /**
     * Constructs a new Webcom reference from a URL.
     */
    public Webcom(URL uri) throws WebcomException {
        // The Id must exist before the script is built, since the script stores the new JavaScript
        // object under uid.
        super(new Id());
        // just build & launch a new Webcom instance in the right uid - we don't receive any output
        String script = ScriptBuilder.closure("helper.saveRef(new Webcom('" + uri.toString() + "'), '" + uid.toString() + "')");
        Engine.execScript(script);
    }

    /**
     * Constructs a new Webcom reference from a URL string.
     */
    public Webcom(String uri) throws MalformedURLException, WebcomException {
        // MalformedURLException is thrown before any script runs.
        this(new URL(uri));
    }

    /**
     * Constructs a new Webcom reference from a saved UUID.
     */
    protected Webcom(Id uid) {
        // No script runs here, so uid must already be known to the engine.
        super(uid);
    }

    /**
     * Simple {@link Webcom#set}.
     */
    public void set(@Nullable Object value) throws WebcomException {
        set(value, null);
    }

    /**
     * Write data to this location.
     * <p>
     * Passing <code>null</code> for the <code>callback</code> argument is permitted in
     * cases where you don't care about being notified when the data has been successfully saved to the
     * server.
     *
     * @param value    The value to be written to the Webcom path.
     * @param callback The block to call once data has been successfully written to the server (with an
     *                 <code>Error</code> argument indicating any error that occurred). Passing <code>null</code> for this
     *                 argument is permitted.
     */
    public void set(@Nullable Object value, @Nullable OnComplete callback) throws WebcomException {
        // A null callback sends a null argument and registers nothing.
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "set", new Object[]{
                value,
                callback != null ? ScriptBuilder.helper("onComplete", Registry.add(new CompleteHandler(callback))) : null
        });
        Engine.execScript(script);
    }

    /**
     * Simple {@link Webcom#push}.
     */
    public Webcom push() throws WebcomException {
        // Pushes with no value and no callback.
        return push(null, null);
    }

    /**
     * Simple {@link Webcom#push}.
     */
    public Webcom push(@Nullable Object value) throws WebcomException {
        return push(value, null);
    }

    /**
     * Simple {@link Webcom#push}.
     */
    public Webcom push(@Nullable OnComplete callback) throws WebcomException {
        return push(null, callback);
    }

    /**
     * Generate a new child location using a unique key and returns its <code>Webcom</code> reference.
     *
     * @param value    An optional part of value to be written to the Webcom path.
     * @param callback The block to call once data has been successfully written to the server (with an
     *                 <code>Error</code> argument indicating any error that occurred). Passing <code>null</code> for this
     *                 argument is permitted.
     * @return The Webcom reference generated for the new path.
     */
    public Webcom push(@Nullable Object value, @Nullable OnComplete callback) throws WebcomException {
        // The push result is stored under newUid. Engine failures propagate, so a returned Webcom
        // always has a stored reference.
        Id newUid = new Id();
        String script = ScriptBuilder.methodAssign(ScriptBuilder.RefType.WEBCOM, newUid, uid, "push", new Object[]{
                value,
                callback != null ? ScriptBuilder.helper("onComplete", Registry.add(new CompleteHandler(callback))) : null
        });
        Engine.execScript(script);
        return new Webcom(newUid);
    }

    /**
     * Updates the fields as specified with the given values on this location.
     * <p>
     * Any data that currently exists at the current location that is not specified in the <code>update()</code>
     * call will <strong>not</strong> be removed.
     *
     * @param newValue A key-value dictionary of the new values that should be written.
     */
    public void update(Object newValue) throws WebcomException {
        update(newValue, null);
    }

    /**
     * Updates the fields as specified with the given values on this location.
     * <p>
     * Any data that currently exists at the current location that is not specified in the <code>update()</code>
     * call will <strong>not</strong> be removed.
     *
     * @param newValue A key-value dictionary of the new values that should be written.
     * @param callback The block to call once data has been successfully written to the server (with an error argument
     *                 indicating any error that occurred)
     *                 Passing <code>null</code> for this argument is permitted.
     */
    public void update(
            Object newValue,
            @Nullable OnComplete callback
    ) throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "update", new Object[]{
                newValue,
                callback != null ? ScriptBuilder.helper("onComplete", Registry.add(new CompleteHandler(callback))) : null
        });
        Engine.execScript(script);
    }

    /**
     * Delete data on this location.
     */
    public void remove() throws WebcomException {
        remove(null);
    }

    /**
     * Simple {@link Webcom#remove}.
     */
    public void remove(@Nullable OnComplete callback) throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "remove", new Object[]{
                callback != null ? ScriptBuilder.helper("onComplete", Registry.add(new CompleteHandler(callback))) : null
        });
        Engine.execScript(script);
    }

    /**
     * Gets a <code>Webcom</code> reference from a relative path
     *
     * @param pathString The relative path from this location
     * @return A <code>Webcom</code> for the location at the specified relative path.
     */
    public Webcom child(String pathString) throws WebcomException {
        // Same pattern as push: the child reference is stored under childUid before its wrapper is
        // returned.
        Id childUid = new Id();
        String script = ScriptBuilder.methodAssign(ScriptBuilder.RefType.WEBCOM, childUid, uid, "child", new Object[]{
                pathString
        });
        Engine.execScript(script);
        return new Webcom(childUid);
    }

    /**
     * @return The parent reference to this reference, or <code>null</code> if it could not be obtained.
     */
    public Webcom parent() throws WebcomException {
        Id parentUid = new Id();
        String script = ScriptBuilder.methodAssign(ScriptBuilder.RefType.WEBCOM, parentUid, uid, "parent");
        Webcom parentRef = null;
        // Engine failures are logged and turned into a null return instead of an exception.
        try {
            Engine.execScript(script);
            parentRef = new Webcom(parentUid);
        } catch (WebcomException e) {
            Log.e(TAG, e);
        }
        return parentRef;
    }

    /**
     * @return The reference to the root location of this Webcom.
     */
    public Webcom root() throws WebcomException {
        Id rootUid = new Id();
        String script = ScriptBuilder.methodAssign(ScriptBuilder.RefType.WEBCOM, rootUid, uid, "root");
        Webcom rootRef = null;
        // Same as parent: on failure this logs and returns null.
        try {
            Engine.execScript(script);
            rootRef = new Webcom(rootUid);
        } catch (WebcomException e) {
            Log.e(TAG, e);
        }
        return rootRef;
    }

    /**
     * Gets the String name for the location this refers to.
     * <p>
     * <code>name()</code> is the exact counterpart to Webcom.child(String). For example,
     * <pre><code>
     * Webcom x = new Webcom("https://demo.example/a/b");
     * String name = x.name();   // "b"
     * </code></pre>
     */
    public String name() throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "name");
        try {
            // Returns null on engine failure, which DataSnapshot.name() passes on.
            return (String) Engine.execScript(script);
        } catch (WebcomException e) {
            Log.e(TAG, e);
            return null;
        }
    }

    /**
     * Gets a <code>OnDisconnect</code> instance for this location.
     */
    public OnDisconnect onDisconnect() throws WebcomException {
        Id onDisconnectId = new Id();
        // The result is stored as a DISCONNECT reference taken from the WEBCOM reference uid.
        String script = ScriptBuilder.methodAssign(ScriptBuilder.RefType.DISCONNECT, ScriptBuilder.RefType.WEBCOM, onDisconnectId, uid, "onDisconnect");
        Engine.execScript(script);
        return new OnDisconnect(onDisconnectId);
    }

    /**
     * Authenticates a Webcom reference using a token.
     * @param token An authentication token.
     * @param callback Used {@link OnAuth} instance to handle the return
     *                 of the method
     */
    public void auth (String token, OnAuth callback) throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "auth", new Object[] {
                token,
                ScriptBuilder.helper("onAuth", Registry.add(new AuthHandler(callback)))
        });
        // Engine failures are logged at debug level and swallowed. The auth, logout and user
        // management methods below do the same.
        try {
            Engine.execScript(script);
        } catch (WebcomException e) {
            Log.d(TAG, e);
        }
    }

    /**
     * Unauthenticates the Webcom reference.
     * <p/>
     * This method is for use with authentication done using the auth() method.
     * Other authentication methods (authWith*) should use {@link Webcom#logout()}
     */
    public void unauth() throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "unauth");
        try {
            Engine.execScript(script);
        } catch (WebcomException e) {
            Log.d(TAG, e);
        }
    }

    /**
     * Logs out without a completion callback.
     */
    public void logout() throws WebcomException {
        logout(null);
    }

    /**
     * Unauthenticates the Webcom reference.
     *
     * @param callback {@link OnComplete} Invoked when the logout is complete
     */
    public void logout(@Nullable OnComplete callback) throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "logout", new Object[]{
                callback != null ? ScriptBuilder.helper("onComplete", Registry.add(new CompleteHandler(callback))) : null
        });
        try {
            Engine.execScript(script);
        } catch (WebcomException e) {
            Log.d(TAG, e);
        }
    }

    /**
     * Resume a previous authentication session
     * @param callback Invoked with the result of the resumed authentication
     */
    public void resume(OnAuth callback) throws WebcomException {
        // A null callback is allowed here and registers nothing. The other auth calls always
        // register their handler.
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "resume", new Object[]{
                callback != null ? ScriptBuilder.helper("onAuth", Registry.add(new AuthHandler(callback))) : null
        });
        try {
            Engine.execScript(script);
        } catch (WebcomException e) {
            Log.d(TAG, e);
        }
    }

    /**
     * Authenticates a Webcom reference anonymously.
     *
     * @param callback {@link OnAuth} Invoked when the user is authenticated
     */
    public void authAnonymously(OnAuth callback) throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "authAnonymously", new Object[]{
                ScriptBuilder.helper("onAuth", Registry.add(new AuthHandler(callback)))
        });
        try {
            Engine.execScript(script);
        } catch (WebcomException e) {
            Log.d(TAG, e);
        }
    }

    /**
     * Authenticates a Webcom reference with an email/password user.
     *
     * @param email The account email.
     * @param password The password.
     * @param callback Used {@link OnAuth} instance to handle the return
     *        of the method
     */
    public void authWithPassword(String email, String password, OnAuth callback) throws WebcomException {
        // rememberMe defaults to true.
        authWithPassword(email, password, true, callback);
    }

    /**
     * Authenticates a Webcom reference with an email/password user.
     *
     * @param email The account email.
     * @param password The password.
     * @param rememberMe Whether or not to keep the user logged in between sessions.
     * @param callback Used {@link OnAuth} instance to handle the return
     *        of the method
     */
    public void authWithPassword(String email, String password, final boolean rememberMe, OnAuth callback) throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "authWithPassword", new Object[]{
                new HashMap() {{
                    put("email", email);
                    put("password", password);
                    put("rememberMe", rememberMe);
                }},
                ScriptBuilder.helper("onAuth", Registry.add(new AuthHandler(callback)))
        });
        try {
            Engine.execScript(script);
        } catch (WebcomException e) {
            Log.d(TAG, e);
        }
    }

    /**
     * Creates a user on the app named by the enclosing Webcom object with the specified email and password.
     * @param email The account email.
     * @param password The password.
     * @param callback Used {@link OnAuth} instance to handle the return
     *        of the method
     */
    public void createUser(final String email, final String password, OnAuth callback) throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "createUser", new Object[]{
                email,
                password,
                ScriptBuilder.helper("onAuth", Registry.add(new AuthHandler(callback)))
        });
        try {
            Engine.execScript(script);
        } catch (WebcomException e) {
            Log.d(TAG, e);
        }
    }

    /**
     * Removes a user with the given email and password from the current Webcom app.
     *
     * @param email The account email.
     * @param password The password.
     * @param callback Used {@link OnAuth} instance to handle the return
     *        of the method
     */
    public void removeUser(String email, String password, OnAuth callback) throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "removeUser", new Object[]{
                email,
                password,
                ScriptBuilder.helper("onAuth", Registry.add(new AuthHandler(callback)))
        });
        try {
            Engine.execScript(script);
        } catch (WebcomException e) {
            Log.d(TAG, e);
        }
    }

    /**
     * Changes the password of an email and password user.
     *
     * @param email The account email.
     * @param oldPassword The old password.
     * @param newPassword The new password.
     * @param callback Used {@link OnAuth} instance to handle the return
     *        of the method
     */
    public void changePassword(String email, String oldPassword, String newPassword, OnAuth callback) throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "changePassword", new Object[]{
                email,
                oldPassword,
                newPassword,
                ScriptBuilder.helper("onAuth", Registry.add(new AuthHandler(callback)))
        });
        try {
            Engine.execScript(script);
        } catch (WebcomException e) {
            Log.d(TAG, e);
        }
    }

    /**
     * Sends a password-reset email to the given email address.
     *
     * @param email The account email.
     * @param callback Used {@link OnAuth} instance to handle the return
     *        of the method
     */
    public void sendPasswordResetEmail(String email, OnAuth callback) throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "sendPasswordResetEmail", new Object[]{
                email,
                ScriptBuilder.helper("onAuth", Registry.add(new AuthHandler(callback)))
        });
        try {
            Engine.execScript(script);
        } catch (WebcomException e) {
            Log.d(TAG, e);
        }
    }

    /**
     * Manually disconnect Webcom from the server.
     */
    public void goOffline() throws WebcomException {
        // Unlike the auth calls, failures here propagate to the caller.
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "goOffline");
        Engine.execScript(script);
    }

    /**
     * Manually reconnect Webcom to the server.
     */
    public void goOnline() throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "goOnline");
        Engine.execScript(script);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public String toString() {
        // Falls back to Object.toString() on engine failure, so toString never throws a
        // WebcomException.
        try {
            String script = ScriptBuilder.method(ScriptBuilder.RefType.WEBCOM, uid, "toString");
            return (String) Engine.execScript(script);
        } catch (WebcomException e) {
            Log.d(TAG, e);
            return super.toString();
        }
    }

}
