/*
 * Stand-in for the outside library class com.milavel.exception.SAXException, written from its
 * callers: a SAX exception made from a message or from another exception.
 */
package com.milavel.exception;

public class SAXException extends org.xml.sax.SAXException {

    public SAXException(String message) {
        super(message);
    }

    public SAXException(Exception e) {
        super(e);
    }
}
