/*
 * Stand-in for the outside library class com.milavel.utilities.StringHelper, written from its
 * callers: literal (not regular expression) replacement.
 */
package com.milavel.utilities;

public class StringHelper {

    /** Replaces every occurrence of the literal text from with to. */
    public static String replaceAll(String s, String from, String to) {
        return s == null ? null : s.replace(from, to);
    }
}
