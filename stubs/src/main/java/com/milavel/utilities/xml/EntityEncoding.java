/*
 * Stand-in for the outside library class com.milavel.utilities.xml.EntityEncoding, written from
 * its callers: decodes the entities EntityEncodedInputStream writes.
 */
package com.milavel.utilities.xml;

public class EntityEncoding {

    private static final String CHARACTERS = "&<>\"'";
    private static final String[] ENTITIES = { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" };

    static String entityOf(char c) {
        int i = CHARACTERS.indexOf(c);
        return i < 0 ? null : ENTITIES[i];
    }

    /** Replaces each of the five XML entities with its character, in one pass. */
    public static String decode(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            int found = -1;
            if (s.charAt(i) == '&') {
                for (int e = 0; e < ENTITIES.length && found < 0; e++) {
                    if (s.startsWith(ENTITIES[e], i)) {
                        found = e;
                    }
                }
            }
            if (found < 0) {
                sb.append(s.charAt(i++));
            } else {
                sb.append(CHARACTERS.charAt(found));
                i += ENTITIES[found].length();
            }
        }
        return sb.toString();
    }
}
