/*
 * Stand-in for the outside library class com.milavel.exception.HotPotato, written from its
 * callers: the checked exception the project throws and catches as an IOException.
 */
package com.milavel.exception;

import java.io.IOException;

public class HotPotato extends IOException {

    public HotPotato() {
        super();
    }

    public HotPotato(String message) {
        super(message);
    }

    /** Takes the cause's message as its own. */
    public HotPotato(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public HotPotato(String message, Throwable cause) {
        super(message, cause);
    }

    /** Keeps the first throwable as the cause and records the second as suppressed. */
    public HotPotato(Throwable cause, Throwable other) {
        this(cause);
        if (other != null && other != cause) {
            addSuppressed(other);
        }
    }
}
