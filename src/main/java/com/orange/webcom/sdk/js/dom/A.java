/*
 * Script anchor element whose href setter parses the value as a URI and fills in location-style
 * parts: protocol, hostname, port, pathname, search and hash. Every part can be read and written
 * on its own, but the part setters only overwrite their own field and never rebuild href.
 */
package com.orange.webcom.sdk.js.dom;

import com.orange.webcom.sdk.internal.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class A extends Element {

    /**
     * All parts stay null until href is first set through the setter.
     */
    String href;
    String protocol;
    String hostname;
    String port;
    String search;
    String hash;
    String pathname;

    public A() {
    }

    @JSConstructor
    public A(String tagName) {
        super(tagName);
    }

    @Override
    public String getClassName() {
        return "A";
    }

    @JSGetter("href")
    public String getHref() {
        return href;
    }

    @JSSetter("href")
    public void setHref(String href) {
        this.href = href;
        try {
            URI uri = new URI(href);
            this.protocol = uri.getScheme() == null ? "" : uri.getScheme() + ":";
            this.hostname = uri.getHost();
            this.port = uri.getPort() == -1 ? "" : String.valueOf(uri.getPort());
            this.pathname = uri.getPath();
            this.search = uri.getQuery();
            // With no query, search stays null; the "?" prefix is added only to a non-empty query,
            // and hash is treated the same way.
            if (this.search != null && this.search.length() > 0) this.search = "?" + this.search;
            this.hash = uri.getFragment();
            if (this.hash != null && this.hash.length() > 0) this.hash = "#" + this.hash;
        } catch (URISyntaxException e) {
            // A parse failure happens in the URI constructor before any field is assigned, so href
            // takes the new value while the other parts keep their previous values.
            Log.e(TAG, e);
        }
    }

    @JSGetter("protocol")
    public String getProtocol() {
        return protocol;
    }

    @JSSetter("protocol")
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @JSGetter("hostname")
    public String getHostname() {
        return hostname;
    }

    @JSSetter("hostname")
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @JSGetter("port")
    public String getPort() {
        return port;
    }

    @JSSetter("port")
    public void setPort(String port) {
        this.port = port;
    }

    @JSGetter("search")
    public String getSearch() {
        return search;
    }

    @JSSetter("search")
    public void setSearch(String search) {
        this.search = search;
    }

    @JSGetter("hash")
    public String getHash() {
        return hash;
    }

    @JSSetter("hash")
    public void setHash(String hash) {
        this.hash = hash;
    }

    @JSGetter("pathname")
    public String getPathname() {
        return pathname;
    }

    @JSSetter("pathname")
    public void setPathname(String pathname) {
        this.pathname = pathname;
    }
}
