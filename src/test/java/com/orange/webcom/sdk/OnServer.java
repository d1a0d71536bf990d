/*
 * Answers implements the write, query and auth callback interfaces by putting every answer on one
 * blocking queue. One instance can therefore be passed to any SDK call, and a test reads its
 * answers in arrival order. next() casts each answer to whatever type the caller asks for.
 */
package com.orange.webcom.sdk;

import static org.junit.Assert.assertNotNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import org.junit.After;
import org.junit.Before;

/**
 * Starts the stand-in server on a free port of 127.0.0.1 for each test, and records what the
 * SDK's callbacks get for the test to wait on.
 */
public abstract class OnServer {

    protected BackendServer server;
    protected String url;
    protected int port;

    /** A port of 127.0.0.1 that nothing listens on. */
    protected static int freePort() throws Exception {
        // The socket is closed before returning, so the caller can bind the port straight away.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return free.getLocalPort();
        }
    }

    @Before
    public void startServer() throws Exception {
        port = freePort();
        server = new BackendServer(port);
        url = "http://127.0.0.1:" + port;
    }

    @After
    public void stopServer() {
        // Stopping the server closes every client connection, and on each close the server carries
        // out that connection's kept onDisconnect writes.
        server.stop();
    }

    record Event(DataSnapshot snapshot, String previous) {
    }

    static class Answers implements OnComplete, OnQuery, OnAuth {
        final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        public void onComplete() {
            // Tests compare against this string to see that a write completed.
            queue.add("done");
        }

        public void onComplete(DataSnapshot snapshot, String previousChildName) {
            queue.add(new Event(snapshot, previousChildName));
        }

        public void onComplete(AuthResponse authResponse) {
            // LinkedBlockingQueue refuses null elements, so a null auth answer is stored as
            // "none".
            queue.add(authResponse == null ? "none" : authResponse);
        }

        public void onError(WebcomError err) {
            queue.add(err);
        }

        public void onCancel(WebcomError err) {
            queue.add(err);
        }

        @SuppressWarnings("unchecked")
        <T> T next() throws InterruptedException {
            // poll returns null after ten seconds without an answer, and the assertion then fails
            // the test. A wrong type in T surfaces as a ClassCastException where the caller uses
            // the result.
            Object answer = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer in time", answer);
            return (T) answer;
        }

        Object value() throws Exception {
            // This expects the next answer to be a query Event and returns its snapshot's value.
            return this.<Event>next().snapshot().value();
        }
    }

}
