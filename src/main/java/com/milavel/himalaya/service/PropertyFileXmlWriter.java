package com.milavel.himalaya.service;

import com.milavel.tugboat.Tugboat;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Writes the keys and values of a settings bundle as XML, for the status report.
 */
public class PropertyFileXmlWriter {

    private final PrintWriter writer;

    public PropertyFileXmlWriter(PrintWriter writer) {
        this.writer = writer;
    }

    /**
     * Writes the bundle as a PropertyFile element of property elements, sorted by key. A bundle
     * that cannot be found is written with its error instead.
     */
    public void write(String bundleName) {
        // The opening tag is written before the lookup, so the closing tag below always pairs with
        // it, even on failure.
        writer.print("<PropertyFile name=\"" + escape(bundleName) + "\">");
        try {
            ResourceBundle bundle = Tugboat.getBundle(bundleName);
            List keys = Collections.list(bundle.getKeys());
            // Sorting gives the same order in every report, whatever order the bundle yields its
            // keys in.
            Collections.sort(keys);
            for (Iterator i = keys.iterator(); i.hasNext();) {
                String key = (String) i.next();
                writer.print("<property name=\"" + escape(key) + "\">" + escape(bundle.getString(key)) + "</property>");
            }
        } catch (Exception e) {
            // A failure midway leaves the properties already written, followed by this error
            // element.
            writer.print("<error>" + escape(String.valueOf(e.getMessage())) + "</error>");
        }
        writer.print("</PropertyFile>");
    }

    /**
     * The text with the characters XML reserves in attribute values and text replaced by entities.
     */
    static String escape(String text) {
        // & is replaced first, so the entities added by the later replacements are not escaped
        // again: "<" becomes "&lt;", not "&amp;lt;". The apostrophe is left as it is, because the
        // attributes written here use double quotes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
