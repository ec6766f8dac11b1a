/*
 * Stand-in for the outside library class com.milavel.utilities.xml.FilterXmlInputStream, written
 * from its callers: reading gives the text of each element of the given name, start tag to end
 * tag, then -2 after each complete element, and -1 at the end.
 */
package com.milavel.utilities.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FilterXmlInputStream extends InputStream {

    private final String element;
    private final InputStream in;
    private List elements = null;
    private byte[] current = null;
    private int position = 0;

    public FilterXmlInputStream(String element, InputStream in) {
        this.element = element;
        this.in = in;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        int result = read(one, 0, 1);
        return result < 0 ? result : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (elements == null) {
            elements = split(new String(in.readAllBytes()));
        }
        if (current == null) {
            if (elements.isEmpty()) {
                return -1;
            }
            current = ((String) elements.remove(0)).getBytes();
            position = 0;
        }
        if (position == current.length) {
            current = null;
            return -2;
        }
        int count = Math.min(len, current.length - position);
        System.arraycopy(current, position, b, off, count);
        position += count;
        return count;
    }

    private List split(String xml) {
        List found = new ArrayList();
        String open = "<" + element;
        String close = "</" + element + ">";
        int start = nextStart(xml, open, 0);
        while (start >= 0) {
            int end = xml.indexOf('>', start);
            if (end < 0) {
                break;
            }
            if (xml.charAt(end - 1) != '/') {
                int depth = 1;
                int at = end;
                while (depth > 0 && at >= 0) {
                    int nextOpen = nextStart(xml, open, at);
                    int nextClose = xml.indexOf(close, at);
                    if (nextClose < 0) {
                        at = -1;
                    } else if (nextOpen >= 0 && nextOpen < nextClose) {
                        depth++;
                        at = nextOpen + open.length();
                    } else {
                        depth--;
                        at = nextClose + close.length();
                    }
                }
                if (at < 0) {
                    break;
                }
                end = at - 1;
            }
            found.add(xml.substring(start, end + 1));
            start = nextStart(xml, open, end + 1);
        }
        return found;
    }

    /** The next start tag of the element, not of another whose name only begins the same. */
    private static int nextStart(String xml, String open, int from) {
        int at = xml.indexOf(open, from);
        while (at >= 0 && at + open.length() < xml.length()
                && " \t\r\n/>".indexOf(xml.charAt(at + open.length())) < 0) {
            at = xml.indexOf(open, at + 1);
        }
        return at;
    }
}
