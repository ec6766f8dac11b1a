package com.milavel.himalaya.service.servlet;

import com.milavel.aqueduct.Fountain;
import com.milavel.aqueduct.StreamHelper;
import com.milavel.himalaya.service.ObjectBindery;
import com.milavel.himalaya.service.interfaces.ExecuteService;
import com.milavel.himalaya.service.message.Message;
import com.milavel.himalaya.service.message.MessageXmlCodec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Receives a message and initiates the action(processing). This
 * is the core action for the Himalaya Service
 *
 */
public class Execute extends Fountain
{
  /**
   * Decodes the incoming message and hands it to the default service for execution.
   */
    public InputStream action (InputStream request)
    throws java.lang.Exception
    {

      // The whole request is read into one string and decoded before the service is looked up, so
      // undecodable input fails without touching the service.
      MessageXmlCodec codec = new MessageXmlCodec();
      String requestString = StreamHelper.toString( request );
      Message message = codec.decode(requestString);

      ExecuteService service = (ExecuteService) ObjectBindery.lookup("DEFAULT_SERVICE");
      service.execute( message );

      // Reports "received", not "success". It is returned once execute returns without throwing.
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
      return "Performs the inherent action of the himalaya service.";
    }
}
