/*
 * Stand-in for the SMAPI message-queue middleware's com.thomson.west.smapi.SMAPIMessage, which
 * can't be had here: a message of text.
 */
package com.thomson.west.smapi;

public class SMAPIMessage {

    private final String text;

    public SMAPIMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
