/*
 * Stand-in for the outside library class com.milavel.utilities.xml.XmlHandler: the SAX handler
 * base class the project's handlers extend.
 */
package com.milavel.utilities.xml;

import org.xml.sax.helpers.DefaultHandler;

public class XmlHandler extends DefaultHandler {
}
