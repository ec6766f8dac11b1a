/*
 * Handles queue-control requests. The whole request is read into a string, decoded by
 * MessageXmlCodec into a Message, and passed to the QueueControlService bound as DEFAULT_SERVICE.
 * A fixed received element is returned once queueControl returns.
 */
package com.milavel.himalaya.service.servlet;

import com.milavel.aqueduct.Fountain;
import com.milavel.aqueduct.StreamHelper;
import com.milavel.himalaya.service.ObjectBindery;
import com.milavel.himalaya.service.interfaces.QueueControlService;
import com.milavel.himalaya.service.message.Message;
import com.milavel.himalaya.service.message.MessageXmlCodec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Suspends or resumes the service's queue processing.
 *
 */
public class QueueControl extends Fountain
{
  /**
   * Decodes the incoming message and hands it to the default service's queue control.
   */
    public InputStream action (InputStream request)
    throws java.lang.Exception
    {
      MessageXmlCodec codec = new MessageXmlCodec();
      // The stream is read fully before decoding, so the request must be complete XML that the
      // codec can parse as one document.
      String requestString = StreamHelper.toString( request );
      Message message = codec.decode(requestString);

      // Lookup happens only after decoding succeeds, so a malformed message fails before the
      // service is touched.
      QueueControlService service = (QueueControlService) ObjectBindery.lookup("DEFAULT_SERVICE");
      service.queueControl( message );

      String response = "<service.response status=\"received\"/>";
      return new ByteArrayInputStream( response.getBytes() );
     }

    protected String getInputDtd ()
    {
      return "";
    }

    protected String getOutputDtd ()
    {
      return "";
    }

    protected String getDescription ()
    {
      return "Suspends or Resumes a service's queue processing";
    }
}
