/*
 * Answers GET with an XML status report in three parts. The first names the component and its
 * active level, the second gives JVM environment properties and memory, and the third holds
 * several property files rendered by PropertyFileXmlWriter. Everything is printed straight into
 * one buffered writer, flushed at the end.
 */
package com.milavel.himalaya.service.servlet;

import com.milavel.himalaya.service.PropertyFileXmlWriter;
import com.milavel.tugboat.PreferenceClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reports the current status of this service as XML.
 *
 */
public class StatusCheck
extends HttpServlet
{

  /**
   * Method handles GET requests
   */
  protected void doGet (HttpServletRequest request, HttpServletResponse response)
  throws ServletException, IOException {

    PrintWriter out = new PrintWriter(response.getOutputStream());

    // The prolog declares ISO-8859-1, while the writer encodes with the platform default charset.
    out.print( "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" );
    out.print( "<StatusReport>" );

    // ComponentReport
    ResourceBundle bundle = null;
    try
    {
      // The identity bundle is preferred. If loading it throws, for example with
      // MissingResourceException, the service bundle is tried instead. A failure there propagates
      // out of doGet.
      bundle = ResourceBundle.getBundle( "properties.identity", Locale.getDefault(), new PreferenceClassLoader() );
    }
    catch(Exception e)
    {
      bundle = ResourceBundle.getBundle( "properties.service", Locale.getDefault(), new PreferenceClassLoader() );
    }

    // The environment system property wins over active.level. If neither is set, activeLevel stays
    // null and print writes the text null.
    String activeLevel = System.getProperty( "environment" );
    if ( null == activeLevel )
    activeLevel = System.getProperty( "active.level" );

    out.print( "<ComponentReport>" );
    out.print( "<Component>" );
    out.print( "<Name>" );
    // service.id must be present in whichever bundle loaded, or getString throws and the report is
    // cut short.
    out.print( bundle.getString( "service.id" ) );
    out.print( "</Name>" );
    out.print( "<ActiveLevel>" );
    out.print( activeLevel );
    out.print( "</ActiveLevel>" );
    out.print( "</Component>" );
    out.print( "</ComponentReport>" );


    // System
    out.print( "<System>" );
    out.print( "<Environment>" );
    out.print( "<java.version>" );out.print( System.getProperty("java.version") );out.print( "</java.version>" );
    out.print( "<java.vendor>" );out.print( System.getProperty("java.vendor") );out.print( "</java.vendor>" );
    out.print( "<java.class.path>" );out.print( System.getProperty("java.class.path") );out.print( "</java.class.path>" );
    out.print( "<java.home>" );out.print( System.getProperty("java.home") );out.print( "</java.home>" );
    out.print( "<os.name>" );out.print( System.getProperty("os.name") );out.print( "</os.name>" );
    out.print( "<os.version>" );out.print( System.getProperty("os.version") );out.print( "</os.version>" );
    out.print( "<user.name>" );out.print( System.getProperty("user.name") );out.print( "</user.name>" );
    out.print( "</Environment>" );

    Runtime runtime = Runtime.getRuntime();
    out.print( "<Resources>" );
    // Both memory figures are in bytes, as reported by Runtime at the moment of the request.
    out.print( "<TotalMemory>" );out.print( runtime.totalMemory() );out.print( "</TotalMemory>" );
    out.print( "<AvailableMemory>" );out.print( runtime.freeMemory() );out.print( "</AvailableMemory>" );
    out.print( "</Resources>" );
    out.print( "</System>" );


    // HimalayaProperties
    out.print( "<HimalayaProperties>" );
    // The property files are rendered into a separate in-memory buffer first, then copied into the
    // report as one string.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintWriter writer = new PrintWriter( baos );

    PropertyFileXmlWriter propertyWriter = new PropertyFileXmlWriter( writer );
    propertyWriter.write( "properties.DatabaseMessageStorage" );
    propertyWriter.write( "properties.LifeJacketReservoir" );
    propertyWriter.write( "properties.Neighborhood" );
    propertyWriter.write( "properties.WaterWorks" );

    // This flush is needed because the PrintWriter buffers its output. Without it, baos could
    // still be empty when read.
    writer.flush();

    // toString decodes the buffer with the platform default charset, matching how the writer
    // encoded it.
    out.print( baos.toString() );

    out.print( "</HimalayaProperties>" );

    out.print( "</StatusReport>" );

    out.flush();

  }

}
