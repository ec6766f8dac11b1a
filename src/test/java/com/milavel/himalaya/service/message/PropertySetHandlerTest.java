package com.milavel.himalaya.service.message;

import com.milavel.utilities.StringHelper;

import java.io.InputStream;
import java.util.HashMap;

import junit.framework.TestCase;

/**
 * Supports unit tests for the
 * PropertySetHandler class
 *
 */
public class PropertySetHandlerTest extends TestCase
{

    public PropertySetHandlerTest( String name )
    {
        super( name );
    }

    /**
     * The test reads in a properly formatted XML
     * document with two property tags and checks
     * that the "payload" and "flyingmonkies" properties
     * hold the expected values, with empty elements
     * expanded.
     * 
     * Test writing the string back out.
     * 
     * @throws Exception
     */
    public void testDecode()
        throws Exception
    {
        //Without expanded empty elements
        String xmlNotExpected    = "<property.set><property name=\"flyingmonkies\"><outertag att1=\"val1\"><innertag>These are our flying monkies!</innertag><emptytag/></outertag></property><property name=\"payload\">This is our PAYLOAD!<emptytag/></property></property.set>";
        String xmlExpected = "<property.set><property name=\"flyingmonkies\"><outertag att1=\"val1\"><innertag>These are our flying monkies!</innertag><emptytag></emptytag></outertag></property><property name=\"payload\">This is our PAYLOAD!<emptytag></emptytag></property></property.set>";
        PropertySetHandler handler = new PropertySetHandler();
        // The expanded form is decoded, so the assertions check that nested markup, including
        // attributes and empty tags, comes back as text.
        HashMap properties = handler.decode(xmlExpected);
        
        System.out.println(properties.get( "payload" ));
        assertEquals("This is our PAYLOAD!<emptytag></emptytag>", (String)properties.get("payload") );
        System.out.println(properties.get( "flyingmonkies" ));
        assertEquals("<outertag att1=\"val1\"><innertag>These are our flying monkies!</innertag><emptytag></emptytag></outertag>", 
                (String)properties.get("flyingmonkies") );
        
        // Decoding again on the same handler reuses its map, and both keys are overwritten with
        // identical values.
        properties = handler.decode( xmlExpected );
        
        // encode entity-encodes the markup in each value, so the re-encoded property.set holds
        // text, not child elements.
        String actual = handler.encode(properties);
        System.out.println("1.Actual:" + actual);
        
        //When roundtripped, should still have expanded empty elements
        properties = handler.decode( actual );
        actual = handler.encode(properties);
        System.out.println("2.Actual:" + actual);
    }

    /**
     * Non-ASCII text decodes intact under a platform charset that is not UTF-8 (see the surefire
     * argLine).
     */
    public void testDecodeNonAsciiText() throws Exception
    {
        HashMap properties = new PropertySetHandler().decode( "<property.set><property name=\"p\">caf\u00e9</property></property.set>" );
        assertEquals( "caf\u00e9", properties.get( "p" ) );
    }

    /**
     * The test passes an empty string, since we
     * are decoding, we should expect an empty
     * HashMap.
     *
     * @throws Exception
     */
    public void testDecodeWithEmptyString()
        throws Exception {

        String xml = "";

        PropertySetHandler handler = new PropertySetHandler();
        HashMap properties = handler.decode( xml );

        // An empty string returns an empty map without starting the parser.
        assertEquals( 0, properties.size() );
    }

    
    /**
     * The test passes a null stream, since we
     * are decoding, we should expect an empty
     * HashMap.
     *
     * @throws Exception
     */
    public void testDecodeWithNullReader()
        throws Exception {

        // The typed variable selects the InputStream overload. A bare null literal would be
        // ambiguous between decode(String) and decode(InputStream) and would not compile.
        InputStream xml = null;

        PropertySetHandler handler = new PropertySetHandler();
        HashMap properties = handler.decode( xml );

        assertEquals( 0, properties.size() );
    }

