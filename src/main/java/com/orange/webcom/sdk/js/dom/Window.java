/*
 * Global window object for scripts. It holds the host objects (console, storage, navigator,
 * location, document, Math), which are assigned from outside through the setters. It fires online
 * and offline events when connectivity broadcasts arrive, and implements timers on a main-looper
 * Handler. setTimer picks a handle, records the callback and a state of 0, and posts a Runnable.
 * When that Runnable fires, it reads the state to decide whether to run, drop or reschedule.
 * Clearing a timer only marks its state as -1 and drops its callback; the posted Runnable stays
 * queued and discards the timer when it fires.
 */
package com.orange.webcom.sdk.js.dom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.orange.webcom.sdk.Config;
import com.orange.webcom.sdk.WebcomException;
import com.orange.webcom.sdk.internal.Engine;
import com.orange.webcom.sdk.internal.util.Log;
import com.orange.webcom.sdk.internal.util.Status;
import com.orange.webcom.sdk.js.EventTarget;
import com.orange.webcom.sdk.js.storage.Storage;
import com.orange.webcom.sdk.js.storage.WindowLocalStorage;
import com.orange.webcom.sdk.js.storage.WindowSessionStorage;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class Window extends EventTarget {

    private static final String TAG = "Window";

    private WindowLocalStorage localStorage;
    private WindowSessionStorage sessionStorage;
    private Navigator navigator;
    private Location location;
    private Console console;
    private Document document;
    private IdScriptableObject math;

    Function ononline;
    Function onoffline;

    /* Timers */
    private Handler timersHandler;
    /**
     * Maps a handle to its callback; the entry goes away when a one-shot timer fires, on clear, or
     * on reset.
     */
    private SparseArray<Function> timersCallbacks;
    /**
     * Maps a handle to its state: 0 means active and -1 means cleared with a run still pending. A
     * missing key, read as the default -2, means the handle was never set, a one-shot timer
     * already fired, or reset cleared it.
     */
    private SparseIntArray timersHandles;

    @JSConstructor
    public Window() {
        // Binding to the main looper makes every timer callback run on the main thread, whatever
        // thread created the Window.
        timersHandler = new Handler(Looper.getMainLooper());
        timersCallbacks = new SparseArray<>();
        timersHandles = new SparseIntArray();
        BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Connectivity is recomputed instead of read from the intent. Listeners run before
                // navigator.onLine is updated, so a listener that reads navigator.onLine still
                // sees the old value.
                boolean connectivity = Status.haveNetworkConnection();
                Log.v(TAG, connectivity ? EventType.ONLINE.event : EventType.OFFLINE.event);
                handle(connectivity ? EventType.ONLINE : EventType.OFFLINE, new Object[]{Engine.newObject("OnlineEvent", new Object[]{connectivity})});
                if (navigator != null) navigator.setOnLine(connectivity);
            }
        };
        final IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        try {
            // If registration throws, the error is only logged and the Window still works, but it
            // fires no online or offline events.
            Config.getContext().registerReceiver(networkStateReceiver, intentFilter);
        } catch (Exception e) {
            Log.d(TAG, e);
        }
    }

    @JSSetter("ononline")
    public void setOnOnline(@Nullable Function callback) {
        // Appends rather than replaces, so assigning the same function twice registers it twice,
        // and assigning null removes every ONLINE listener.
        addListener(EventType.ONLINE, callback);
    }

    @JSGetter("ononline")
    public Function getOnOnline() {
        return getListener(EventType.ONLINE);
    }

    @JSSetter("onoffline")
    public void setOnOffline(@Nullable Function callback) {
        addListener(EventType.OFFLINE, callback);
    }

    @JSGetter("onoffline")
    public Function getOnOffline() {
        return getListener(EventType.OFFLINE);
    }

    public String getClassName() {
        return "Window";
    }

    @JSGetter("console")
    public Console getConsole() {
        return console;
    }

    @JSSetter("console")
    public void setConsole(Console cons) {
        console = cons;
    }

    @JSGetter("localStorage")
    public Storage getLocalStorage() {
        return localStorage;
    }

    @JSSetter("localStorage")
    public void setLocalStorage(WindowLocalStorage storage) {
        localStorage = storage;
    }

    @JSGetter("sessionStorage")
    public Storage getSessionStorage() {
        return sessionStorage;
    }

    @JSSetter("sessionStorage")
    public void setSessionStorage(WindowSessionStorage storage) {
        sessionStorage = storage;
    }

    @JSGetter("navigator")
    public Navigator getNavigator() {
        return navigator;
    }

    @JSSetter("navigator")
    public void setNavigator(Navigator nav) {
        navigator = nav;
    }

    @JSGetter("location")
    public Location getLocation() {
        return location;
    }

    @JSSetter("location")
    public void setLocation(Location loc) {
        location = loc;
    }

    @JSGetter("document")
    public Document getDocument() {
        return document;
    }

    @JSSetter("document")
    public void setDocument(Document document) {
        this.document = document;
    }

    @JSGetter("Math")
    public IdScriptableObject getMath() {
        return math;
    }

    @JSSetter("Math")
    public void setMath(IdScriptableObject math) {
        this.math = math;
    }

    /* Timers */

    private int toCount = 0;

    /**
     * Handles run from 1 up to Integer.MAX_VALUE; after that the counter resets to 0, so the next
     * handle is 1 again, and 0 or a negative handle is never returned.
     */
    private int getTimeoutHandle() {
        if (toCount >= Integer.MAX_VALUE) toCount = 0;
        return ++toCount;
    }

    private boolean callLater(final int handle, final int ms, final boolean repeat) {
        final Runnable r = new Runnable() {
            public void run() {
                // An absent key means reset cleared the timer, so the Runnable returns without
                // running and, for an interval, without rescheduling.
                if (-2 == timersHandles.get(handle, -2)) return;
                int state = timersHandles.get(handle);
                // A one-shot timer's state is deleted before its callback runs, so clearTimeout
                // called inside the callback finds no entry and leaves nothing behind.
                if (!repeat) timersHandles.delete(handle);
                // A state of -1 comes from clearTimer. Both entries are removed here, and for an
                // interval this is where the rescheduling chain stops.
                if (state < 0) {
                    timersHandles.delete(handle);
                    timersCallbacks.delete(handle);
                    return;
                }
                Function f = timersCallbacks.get(handle);
                if (!repeat) timersCallbacks.delete(handle);
                try {
                    // The callback receives its own handle as its only argument.
                    if (f != null) Engine.execFunction(f, new Object[]{handle});
                } catch (WebcomException e) {
                    Log.e(TAG, e);
                }
                // The interval is rescheduled only after the callback returns, so the period
                // counts from the end of each run: with ms = 100 and a callback taking 30 ms, runs
                // start about 130 ms apart.
                if (repeat) callLater(handle, ms, repeat);
            }
        };
        return timersHandler.postDelayed(r, ms);
    }

    private int setTimer(Function callback, int ms, boolean repeat) {
        int handle = getTimeoutHandle();
        timersCallbacks.put(handle, callback);
        // A state of 0 marks the timer active until it fires or is cleared.
        timersHandles.put(handle, 0);
        callLater(handle, ms, repeat);
        return handle;
    }

    private void clearTimer(int handle) {
        // Only known handles are marked, so clearing an unknown or already-fired handle leaves no
        // stale -1 entry. The pending Runnable does the actual removal.
        if (-2 != timersHandles.get(handle, -2))
            timersHandles.put(handle, -1); // postpone to remove
        timersCallbacks.delete(handle);
    }

    @JSFunction
    public int setTimeout(Function callback, int ms) {
        return setTimer(callback, ms, false);
    }

    @JSFunction
    public void clearTimeout(int handle) {
        clearTimer(handle);
    }

    @JSFunction
    public int setImmediate(Function callback) {
        // Uses a zero delay, but the callback still waits for a later looper turn and never runs
        // inside this call.
        return setTimer(callback, 0, false);
    }

    @JSFunction
    public void clearImmediate(int handle) {
        clearTimer(handle);
    }

    @JSFunction
    public int setInterval(Function callback, int ms) {
        return setTimer(callback, ms, true);
    }

    @JSFunction
    public void clearInterval(int handle) {
        clearTimer(handle);
    }

    @JSFunction
    public void reset() {
        // Posted Runnables stay queued, but each one finds its handle absent and returns, so all
        // pending timeouts and intervals stop. toCount is not reset, so new handles keep counting
        // up.
        timersHandles.clear();
        timersCallbacks.clear();
    }

    @JSFunction
    public void addEventListener(String event, Function callback) {
        super.addEventListener(event, callback);
    }

    @JSFunction
    public void removeEventListener(String event, Function callback) {
        super.removeEventListener(event, callback);
    }

}
