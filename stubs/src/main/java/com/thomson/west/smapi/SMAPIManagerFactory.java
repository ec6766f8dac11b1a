/*
 * Stand-in for the SMAPI message-queue middleware's com.thomson.west.smapi.SMAPIManagerFactory,
 * which can't be had here: each call gives a new, unconnected manager.
 */
package com.thomson.west.smapi;

public class SMAPIManagerFactory {

    public static SMAPIManager getSMAPIManager() {
        return new SMAPIManager();
    }
}
