/*
 * Wraps a string identifier; the no-argument constructor makes a random UUID with its dashes
 * replaced by underscores.
 */
package com.orange.webcom.sdk.internal.util;

import java.util.UUID;

/**
 * Wrap script id operations
 */
public class Id {
    String uid;

    public Id(String id) {
        this.uid = id;
    }

    public Id() {
        this(UUID.randomUUID().toString().replace('-', '_'));
    }

    @Override
    public String toString() {
        return uid;
    }
}
