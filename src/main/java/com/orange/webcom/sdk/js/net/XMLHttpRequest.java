/*
 * Gives scripts a browser-style XMLHttpRequest built on HttpURLConnection. open() records the
 * method, URL and mode and creates a one-shot latch. send() fixes the body, starts run() on a new
 * thread and, for a synchronous request, blocks on that latch. run() configures the connection,
 * writes the body, connects and reads the response, stepping readyState through HEADERS_RECEIVED
 * and LOADING to DONE. For async requests it then dispatches readystatechange to the EventTarget
 * listeners, and it counts the latch down whether the request succeeds or fails. Scripts read the
 * results through the status, statusText and responseText getters.
 */
package com.orange.webcom.sdk.js.net;

import com.orange.webcom.sdk.internal.util.Log;
import com.orange.webcom.sdk.internal.util.SSL;
import com.orange.webcom.sdk.js.EventTarget;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class XMLHttpRequest extends EventTarget implements Runnable {
  private static final String TAG = "XMLHttpRequest";

  public static enum ReadyState {
    UNSENT(0),
    OPENED(1),
    HEADERS_RECEIVED(2),
    LOADING(3),
    DONE(4);
    public int code;

    private ReadyState(int code) {
      this.code = code;
    }
  }

  // request
  private Map<String, String> headers = new HashMap<String, String>();
  /**
   * Holds the request body as text, set by send(); null means no body is written.
   */
  private String data;

  // response
  private Map<String, String> responseHeaders = new HashMap<String, String>();
  /**
   * These stay at the defaults (empty text, status 0, empty status text) until a response has been
   * read.
   */
  private String responseText = "";
  private int status = 0;
  private String statusText = "";

  // host
  private String url;
  private String method;
  /**
   * Each open() creates a fresh latch, and send() and run() both use it, so open() must come
   * before send().
   */
  private  CountDownLatch connectLatch;

  // state
  private ReadyState readyState = ReadyState.UNSENT;
  private boolean aborted = false;
  private boolean async = true;

  private Function onreadystatechange = null;

  @JSConstructor
  public XMLHttpRequest() {
    data = null;
  }

  @JSFunction
  public void open(String method, String url, boolean async) {
    connectLatch = new CountDownLatch(1);
    this.url = url;
    this.async = async;
    // The match is exact and case-sensitive, so "get" or "PATCH" falls back to GET.
    this.method = method.matches("(GET)|(POST)|(PUT)|(DELETE)") ? method : "GET";
    this.readyState = ReadyState.OPENED;
  }

  @JSFunction
  public void setRequestHeader(String header, String value) {
    // A blank value or the exact string "false" removes the header instead of setting it; for
    // example, setRequestHeader("X", "  ") deletes X. Setting the same name again replaces the
    // earlier value.
    if (value.trim().length() == 0 || "false".equals(value)) {
      if (headers.containsKey(header)) headers.remove(header);
    } else {
      headers.put(header, value);
    }
  }


  @JSFunction
  public String getResponseHeader(String header) throws Exception {
    String result = null;

    // Calling this before LOADING, that is while readyState is below 3, throws INVALID_STATE_ERR.
    if (readyState.code < ReadyState.LOADING.code) {
      throw new Exception("INVALID_STATE_ERR");
    }
    return result;
  }

  @JSFunction
  public String getAllResponseHeaders() throws Exception {
    String result = null;

    // The same state rule applies as in getResponseHeader.
    if (readyState.code < ReadyState.LOADING.code) {
      throw new Exception("INVALID_STATE_ERR");
    }
    return result;
  }

  @JSFunction
  public void send(Object data) throws InterruptedException {
    // run() writes a body given as text; a GET, send() and send(null) have none.
    this.data = data == null || data instanceof Undefined || "GET".equals(method) ? null : Context.toString(data);
    // Each send() starts a new thread running run(); in async mode send() returns straight away.
    Thread t = new Thread(this);
    t.start();
    if (!async) {
      // A synchronous request waits here until handleResponse, or the failure path in run(),
      // counts the latch down.
      connectLatch.await();
    }
  }

  private void handleResponseHeader(HttpURLConnection connection) {
    // Copies headers by position, from index 0 up to the number of header names in
    // getHeaderFields(), into responseHeaders.
    int nbHeader = connection.getHeaderFields().size();
    for (int i = 0; i < nbHeader; i++) {
      responseHeaders.put(connection.getHeaderFieldKey(i), connection.getHeaderField(i));
    }
  }

  private void handleResponse(HttpURLConnection connection) throws IOException {
    // readyState becomes DONE before the body is read, but listeners are told only after reading
    // ends.
    readyState = ReadyState.DONE;
    status = connection.getResponseCode();
    statusText = connection.getResponseMessage();

    // Content-Encoding picks the decoder: gzip or decompress is unzipped and decoded as UTF-8. A
    // missing encoding falls to the character path, which uses the platform default charset.
    String encoding = connection.getContentEncoding();
    if (encoding == null) {
      encoding = "utf-8";
    }

    Closeable streamReader = null;
    Closeable streamWriter = null;

    try {
      if (encoding.equalsIgnoreCase("gzip") || encoding.equalsIgnoreCase("decompress")) {

        streamWriter = new ByteArrayOutputStream();
        // Copies the body in 1024-byte chunks until read returns -1.
        byte[] buffer = new byte[1024];
        int read;

        streamReader = new GZIPInputStream(connection.getInputStream());
        while ((read = ((GZIPInputStream) streamReader).read(buffer, 0, buffer.length)) != -1) {
          ((ByteArrayOutputStream) streamWriter).write(buffer, 0, read);
        }

        responseText = new String(((ByteArrayOutputStream) streamWriter).toByteArray(), "UTF-8");
      } else {
        streamWriter = new StringWriter();

        char[] buffer = new char[1024];
        int read;

        streamReader = new InputStreamReader(connection.getInputStream());
        while ((read = ((InputStreamReader) streamReader).read(buffer, 0, buffer.length)) != -1) {
          ((StringWriter) streamWriter).write(buffer, 0, read);
        }

        responseText = streamWriter.toString();
      }
    } catch (Exception e) {
      streamWriter = new StringWriter();

      char[] buffer = new char[1024];
      int read;

      streamReader = new InputStreamReader(connection.getErrorStream());
      while ((read = ((InputStreamReader) streamReader).read(buffer, 0, buffer.length)) != -1) {
        ((StringWriter) streamWriter).write(buffer, 0, read);
      }

      responseText = streamWriter.toString();
    } finally {
      // The reader is closed before the writer; responseText has already been taken from the
      // writer by then.
      if (streamReader != null) streamReader.close();
      if (streamWriter != null) streamWriter.close();
    }

    // Only async requests notify listeners; a synchronous caller is released by the latch instead.
    if (async) {
      handle(EventTarget.EventType.READY_STATE_CHANGE);
    }
    connectLatch.countDown();
  }

  @Override
  public void run() {
    try {
      URL uri = new URL(url);
      HttpURLConnection connection = (HttpURLConnection) uri.openConnection();

      // HTTPS connections get the SSL setup before the method and headers are applied.
      if (connection instanceof HttpsURLConnection) {
        SSL.initHttps((HttpsURLConnection) connection);
      }

      connection.setRequestMethod(method);
      // Headers must be added before the body is written, because getOutputStream connects, and
      // request properties can't be changed after that.
      for (String header : headers.keySet()) {
        connection.addRequestProperty(header, headers.get(header));
      }
      // Writing a body needs setDoOutput(true). Since getOutputStream already connects, the later
      // connect() has no further effect in that case.
      if (data != null) {
        connection.setDoOutput(true);
        OutputStream body = connection.getOutputStream();
        body.write(data.getBytes("UTF-8"));
        body.close();
      }

      connection.connect();
      // These state steps happen on the worker thread; handleResponse then moves the state to
      // DONE.
      readyState = ReadyState.HEADERS_RECEIVED;
      handleResponseHeader(connection);

      readyState = ReadyState.LOADING;
      handleResponse(connection);

    } catch (Exception e) {
      Log.e(TAG, e);
      // A failed request ends DONE, with status 0 when nothing came back, and an async script
      // hears of it.
      readyState = ReadyState.DONE;
      if (async) {
        handle(EventTarget.EventType.READY_STATE_CHANGE);
      }
      // release a synchronous send() waiting on a failed request
      connectLatch.countDown();
    }
  }

  @Override
  @JSFunction
  public void addEventListener(String name, Function callback) {
    super.addEventListener(name, callback);
  }

  @Override
  @JSFunction
  public void removeEventListener(String name, Function callback) {
    super.removeEventListener(name, callback);
  }

  @JSSetter("onreadystatechange")
  public void setOnReadyStateChange(Function callback) {
    addListener(EventTarget.EventType.READY_STATE_CHANGE, callback);
  }

  @JSGetter("onreadystatechange")
  public Function getOnReadyStateChange() {
    return getListener(EventTarget.EventType.READY_STATE_CHANGE);
  }

  /**
   * Returns the state as a number from 0 to 4, for example 1 after open() and 4 once a response or
   * a failure has been handled.
   */
  @JSGetter("readyState")
  public int getReadyState() {
    return readyState.code;
  }

  @JSGetter("statusText")
  public String getStatusText() {
    return statusText;
  }

  @JSGetter("url")
  public String getUrl() {
    return url;
  }

  @JSGetter("method")
  public String getMethod() {
    return method;
  }

  @JSGetter("responseText")
  public String getResponseText() {
    return responseText;
  }

  @JSGetter("status")
  public int getStatus() {
    return status;
  }

  @Override
  public String getClassName() {
    return "XMLHttpRequest";
  }
}
