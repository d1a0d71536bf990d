/*
 * Hosts one shared Rhino JavaScript scope for the SDK and runs code in it. The lazily built
 * singleton sets up a browser-like global with host objects such as Window, WebSocket and storage,
 * a CommonJS require rooted at the folder holding res/raw/main.js, and an "engine" global, then
 * evaluates main.js. Each static helper enters a Rhino Context on the calling thread, uses
 * interpreted mode, runs against the shared scope and exits in finally. execScript and
 * execFunction turn a RhinoException into a WebcomException through WebcomError. Scripts reach
 * back into Java through engine.callback, which routes to Registry by id, and engine.refId, which
 * hands out fresh ids.
 */
package com.orange.webcom.sdk.internal;

import com.orange.webcom.sdk.Config;
import com.orange.webcom.sdk.R;
import com.orange.webcom.sdk.WebcomError;
import com.orange.webcom.sdk.WebcomException;
import com.orange.webcom.sdk.internal.handler.Registry;
import com.orange.webcom.sdk.internal.util.Id;
import com.orange.webcom.sdk.internal.util.Log;
import com.orange.webcom.sdk.js.dom.A;
import com.orange.webcom.sdk.js.dom.Console;
import com.orange.webcom.sdk.js.dom.Document;
import com.orange.webcom.sdk.js.dom.Element;
import com.orange.webcom.sdk.js.dom.Location;
import com.orange.webcom.sdk.js.dom.Navigator;
import com.orange.webcom.sdk.js.dom.Window;
import com.orange.webcom.sdk.js.event.CloseEvent;
import com.orange.webcom.sdk.js.event.MessageEvent;
import com.orange.webcom.sdk.js.event.OnlineEvent;
import com.orange.webcom.sdk.js.net.WebSocket;
import com.orange.webcom.sdk.js.net.XMLHttpRequest;
import com.orange.webcom.sdk.js.storage.WindowLocalStorage;
import com.orange.webcom.sdk.js.storage.WindowSessionStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.Require;
import org.mozilla.javascript.commonjs.module.provider.ModuleSourceProvider;
import org.mozilla.javascript.commonjs.module.provider.SoftCachingModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.provider.UrlModuleSourceProvider;
import org.mozilla.javascript.json.JsonParser;
import org.mozilla.javascript.tools.shell.Global;

public class Engine {

    private static final String TAG = "Engine";

    /**
     * Created once in the constructor; every helper evaluates in it, so globals defined by one
     * script are visible to the next.
     */
    private ScriptableObject sharedJsScope;

    // -- SINGLETON
    private static class Holder {
        /**
         * Built on the first getInstance call; JVM class initialization makes that construction
         * happen once across threads.
         */
        private static final Engine engine = new Engine();
    }

    public static Engine getInstance() {
        return Engine.Holder.engine;
    }

    private Engine() {
        Context rhinoContext = Context.enter();
        try {
            // -1 selects Rhino's interpreter, which runs scripts without generating JVM bytecode;
            // each helper below sets it again on its own Context.
            rhinoContext.setOptimizationLevel(-1);

            // Scope
            final IdScriptableObject global = new ImporterTopLevel();
            // Not sealed (false), so host objects and scripts can add globals afterwards.
            sharedJsScope = rhinoContext.initStandardObjects(global, false);

            global.exportAsJSClass(3, global, false);
            global.delete("constructor");

            final Scriptable argsObj = rhinoContext.newArray(sharedJsScope, new Object[]{});
            // Gives top-level code an empty, non-enumerable arguments array.
            sharedJsScope.defineProperty("arguments", argsObj, ScriptableObject.DONTENUM);

            // Exposes the Rhino shell's defineClass as a global function.
            sharedJsScope.defineFunctionProperties(new String[]{"defineClass"}, Global.class, ScriptableObject.DONTENUM);

            // Require
            final String src = getClass().getClassLoader().getResource("res/raw/main.js").toString();
            // The module root is the directory holding main.js on the classpath, so require
            // resolves module names next to it.
            URI baseUrl = new URI(src.replace("main.js", ""));

            final URI[] paths = {baseUrl};
            final ModuleSourceProvider sp = new UrlModuleSourceProvider(Arrays.asList(paths), null);
            // Keeps compiled modules behind soft references, so repeated require calls reuse them
            // until the garbage collector clears them.
            final ModuleScriptProvider msp = new SoftCachingModuleScriptProvider(sp);
            final Require require = new Require(rhinoContext, sharedJsScope, msp, null, null,
                    false);
            require.install(sharedJsScope);

            // Engine
            ScriptableObject.putProperty(sharedJsScope, "engine", Context.javaToJS(this, sharedJsScope));

            // Host objects
            List<Class<? extends IdScriptableObject>> hostObjects = Arrays.asList(
                    Window.class,
                    Console.class,
                    Location.class,
                    Navigator.class,
                    Document.class,
                    Element.class,
                    A.class,
                    WindowLocalStorage.class,
                    WindowSessionStorage.class,
                    XMLHttpRequest.class,
                    WebSocket.class,
                    MessageEvent.class,
                    CloseEvent.class,
                    OnlineEvent.class
            );
            // Each class becomes a JS constructor in the global scope; this happens before main.js
            // is evaluated below.
            for (Class<? extends IdScriptableObject> hostObject : hostObjects) {
                ScriptableObject.defineClass(sharedJsScope, hostObject);
            }

            // Loading main script
            loadScript(R.raw.main, "main", rhinoContext);

        } catch (Exception e) {
            // Failures are only logged, so getInstance still returns an Engine whose scope may be
            // partly set up, or null if initStandardObjects was never reached.
            Log.e(TAG, e);
        } finally {
            // Pairs with Context.enter on this thread; every helper below follows the same
            // enter-then-exit pattern.
            Context.exit();
        }
    }

