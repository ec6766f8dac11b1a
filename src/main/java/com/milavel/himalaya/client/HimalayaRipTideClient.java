/*
 * Sends requests to a remote service whose base URL comes from ServiceLocator or a given URL,
 * appending each servlet class's fully qualified name and posting the body through a new RipTide
 * per call. checkOut, get, search, standardize, update and execute(InputStream) hand the wrapped
 * reply to the caller, while add, checkIn and delete drain and close it themselves. When the base
 * URL contains /WorkflowService/, the execute methods record EventLog history in a reservoir
 * before sending. execute(List) feeds execute(InputStream) through a FatPipe, and that method
 * prefers the batch servlet and falls back to SendMessagePump.
 */
package com.milavel.himalaya.client;

import com.milavel.aqueduct.ErrorCheckInputStream;
import com.milavel.aqueduct.Faucet;
import com.milavel.aqueduct.RipTide;
import com.milavel.aqueduct.StreamHelper;
import com.milavel.aqueduct.WaterWorks;
import com.milavel.aqueduct.pipedream.FatPipe;
import com.milavel.exception.HotPotato;
import com.milavel.himalaya.reservoir.EventLog;
import com.milavel.himalaya.reservoir.EventLogReservoirInterface;
import com.milavel.himalaya.service.message.Message;
import com.milavel.himalaya.service.message.MessageResultHandler;
import com.milavel.himalaya.service.message.MessageXmlCodec;
import com.milavel.himalaya.service.message.ServiceLocator;
import com.milavel.himalaya.service.servlet.Add;
import com.milavel.himalaya.service.servlet.CheckIn;
import com.milavel.himalaya.service.servlet.CheckOut;
import com.milavel.himalaya.service.servlet.Delete;
import com.milavel.himalaya.service.servlet.Execute;
import com.milavel.himalaya.service.servlet.ExecuteBatch;
import com.milavel.himalaya.service.servlet.Get;
import com.milavel.himalaya.service.servlet.Search;
import com.milavel.himalaya.service.servlet.Standardize;
import com.milavel.himalaya.service.servlet.Update;
import com.milavel.utilities.xml.ValidatingXmlParser;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HimalayaRipTideClient implements HimalayaClient {

  /**
   * Prefix for every request URL; post concatenates the servlet name directly, so the base must
   * already end with its separator, e.g. a base ending in /svc/ yields
   * /svc/com.milavel.himalaya.service.servlet.Get.
   */
  private String baseUrl;
  /**
   * Set by either public constructor; when true, both execute methods that take messages write
   * EventLog entries before sending.
   */
  private boolean useNeighborhoodHistory = false;

  /* for unit testing */
  protected HimalayaRipTideClient() {
	// do nothing
  }

  public HimalayaRipTideClient(String serviceId) throws IOException {
	this.baseUrl = ServiceLocator.getServiceUrl(serviceId);
	// indexOf gives -1 when the marker is absent and 0 only when the URL starts with it, so only a
	// later occurrence turns history on.
	if (baseUrl.indexOf("/WorkflowService/") > 0) {
		useNeighborhoodHistory = true;
	}
  }


  public HimalayaRipTideClient(URL url) {
	this.baseUrl = url.toExternalForm();
	if (baseUrl.indexOf("/WorkflowService/") > 0) {
		useNeighborhoodHistory = true;
	}
  }

  /**
   * Draining the reply before closing means the call returns only after the whole reply has been
   * read, so an error raised while reading it reaches the caller.
   */
  public void add(InputStream data) throws Exception {

    // The servlet class's fully qualified name becomes the path appended to baseUrl.
    InputStream response = post(Add.class.getName(), data);

	// read the response to the end
	byte[] buffer = new byte[1024];
	while (-1 != response.read(buffer));
	response.close();
  }

  public InputStream checkOut(InputStream data) throws Exception {
    return post(CheckOut.class.getName(), data);
  }

  public void execute(List messageList) throws Exception {

	// History is written before anything is sent, so entries exist even if the later send fails; a
	// reservoir error is rethrown as HotPotato and nothing is sent.
	if (useNeighborhoodHistory) {
		Iterator e = messageList.iterator();
		Message message = null;

		List eventList = new ArrayList();
		// One timestamp taken before the loop is shared by every EventLog in the batch.
		long currentTime = System.currentTimeMillis();
		while (e.hasNext()) {
			message = (Message) e.next();
			// The numeric event id is stored as its decimal string, and the message's error
			// property goes in as given.
			eventList.add(new EventLog(message.getDocumentId(), currentTime, new Integer(message.getEventId()).toString(), message.getProperty("error")));
		}

		/* update workflow document history */

		EventLogReservoirInterface eventLogReservoir = null;
		try {
			eventLogReservoir = (EventLogReservoirInterface) WaterWorks.lookup(EventLogReservoirInterface.NEIGHBORHOOD_HISTORY_RESERVOIR);
			eventLogReservoir.insert(eventList);
		} catch (Exception exception) {
			throw new HotPotato(exception);
		} finally {
			try {
				eventLogReservoir.close();
			} catch (Exception ignore) {
			}
		}
	}


    Message message = null;
    MessageXmlCodec messageXmlCodec = new MessageXmlCodec();

    Iterator iterator = messageList.iterator();
    FatPipe fatPipe = null;
    fatPipe = new FatPipe("HimalayaRipTideClient.execute");
    // The response stream is obtained from the pipe's reading end before the document is written
    // into its writing end.
    InputStream response = execute(fatPipe.getInputStream());

    // Each message is encoded by MessageXmlCodec between one MessageSet start and end tag; an
    // empty list still yields <MessageSet></MessageSet>.
    fatPipe.getOutputStream().write("<MessageSet>".getBytes());
    while (iterator.hasNext()) {
      message = (Message) iterator.next();
      fatPipe.getOutputStream().write(messageXmlCodec.encode(message).getBytes());
    }
    fatPipe.getOutputStream().write("</MessageSet>".getBytes());
    fatPipe.getOutputStream().close();
	MessageResultHandler messageResultHandler = new MessageResultHandler();
	ValidatingXmlParser parser = new ValidatingXmlParser(response, null);
	parser.setContentHandler(messageResultHandler);
	parser.parseXml();
  }

  public InputStream execute(InputStream data) throws Exception {
	// Try the batch servlet first; if it is not found, fall back to
	// sending the messages one at a time to the single-message servlet.
	InputStream response = null;

	try {
    	URL url = new URL(baseUrl+ExecuteBatch.class.getName());
		// A separate GET probes whether the batch servlet exists: an HTTP 404 surfaces as
		// FileNotFoundException, and any other failure propagates to the caller.
		url.openStream().close();
		response = post(ExecuteBatch.class.getName(), data);
	} catch (FileNotFoundException fileNotFoundException) {
    	// SendMessagePump posts the messages one by one to the Execute servlet, and its output,
    	// not the server's replies, becomes the response.
    	response = new SendMessagePump(data, new URL(baseUrl+Execute.class.getName()));
    }

	return response;
  }

  public void execute(Message message) throws Exception {
	if (useNeighborhoodHistory) {
		/* update workflow document history */
		EventLogReservoirInterface eventLogReservoir = null;
		long currentTime = System.currentTimeMillis();
		try {
			eventLogReservoir = (EventLogReservoirInterface) WaterWorks.lookup(EventLogReservoirInterface.NEIGHBORHOOD_HISTORY_RESERVOIR);
			eventLogReservoir.insert(
				new EventLog(message.getDocumentId(), currentTime, new Integer(message.getEventId()).toString(), message.getProperty("error"))
			);
		} catch (Exception exception) {
			throw new HotPotato(exception);
		} finally {
			try {
				eventLogReservoir.close();
			} catch (Exception ignore) {
			}
		}
	}


    MessageXmlCodec messageXmlCodec = new MessageXmlCodec();
    // The text is encoded with the platform charset when posted.
    String xmlMessage = messageXmlCodec.encode(message);

    /* Retry posting until the server acknowledges the message
       or five minutes have passed. */
     InputStream response = null;
	 boolean delivered = false;
	 long startTime = System.currentTimeMillis();
	 String result = null;
	 Exception lastException = null;

	 while (!delivered) {
		try {
		   response = post(Execute.class.getName(), new ByteArrayInputStream(xmlMessage.getBytes()));
		   result = StreamHelper.toString(response);
		   // Any other reply, even one differing only in whitespace, is thrown here and handled
		   // like a network failure, so it is retried too.
		   if (result.equals("<service.response status=\"received\"/>")) {
		   	  delivered = true;
		   } else {
		   	  throw new HotPotato("Unexpected response recieved from execute: "+result);
		   }
		} catch (Exception exception) {
			// wait before retrying
		    Thread.sleep(1000);

			lastException = exception;

			// The deadline is 5*60*1000 = 300000 ms from the first attempt, checked after the
			// one-second pause, so a lasting failure gives up after at most about 300 tries and
			// rethrows the latest exception.
			if (System.currentTimeMillis()-startTime > 5*60*1000) {
				throw lastException;
			}
		}
	 }
  }

  public InputStream get(InputStream data) throws Exception {
    return post(Get.class.getName(), data);
  }

  public InputStream search(InputStream data) throws Exception {
    return post(Search.class.getName(), data);
  }

  public InputStream standardize(InputStream data) throws Exception {
    return post(Standardize.class.getName(), data);
  }

  public void checkIn(InputStream data) throws Exception {
    InputStream response = post(CheckIn.class.getName(), data);

	// read the response to the end
	byte[] buffer = new byte[1024];
	while (-1 != response.read(buffer));
	response.close();
  }

  public InputStream update(InputStream data) throws Exception {
    return post(Update.class.getName(), data);
  }

  /**
   * Each call builds a new RipTide, posts to baseUrl plus the resource name and wraps the reply in
   * ErrorCheckInputStream with that faucet; test subclasses override it to avoid the network.
   */
  protected InputStream post(String resourceUrl, InputStream data) throws Exception {
    InputStream response = null;
    Faucet faucet = new RipTide();
    response = faucet.post(new URL(baseUrl+resourceUrl), data);
    response = new ErrorCheckInputStream(response, faucet);
    return response;
  }

  public void delete(InputStream data) throws Exception {
    InputStream response = post(Delete.class.getName(), data);
	// read the response to the end
	byte[] buffer = new byte[1024];
	while (-1 != response.read(buffer));
	response.close();
  }

  public String toString() {
    return baseUrl;
  }
}
