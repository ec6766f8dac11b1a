/*
 * Stand-in for the SMAPI message-queue middleware's com.thomson.west.smapi.SMAPIException, which
 * can't be had here: the failure of a queue call.
 */
package com.thomson.west.smapi;

public class SMAPIException extends Exception {

    public SMAPIException(String message) {
        super(message);
    }
}
