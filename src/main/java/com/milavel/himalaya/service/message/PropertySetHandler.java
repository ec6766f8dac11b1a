package com.milavel.himalaya.service.message;

import com.milavel.himalaya.util.TwoDSortStr;
import com.milavel.utilities.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler that contructs a HashMap from a
 * properly formatted XML document.
 *
 * The XML document must look like this
 * <property.set>
 *     <property name="name">value</property>
 * </property.set>
 *
 * @see DefaultHandler
 */
public class PropertySetHandler extends DefaultHandler 
{

    /**
     * One handler adds to the same map across every decode call on it. Use a new instance to get
     * the properties of one document only.
     */
    public PropertySetHandler()
    {
        properties = new HashMap();
    }

    /**
     * Constructs properly formatted XML from a HashMap
     *
     * @param properties - HashMap containing the properties
     * @return - a String containing valid xml formatted as described
     * above
     */
    public String encode( HashMap properties )
    {
        StringBuffer sb = new StringBuffer();

        // An empty map encodes to an empty string, not to an empty property.set element.
        int propSize = properties.size();
        if ( propSize > 0 )
        {
            //Store props in an array of Strings sorted by name
            String[][] arrProps = new String[propSize][2];
            int index = 0;
            
            Iterator iter = properties.keySet().iterator();
            while (iter.hasNext()) {
        		String key = (String) iter.next();
        		arrProps[index][0] = key;
                // Every value must be a String; any other type fails this cast with a
                // ClassCastException.
                arrProps[index][1] = encodeEntities((String) properties.get(key));
                index++;
        	}
            
            //SORT the Property name ASC
            TwoDSortStr sortByName = new TwoDSortStr(0);
            // Sorting on the name column makes the output independent of HashMap iteration order,
            // so equal maps always encode to the same string.
            Arrays.sort(arrProps, sortByName);

            sb.append( "<property.set>" );

            MessageXmlCodec mxc = new MessageXmlCodec(); 
            for( int i = 0; i < propSize; i++ )
            {
                // The name is written as given, without entity encoding.
                sb.append( "<property name=\"" + arrProps[i][0] + "\">" );
                sb.append( mxc.encodeEntities( arrProps[i][1] ));
                sb.append( "</property>" );
            }

            sb.append( "</property.set>" );
        }

        return sb.toString();
    }

    /**
     * Decodes stream from reader into a HashMap.  After
     * decoding, all the properties can be located within
     * the HashMap.
     *
     * IMPORTANT: Call the encodeEntities() method to "encode" any XML charactes
     * embedded within the values of the stored properties.  This protocol allows
     * well-formed "valid" XML to be attained.
     *
     * @param in - InputStream containing the xml
     *
     * @returns HashMap containing the properties
     * 
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public HashMap decode( InputStream in )
        throws IOException, SAXException, ParserConfigurationException
    {
        if( in != null )
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            //Do not resolve external entities or load external DTDs
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            SAXParser parser = factory.newSAXParser();
            parser.parse( new InputSource( in ), this);
            // This is the handler's own map, not a copy. A name seen again overwrites the earlier
            // value.
            return properties;
        }
        else
            return new HashMap();
    }
    
    /**
     * Decodes xml string (needs to include well formed element) into a HashMap.  
     *
     * @param - The XML string
     *
     * @returns HashMap containing the properties
     * 
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * 
     */
    public HashMap decode( String xml )
	    throws IOException, SAXException, ParserConfigurationException
	{
	    // Null or empty input returns a fresh empty map without parsing, and the handler's own map
	    // is left untouched.
	    if( xml != null && !xml.equals(""))
	    {
	        // With no encoding declaration the parser reads the bytes as UTF-8.
	        InputStream in = new ByteArrayInputStream( xml.getBytes( "UTF-8" ) );
	        return decode( in );
	    }
	    else
	        return new HashMap();
	}

