/*
 * Runs scripts through Engine.execScript to test the XMLHttpRequest and anchor objects that the
 * client script uses. A JDK HttpServer answers every request on the loopback address with "METHOD
 * body". The server starts before each test and stops after it.
 */
package com.orange.webcom.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.orange.webcom.sdk.internal.Engine;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The browser objects that the client script uses, against a server that answers each request
 * with its method and body.
 */
@RunWith(RobolectricTestRunner.class)
public class HostObjectsTest {

    private HttpServer echo;
    private String url;

    @Before
    public void startEcho() throws Exception {
        // With port 0 the system picks the port, and url is built from the port actually bound.
        echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", exchange -> {
            // The whole request body is read before the answer is sent. A GET with no body
            // therefore echoes "GET " with a trailing space, which the last test expects.
            byte[] answer = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        echo.start();
        url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
    }

    @After
    public void stopEcho() {
        echo.stop(0);
    }

    @Test
    public void anchorsLeaveAnUnsetPortEmpty() throws Exception {
        // The href names no port, so port reads as the empty string and not as 80.
        assertEquals("", Engine.execScript("var a = document.createElement('a'); a.href = 'http://example.org/x'; a.port"));
    }

    @Test
    public void requestsSendTheirBody() throws Exception {
        // The third argument false makes open synchronous, so responseText is already filled when
        // send returns.
        assertEquals("POST {\"a\":1}", Engine.execScript("var xhr = new XMLHttpRequest(); xhr.open('POST', '" + url + "', false);"
                + " xhr.send('{\"a\":1}'); xhr.responseText"));
    }

    @Test
    public void listenerRemovedDuringAnEventLeavesTheNextOne() throws Exception {
        // first removes itself while the event is being dispatched. The second listener must still
        // be called, so the removal must not skip the listener that follows it.
        Engine.execScript("var heard = []; var xhr = new XMLHttpRequest();"
                + " function first() { heard.push('first'); xhr.removeEventListener('readystatechange', first); }"
                + " xhr.addEventListener('readystatechange', first);"
                + " xhr.addEventListener('readystatechange', function () { heard.push('second ' + xhr.responseText); });"
                + " xhr.open('GET', '" + url + "', true); xhr.send();");
        long end = System.currentTimeMillis() + 10000;
        // The request is asynchronous, so the test polls every 20 ms, for ten seconds at most,
        // until both listeners have run.
        while (((Number) Engine.execScript("heard.length")).intValue() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // first appears only once, so removing it took effect. second saw the full echo of a GET
        // with an empty body.
        assertEquals("first,second GET ", Engine.execScript("heard.join()"));
    }
}
