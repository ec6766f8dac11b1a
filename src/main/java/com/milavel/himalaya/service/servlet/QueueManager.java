/*
 * Renders an HTML status page for the message queue, for both GET and POST. It reads the queue
 * properties from a new DatabaseMessageStorage and shows the table space id with its state. A
 * suspended queue gets an UNSUSPEND link and the last failure, read from stored XML. An active
 * queue gets a SUSPEND link.
 */
package com.milavel.himalaya.service.servlet;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.himalaya.service.message.DatabaseMessageStorage;
import com.milavel.himalaya.service.message.ErrorHandler;
import com.milavel.tugboat.PreferenceReservoir;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
*
* QueueManager displays the queue status and lets it be suspended or unsuspended.
*
*/
public class QueueManager
extends HttpServlet
{
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException
    {
        // GET and POST share one handler, so the page and its side effects are the same for either
        // method.
        doIt( request, response );
    }

    protected void doPost( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException
    {
        doIt( request, response );
    }

    protected void doIt( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException
    {
        // These three headers keep browsers and proxies from caching the page. An Expires date of
        // 0 is the epoch, so the page is already stale.
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setContentType("text/html");

        // The writer buffers its output, and nothing reaches the client until the flush at the
        // end.
        PrintWriter out = new PrintWriter(response.getOutputStream());

        out.write("<html XMLNS:HEADTAG>");
        out.write("<head><title>HimalayaServiceFramework Queue Manager</title><link rel=stylesheet type=\"text/css\" href=\"../css/crosswalk.css\"><style>@media all {HEADTAG\\:BOLD { font-weight: bold;font-size: 10px;color: #FFFFFF}HEADTAG\\:BOLD2{ font-weight: bold;font-size: 10px;}HEADTAG\\:IMPORTANT{ font-weight: bold;font-size: 12px;}}</style></head>");
        out.write("<body>");
        out.write("<span class=\"headerblk\">HimalayaServiceFramework Queue Manager</span>");
        out.write("<br>");
        out.write("<font face=\"verdana\" size=-2>");
        out.write("</font>");
        out.write("<hr>");
        out.write("<br>");


		// Display the queue status and the state of the queue:
		// If suspended, also display the reason that it has been suspended:
		DatabaseMessageStorage dms = new DatabaseMessageStorage();
		// The map must hold a String under table.space.id and a Boolean under is.suspended. The
		// casts depend on those types.
		HashMap hmap = dms.getQueueProperties();
		String tableSpaceId = (String)hmap.get("table.space.id");
		Boolean suspended = (Boolean)hmap.get("is.suspended");

        out.write("<table border=0>");
		// The Boolean is auto-unboxed here, so the page can only be built when is.suspended is
		// present in the map.
		if (suspended)
		{
			// The suspended layout has five header columns: name, spacer, status, link and
			// failure.
			out.write("<tr><td><font face=\"verdana\" size=-1><strong>Queue Name</strong></font></td><td>&nbsp;&nbsp;</td><td align=\"left\"><font face=\"verdana\" size=-1><strong>Status</strong></font></td><td></td><td align=\"left\"><font face=\"verdana\" size=-1><strong>Failure</strong></font></td></tr>");
			out.write("<tr><td><font face=\"verdana\" size=-1>");
			out.write(tableSpaceId);
			out.write("</font></td><td>&nbsp;&nbsp;</td>");
				out.write("<td><font face=\"verdana\" size=-1>");
				out.write("<font color=\"red\">");
				out.write("SUSPENDED");
				out.write("</font>");
				out.write("</td><td>");
				out.write("&nbsp;&nbsp;");
				// The href is relative, so the browser resolves it against the current servlet
				// path and reaches the UnsuspendQueue servlet.
				out.write("<a href=com.milavel.himalaya.service.servlet.UnsuspendQueue><font color=\"green\">UNSUSPEND</font></a>");
				out.write("</font></td>");

				out.write("<td>");
				try{
					PreferenceReservoir ps = new PreferenceReservoir();
					// The last failure is stored as XML under the suspendqueue preference set, in
					// failure.properties.
					InputStream is = ps.find("suspendqueue", "failure.properties");

					String xml = StreamHelper.toString( is );
					SAXParserFactory factory = SAXParserFactory.newInstance();
					// External general and parameter entities are switched off, so parsing the
					// stored failure XML never fetches outside content.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser parser = factory.newSAXParser();
					ErrorHandler eh = new ErrorHandler();
					// ErrorHandler collects the timestamp, className and message fields during the
					// parse. They are written tab-separated into the Failure cell.
					parser.parse(new ByteArrayInputStream(xml.getBytes()), eh);

					out.write(eh.timestamp + "\t" + eh.className + "\t" + eh.message);
				}catch(Exception e){
					e.printStackTrace();
				}
				out.write("</td></tr>");
		}
		else
		{ // not suspended
			out.write("<tr><td><font face=\"verdana\" size=-1><strong>Queue Name</strong></font></td><td>&nbsp;&nbsp;</td><td align=\"left\"><font face=\"verdana\" size=-1><strong>Status</strong></font></td></tr>");
			out.write("<tr><td><font face=\"verdana\" size=-1>");
			out.write(tableSpaceId);
			out.write("</font></td><td>&nbsp;&nbsp;</td>");
				out.write("<td><font face=\"verdana\" size=-1>");
				out.write("<font color=\"green\">");
				out.write("ACTIVE");
				out.write("</font>");
				out.write("</td><td>");
				out.write("&nbsp;&nbsp;");
				// As with the unsuspend link, the relative href leads to the SuspendQueue servlet.
				out.write("<a href=com.milavel.himalaya.service.servlet.SuspendQueue><font color=\"red\">SUSPEND</font></a>");
				out.write("</font></td>");
			out.write("</tr>");
		}
		out.write("</table>");
		out.write("</body>");
		out.write("</html>");
		// The flush is required to push the buffered page into the response stream.
		out.flush();
	}
}