    /**
     * Starts a property, or copies a nested begin tag
     * into the current property value.
     *
     * @see DefaultHandler#startElement
     */
    public void startElement(String uri,
			     String localName,
			     String qName,
			     Attributes attributes)
	throws SAXException
    {
        // Only a property element outside any value opens a new value. Elements outside a
        // property, including property.set, add nothing, and a missing name attribute gives a null
        // key.
        if ( qName.equals( "property" ) && isProperty == false)
        {
            isProperty = true;
            currentPropertyName = attributes.getValue( "name" );
        }
        else if( isProperty )
        {
            // Nested elements are rebuilt as text. SAX reports <a/> as a start event followed by
            // an end event, so empty elements come back as <a></a>. A ByteArrayOutputStream does
            // not throw on write.
            try
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                writeBeginElement( qName, attributes, os );
                currentPropertyValue.append( os.toString() );
            }
            catch( IOException ignore) {}
        }
    }

    /**
     * Appends text to the current property value.
     *
     * @see DefaultHandler#characters
     */
    public void characters(char[] ch,
			   int start,
			   int length)
	throws SAXException
    {
        // Text may arrive in several chunks, so it is appended. The parser has already turned
        // entities such as &lt; back into characters.
        if( isProperty )
            currentPropertyValue.append( ch, start, length );
    }

    /**
     * Stores the finished property, or copies a nested
     * end tag into the current property value.
     *
     * @see DefaultHandler#endElement
     */
    public void endElement(String uri,
			   String localName,
			   String qName)
	throws SAXException
    {
        if( isProperty && qName.equals( "property" ))
        {
            // Resetting the buffer keeps the next property's value from starting with this one's
            // text.
            properties.put( currentPropertyName, currentPropertyValue.toString() );
            isProperty = false;
            currentPropertyValue = new StringBuffer();
        }
        else if( isProperty )
        {
            // Nested end tags are copied without attributes or whitespace, matching the start tag
            // rebuilt in startElement.
            currentPropertyValue.append( "</" + qName + ">" );
        }
    }

    /**
     * Access method for property store
     *
     * @returns the HashMap containing the properties
     */
    public HashMap getProperties()
    {
        return properties;
    }

    protected String encodeEntities(String xml)
    {
        if ( xml != null && xml.length() > 0 )
        {
            xml = StringHelper.replaceAll( xml, "&",  "&amp;"  );
            xml = StringHelper.replaceAll( xml, "<",  "&lt;"   );
            xml = StringHelper.replaceAll( xml, "\"", "&quot;" );
            xml = StringHelper.replaceAll( xml, ">",  "&gt;"   );
        }

        return xml;
    }
    
    protected String decodeEntities(String xml)
    {
        if ( xml != null && xml.length() > 0 )
        {
            xml = StringHelper.replaceAll( xml, "&lt;",   "<"  );
            xml = StringHelper.replaceAll( xml, "&quot;", "\"" );
            xml = StringHelper.replaceAll( xml, "&gt;",   ">"  );
            xml = StringHelper.replaceAll( xml, "&amp;",  "&"  );
        }

        return xml;
    }
    
    private void writeBeginElement( String qName, Attributes atts, OutputStream out )
        throws IOException
    {
        // getBytes here and os.toString in startElement both use the platform default charset.
        out.write( "<".getBytes() );
        out.write( qName.getBytes() );

        for( int i = 0; i < atts.getLength(); i++ )
            if( null != atts.getQName( i ))
            {
                out.write( " ".getBytes() );
                out.write( atts.getQName( i ).getBytes() );
                out.write( "=\"".getBytes() );
                // Attribute values are written as the parser delivered them: entities already
                // resolved and not encoded again.
                out.write( atts.getValue( i ).getBytes() );
                out.write( "\"".getBytes() );
            }

        out.write( ">".getBytes() );
    }

    private String currentPropertyName = "";
    private HashMap properties;
    private StringBuffer currentPropertyValue = new StringBuffer();
    private boolean isProperty = false;

}
