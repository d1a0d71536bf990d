/*
 * Gives scripts a browser-style WebSocket backed by the AndroidAsync client. The script
 * constructor starts an asynchronous connect and returns at once. The connect callback later
 * either reports an error or stores the live socket and wires its string, closed and end
 * callbacks. Each of these outcomes is dispatched as an event through the inherited EventTarget
 * listeners, which the onopen, onmessage, onclose and onerror properties set and read. readyState
 * moves from CONNECTING to OPEN or CLOSED as those callbacks fire, and close() moves it to CLOSING
 * or CLOSED.
 */
package com.orange.webcom.sdk.js.net;

import android.support.annotation.Nullable;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.orange.webcom.sdk.internal.Engine;
import com.orange.webcom.sdk.internal.util.Log;
import com.orange.webcom.sdk.internal.util.SSL;
import com.orange.webcom.sdk.js.EventTarget;

import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class WebSocket extends EventTarget {
  private static final String TAG = "WebSocket";

  private com.koushikdutta.async.http.WebSocket socket;

  /**
   * The first four codes match the browser WebSocket values; NOT_YET_CONNECTED (4) stays only on
   * instances made through the no-argument constructor.
   */
  public static enum ReadyState {
    CONNECTING(0),
    OPEN(1),
    CLOSING(2),
    CLOSED(3),
    NOT_YET_CONNECTED(4);

    public int code = 0;

    private ReadyState(int code) {
      this.code = code;
    }
  }

  public ReadyState readyState = ReadyState.NOT_YET_CONNECTED;
  public String url;

  // callbacks
  Function onopen;
  Function onmessage;
  Function onclose;
  Function onerror;

  @Override
  public String getClassName() {
    return "WebSocket";
  }

  public WebSocket() {}

  @JSConstructor
  public WebSocket(String url) throws URISyntaxException, NoSuchAlgorithmException {
    readyState = ReadyState.CONNECTING;
    this.url = url;

    AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
    // Only URLs beginning with wss get the SSL setup on the shared default client before
    // connecting.
    if (url.startsWith("wss")) {
      SSL.initWss(client);
    }
    client.websocket(url, null, new AsyncHttpClient.WebSocketConnectCallback() {
      @Override
      public void onCompleted(Exception ex, com.koushikdutta.async.http.WebSocket websocket) {
        // A failed connect leaves socket null, so a later close() just marks the socket CLOSED.
        // The error event carries a script Error built from the exception message.
        if (ex != null) {
          readyState = ReadyState.CLOSED;
          Log.w(TAG, "Error: %s (%s)", ex.getMessage(), url);
          Log.e(TAG, ex);
          handle(EventTarget.EventType.ERROR, Engine.newObject("Error", ex.getMessage()));
          return;
        }

        // The socket is stored before OPEN is dispatched, so an onopen handler can already call
        // send().
        socket = websocket;
        readyState = ReadyState.OPEN;
        handle(EventTarget.EventType.OPEN);

        // Each incoming text frame is logged and passed to message listeners as a new MessageEvent
        // whose data is the frame text.
        socket.setStringCallback(new com.koushikdutta.async.http.WebSocket.StringCallback() {
          public void onStringAvailable(String s) {
            Log.json(TAG, s);
            handle(EventTarget.EventType.MESSAGE, Engine.newObject("MessageEvent", s));
          }
        });

        // The exception, when present, is only logged; close listeners receive a CloseEvent
        // created without arguments.
        socket.setClosedCallback(new CompletedCallback() {

          @Override
          public void onCompleted(Exception ex) {
            readyState = ReadyState.CLOSED;
            if (ex != null) {
              Log.w(TAG, "Error: %s (%s)", ex.getMessage(), url);
              Log.e(TAG, ex);
            }
            handle(EventTarget.EventType.CLOSE, Engine.newObject("CloseEvent"));
          }
        });

        // The end notification gets the same handling as the closed callback.
        socket.setEndCallback(new CompletedCallback() {
          @Override
          public void onCompleted(Exception ex) {
            readyState = ReadyState.CLOSED;
            if (ex != null) {
              Log.w(TAG, "Error: %s (%s)", ex.getMessage(), url);
              Log.e(TAG, ex);
            }
            handle(EventTarget.EventType.CLOSE, Engine.newObject("CloseEvent"));
          }
        });
      }
    });
  }

  /**
   * Needs the connect callback to have stored socket first, that is, after OPEN.
   */
  @JSFunction
  public void send(String data) {
    Log.json(TAG, data);
    socket.send(data);
  }

  /**
   * With a live socket the state goes to CLOSING, and the closed or end callback later sets
   * CLOSED. With none, because it is still connecting or the connect failed, the state becomes
   * CLOSED at once.
   */
  @JSFunction
  public void close() {
    if (socket != null) {
      readyState = ReadyState.CLOSING;
      socket.close();
    } else {
      readyState = ReadyState.CLOSED;
    }
  }

  /**
   * Each on* setter registers through addListener, and the matching getter reads back through
   * getListener, keyed by the EventTarget event type.
   */
  @JSSetter("onopen")
  public void setOnOpen(@Nullable Function callback) {
    addListener(EventTarget.EventType.OPEN, callback);
  }

  @JSGetter("onopen")
  public Function getOnOpen() {
    return getListener(EventTarget.EventType.OPEN);
  }

  @JSSetter("onmessage")
  public void setOnMessage(@Nullable Function callback) {
    addListener(EventTarget.EventType.MESSAGE, callback);
  }

  @JSGetter("onmessage")
  public Function getOnMessage() {
    return getListener(EventTarget.EventType.MESSAGE);
  }

  @JSSetter("onclose")
  public void setOnClose(@Nullable Function callback) {
    addListener(EventTarget.EventType.CLOSE, callback);
  }

  @JSGetter("onclose")
  public Function getOnClose() {
    return getListener(EventTarget.EventType.CLOSE);
  }

  @JSSetter("onerror")
  public void setOnError(@Nullable Function callback) {
    addListener(EventTarget.EventType.ERROR, callback);
  }

  @JSGetter("onerror")
  public Function getOnError() {
    return getListener(EventTarget.EventType.ERROR);
  }

  /**
   * Returns the numeric code, for example 0 while connecting and 1 once the connect callback
   * succeeded.
   */
  @JSGetter
  public int getReadyState() {
    return readyState.code;
  }

  @Override
  @JSFunction
  public void addEventListener(String event, Function callback) {
    super.addEventListener(event, callback);
  }

  @Override
  @JSFunction
  public void removeEventListener(String event, Function callback) {
    super.removeEventListener(event, callback);
  }
}
