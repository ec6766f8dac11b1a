/*
 * Stand-in for the outside library class com.milavel.utilities.xml.DocTypeHelper, written from
 * its callers: the document type declaration for a root element whose DTD, named after the root,
 * ships on the class path under dtd/.
 */
package com.milavel.utilities.xml;

public class DocTypeHelper {

    public static String convert(String root) {
        return "<!DOCTYPE " + root + " SYSTEM \"" + root + ".dtd\">";
    }
}
