/*
 * Stand-in for the outside library class com.milavel.utilities.xml.EntityEncoding, written from
 * its callers and the tests that pin it down: undoes EntityEncodedInputStream. "$#" reads back as
 * "&", "$$" as "$", and a lone "$" (older stored data) stays "$".
 */
package com.milavel.utilities.xml;

public class EntityEncoding {

    public static String decode(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '$' && i + 1 < s.length() && (s.charAt(i + 1) == '#' || s.charAt(i + 1) == '$')) {
                sb.append(s.charAt(++i) == '#' ? '&' : '$');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