    /**
     * This test verifies that properties passed in from a
     * HashMap get written out in the appropriate format
     * and in the appropriate order, sorted on the property name.
     *
     * NOTE: This test ALSO verifies that any reserved XML chars embedded
     * within any stored property value are character encoded via XML entities.
     * @see also encodeEntities().  These are properly handled when the decode() method is called.
     *
     */
    public void testEncode()
    {
        // Names appear sorted a, b, d, g, z, and the < and > characters in values appear as &lt;
        // and &gt;.
        String expected = "<property.set><property name=\"aProp\">&lt;outertag&gt;&lt;innertag&gt;hello&lt;/innertag&gt;&lt;/outertag&gt;</property><property name=\"bProp\">bVal</property><property name=\"dProp\">&lt;tag&gt;dVal&lt;/tag&gt;</property><property name=\"gProp\">gVal</property><property name=\"zProp\">zVal</property></property.set>";

        // HashMap iteration order is not insertion order, so this test passes only because encode
        // sorts by name.
        HashMap map = new HashMap();
        map.put("aProp", "<outertag><innertag>hello</innertag></outertag>");
        map.put("bProp", "bVal");
        map.put("dProp", "<tag>dVal</tag>");
        map.put("gProp", "gVal");
        map.put("zProp", "zVal");

        PropertySetHandler handler = new PropertySetHandler();
        String actual = handler.encode( map );

        // Entities are decoded only to make the printed lines readable; the assertion compares the
        // encoded forms.
        System.out.println("Expected: " + decodeEntities(expected));
        System.out.println("Actual:   " + decodeEntities(actual));

        assertEquals( expected, actual );
    }
    
    /**
     * This test verifies that non-ASCII data inside a
     * property value is preserved and not modified
     * inside the PropertySetHandler
     *
     * @throws Exception
     */
    public void xtestUTF8data() throws Exception
    {
    	// The x prefix keeps JUnit 3 from running this method, since it runs only public methods
    	// whose names start with "test".
    	System.out.println("FILE.ENCODING: " + System.getProperty( "file.encoding" ) );
    	String expectedValue = "<Field><Citation>" +
    			"<CitationVolume>\u00dd1947\u00a8" +
    			"</CitationVolume>" +
    			"<PublicationDisplayName code=\"5156\">S.C.R.</PublicationDisplayName>" +
    			"<CitationPage>543</CitationPage>" +
    			"<CitationSequenceNumber>0</CitationSequenceNumber>" +
    			"<WestPublishedDate></WestPublishedDate>" +
    			"<CitationDisplayCode></CitationDisplayCode>" +
    			"<RenditionFamilyUuid></RenditionFamilyUuid></Citation></Field>";
    	
    	String xml = "<property.set><property name=\"field\">"
    		+ expectedValue
    		+ "</property><property name=\"topic\">Caselaw/Case/Citation/Delete</property></property.set>";
    	
    	PropertySetHandler handler = new PropertySetHandler();
        HashMap map = handler.decode( xml );
        String actualValue = (String)map.get("field");
        
        System.out.println(expectedValue);
        System.out.println(actualValue);
        
    	assertEquals( expectedValue, actualValue );
    }
   
    /**
     * Helper method converts container characters to XML entities
     *
     * @return  String  < > " converted to &lt; &gt; &quot;
     */
    protected String encodeEntities(String xml)
    {
        // These are the same three replacements as in PropertySetHandler, and & is left unchanged.
        if ( xml != null && xml.length() > 0 )
        {
            xml = StringHelper.replaceAll( xml, "<",  "&lt;"   );
            xml = StringHelper.replaceAll( xml, "\"", "&quot;" );
            xml = StringHelper.replaceAll( xml, ">",  "&gt;"   );
        }

        return xml;
    }

    /**
     * Helper method converts XML entities to container characers
     *
     * @return  String  &lt; &gt; &quot; converted to < > "
     */
    protected String decodeEntities( String xml )
    {
        if ( xml != null && xml.length() > 0 )
        {
            xml = StringHelper.replaceAll( xml, "&lt;",   "<"  );
            xml = StringHelper.replaceAll( xml, "&quot;", "\"" );
            xml = StringHelper.replaceAll( xml, "&gt;",   ">"  );
        }

        return xml;
    }
    
}
