/*
 * Runs the SDK step by step against a BackendServer on a free loopback port. It creates an
 * account, signs in once with a wrong password and once with the right one, writes a value,
 * listens to a list fed by two pushes, and makes a write while offline that lands once the SDK is
 * back online. Each callback prints its answer and releases one permit on a shared semaphore.
 * run() waits for the number of answers each step should produce before it calls the next, so the
 * printed lines follow the order of the calls.
 */
package com.orange.webcom.sdk;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the SDK as an app would, against the stand-in server in stubs/, and prints each answer as
 * it comes: mvn test -Dtest=Example. Robolectric is the Android host, and starts the SDK's App
 * from the manifest. It is no test, and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * It starts with no permits, so each await(n) blocks until n callbacks have printed.
     */
    private final Semaphore answers = new Semaphore(0);

    private void print(String answer) {
        System.out.println(answer);
        answers.release();
    }

    /** Waits for the given number of answers before the app goes on. */
    private void await(int count) throws InterruptedException {
        // tryAcquire takes all n permits at once or none. After ten seconds it only prints a note,
        // and the later steps still run.
        if (!answers.tryAcquire(count, 10, TimeUnit.SECONDS)) System.out.println("(no answer in time)");
    }

    private void printError(String call, WebcomError err) {
        print(call + ": error " + err.getName() + " (" + err.getMessage() + ")");
    }

    private OnAuth signedIn(String call) {
        return new OnAuth() {
            public void onComplete(AuthResponse auth) {
                print(call + ": uid " + auth.getUid() + ", provider " + auth.getProvider());
            }

            public void onError(WebcomError err) {
                printError(call, err);
            }
        };
    }

    private OnComplete written(String call) {
        return new OnComplete() {
            public void onComplete() {
                print(call + ": written");
            }

            public void onError(WebcomError err) {
                printError(call, err);
            }
        };
    }

    private OnQuery listener(String event) {
        return new OnQuery() {
            public void onComplete(DataSnapshot snapshot, String previousChildName) {
                try {
                    Object value = snapshot.value();
                    // A TreeMap sorts the keys, so a map value prints its children in key order
                    // whatever map the snapshot returns.
                    print(event + ": " + snapshot.name() + " = " + (value instanceof Map ? new TreeMap<>((Map<?, ?>) value) : value)
                            + (previousChildName != null ? ", after " + previousChildName : ""));
                } catch (WebcomException e) {
                    printError(event, e.getError());
                }
            }

            public void onCancel(WebcomError err) {
                printError(event, err);
            }

            public void onError(WebcomError err) {
                printError(event, err);
            }
        };
    }

    @Test
    public void run() throws Exception {
        int port;
        // Binding to port 0 lets the system choose a free port. The socket closes when the block
        // ends, so BackendServer can bind the same port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        BackendServer server = new BackendServer(port);
        String url = "http://127.0.0.1:" + port;
        System.out.println("stand-in server at " + url);

        Webcom root = new Webcom(url);
        root.createUser("ada@example.org", "secret", signedIn("createUser"));
        await(1);
        root.authWithPassword("ada@example.org", "wrong", signedIn("authWithPassword (wrong password)"));
        await(1);
        root.authWithPassword("ada@example.org", "secret", signedIn("authWithPassword"));
        await(1);

        Webcom greeting = root.child("greeting");
        greeting.set("hello", written("set greeting"));
        await(1);

        Webcom list = root.child("list");
        list.on(Query.Event.VALUE, listener("value"));
        list.on(Query.Event.CHILD_ADDED, listener("child_added"));
        // Only the VALUE listener answers at once, with the empty list; CHILD_ADDED has no child
        // to report yet.
        await(1);
        list.push("first", written("push first"));
        // Each push yields three answers: the write's completion, the list's new value and one
        // child_added event.
        await(3);
        list.push("second", written("push second"));
        await(3);

        root.goOffline();
        System.out.println("offline");
        // While offline the completion cannot arrive, so the await for it comes only after
        // goOnline.
        greeting.set("written while offline", written("set greeting"));
        root.goOnline();
        System.out.println("online");
        await(1);
        // once reads the greeting back from the server, showing that the offline write landed.
        greeting.once(Query.Event.VALUE, listener("value"));
        await(1);
        server.stop();
    }
}
