/*
 * Builds SSL contexts that use the platform's default trust managers and installs them on HTTPS
 * connections and on an AndroidAsync client's SSL middleware. Each failure is only logged, and the
 * target keeps whatever setup it had.
 */
package com.orange.webcom.sdk.internal.util;

import com.koushikdutta.async.http.AsyncHttpClient;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSL {

    private static final String TAG = "SSL";

    static TrustManager[] defaultTrustManagers() {
        // platform default trust managers, so that server certificates are verified;
        // null lets the SSL layer fall back to its own defaults
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted certificates.
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (Exception e) {
            Log.e(TAG, e);
            return null;
        }
    }

    static SSLContext getContext(String protocol) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance(protocol);
        // Passing no key managers means no client certificate is offered.
        sslContext.init(null, defaultTrustManagers(), new SecureRandom());
        return sslContext;
    }

    public static void initHttps(HttpsURLConnection connection) {
        try {
            // The protocol name "SSL" is passed to SSLContext.getInstance; on failure the
            // connection keeps its own socket factory.
            connection.setSSLSocketFactory(getContext("SSL").getSocketFactory());
        } catch (Exception e) {
            Log.e(TAG, e);
        }
    }

    public static void initWss(AsyncHttpClient httpClient) {
        try {
            // If building the context throws, the two settings below are skipped as well, because
            // all three share one try.
            httpClient.getSSLSocketMiddleware().setSSLContext(getContext("TLS"));
            httpClient.getSSLSocketMiddleware().setTrustManagers(defaultTrustManagers());
            httpClient.getSSLSocketMiddleware().setConnectAllAddresses(true);
        } catch (Exception e) {
            Log.e(TAG, e);
        }
    }

}