    /**
     * Evaluates a raw resource as UTF-8 into the shared scope, reporting it under fileName;
     * evaluation errors are logged, and only closing the stream can throw IOException.
     */
    private void loadScript(int id, String fileName, Context rhinoContext) throws IOException {
        InputStream raw = null;
        try {
            raw = Config.getContext().getResources().openRawResource(id);
            Reader reader = new BufferedReader(new InputStreamReader(raw, "UTF8"));
            rhinoContext.evaluateReader(sharedJsScope, reader, fileName, 0, null);
        } catch (Exception e) {
            Log.e(TAG, "Error while loading script: " + fileName, e);
        } finally {
            if (raw != null) {
                raw.close();
            }
        }
    }

    /**
     * Wraps jsonPath in an immediately called function, so "a.b" runs as (function(){return
     * a.b})(); and its value is returned. A Java null (a JS null) or any script error yields
     * Scriptable.NOT_FOUND. The Context entered here nests with the one execScript enters.
     */
    static public Object getValue(final String jsonPath) {
        Context rhinoContext = Context.enter();
        rhinoContext.setOptimizationLevel(-1);
        Object result = Scriptable.NOT_FOUND;
        try {
            result = execScript("(function(){return " + jsonPath + "})();");
            result = result == null ? Scriptable.NOT_FOUND : result;
        } catch (WebcomException e) {
            Log.e(TAG, e);
        } finally {
            Context.exit();
        }
        return result;
    }

    /**
     * Calls the named global constructor with args in the shared scope; Rhino errors are not
     * converted and reach the caller as thrown.
     */
    static public Scriptable newObject(String type, Object... args) {
        ScriptableObject jsScope = Engine.getInstance().sharedJsScope;
        Context rhinoContext = Context.enter();
        try {
            rhinoContext.setOptimizationLevel(-1);
            return rhinoContext.newObject(jsScope, type, args);
        } finally {
            Context.exit();
        }
    }

    static public Object execScript(String script) throws WebcomException {
        Log.v(TAG, 2, script);
        Context rhinoContext = Context.enter();
        Object result = null;
        try {
            rhinoContext.setOptimizationLevel(-1);
            result = rhinoContext.evaluateString(Engine.getInstance().sharedJsScope, script, new Id().toString(), 1, null);
        } catch (RhinoException e) {
            Log.e(TAG, script, e);
            throw new WebcomError(e).toException();
        } finally {
            Context.exit();
        }
        return result;
    }

    static public Object execFunction(Function function, Object[] args) throws WebcomException {
        ScriptableObject jsScope = Engine.getInstance().sharedJsScope;
        Context rhinoContext = Context.enter();
        Object resultJs = null;
        try {
            rhinoContext.setOptimizationLevel(-1);

            // Converts args in place, so the caller's array holds JS values afterwards; JSONObject
            // and JSONArray are reparsed from their text into native JS objects, other values go
            // through javaToJS.
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof JSONObject || args[i] instanceof JSONArray) {
                    try {
                        args[i] = new JsonParser(rhinoContext, jsScope).parseValue(args[i].toString());
                    } catch (JsonParser.ParseException parseException) {
                        // Raises a JS SyntaxError, which is a RhinoException, so the catch below
                        // reports bad JSON as a WebcomException.
                        throw ScriptRuntime.constructError("SyntaxError", parseException.getMessage());
                    }
                } else {
                    args[i] = Context.javaToJS(args[i], jsScope);
                }
            }

            // The shared scope serves as both the scope and the this value.
            resultJs = function.call(rhinoContext, jsScope, jsScope, args);
        } catch (RhinoException e) {
            Log.e(TAG, e);
            throw new WebcomError(e).toException();
        } finally {
            Context.exit();
        }
        return resultJs;
    }

    @JSFunction
    public void callback(String refId, String cbName, Object args) {
        Registry.call(new Id(refId), cbName, args);
    }

    @JSFunction
    public String refId() {
        return new Id().toString();
    }

}
