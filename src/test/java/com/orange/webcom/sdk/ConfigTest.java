/*
 * Checks SDK setup that is shared across the process under Robolectric: the App class starting the
 * script engine, log-level filtering, script errors mapped to WebcomException, the limit on stored
 * sessions in localStorage, and session storage emptied on terminate. Config and Engine are
 * static, so these tests share their state.
 */
package com.orange.webcom.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.orange.webcom.sdk.internal.App;
import com.orange.webcom.sdk.internal.Engine;
import com.orange.webcom.sdk.internal.util.Log;
import com.orange.webcom.sdk.js.storage.WindowLocalStorage;
import com.orange.webcom.sdk.js.storage.WindowSessionStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void appStartsTheEngineWithMainScript() throws Exception {
        // Robolectric builds the application named in the manifest, so this holds only while the
        // manifest names App.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals(RuntimeEnvironment.getApplication(), Config.getContext());
        // One script checks that the browser globals the client script relies on exist and refer
        // to one another.
        assertEquals(true, Engine.execScript("window.document === document && window.localStorage === localStorage"
                + " && navigator.onLine && typeof setTimeout == 'function'"));
    }

    @Test
    public void setLogLevelFiltersDebugLines() {
        Config.setLogLevel(Config.LogLevel.DEBUG);
        Log.d("ConfigTest", "shown at debug");
        // The level drops after the first line is logged, so only that line reaches ShadowLog.
        Config.setLogLevel(Config.LogLevel.NONE);
        Log.d("ConfigTest", "hidden at error");
        String logs = ShadowLog.getLogs().toString();
        assertTrue(logs.contains("shown at debug"));
        assertFalse(logs.contains("hidden at error"));
    }

    @Test
    public void scriptErrorsBecomeWebcomExceptions() {
        try {
            // The message is split at its first ": " only. The prefix becomes the error name
            // NOT_FOUND, and the rest, "a: b", keeps its own colon as the message.
            Engine.execScript("throw new Error('not found: a: b')");
            fail();
        } catch (WebcomException e) {
            assertEquals("NOT_FOUND", e.getError().getName());
            assertEquals("a: b", e.getMessage());
        }
    }

    @Test
    public void localStorageDropsSessionsPastFiftyEntries() {
        WindowLocalStorage storage = new WindowLocalStorage();
        // After fifty keys with the session prefix and one other key, a new instance reads back
        // only the other key, so none of the fifty survive.
        for (int i = 0; i < 50; i++) storage.setItem("webcom:host:" + i, "session");
        storage.setItem("other", "kept");
        storage = new WindowLocalStorage();
        assertEquals(1, storage.length());
        assertEquals("kept", storage.getItem("other"));
    }

    @Test
    public void onTerminateEmptiesSessionStorage() {
        WindowSessionStorage storage = new WindowSessionStorage();
        storage.setItem("key", "value");
        // A storage created before onTerminate sees the clearing, so the instances share what they
        // store.
        Config.onTerminate();
        assertNull(storage.getItem("key"));
    }
}
