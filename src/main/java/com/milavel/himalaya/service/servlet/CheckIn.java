package com.milavel.himalaya.service.servlet;

import com.milavel.aqueduct.Fountain;
import com.milavel.himalaya.service.ObjectBindery;
import com.milavel.himalaya.service.interfaces.EditDataService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 *
 * Implements CheckIn related himalaya service operations.
 *
 */
public class CheckIn extends Fountain
{
  /**
   * Passes the incoming stream to the default service to check data in to the himalaya repository.
   */
    public InputStream action (InputStream request)
    throws java.lang.Exception
    {
      // The object bound to DEFAULT_SERVICE must implement EditDataService or this cast throws
      // ClassCastException.
      EditDataService service = (EditDataService) ObjectBindery.lookup("DEFAULT_SERVICE");
      String response=null;
      service.checkIn( request );
      // This is reached only if checkIn returns normally. A failure propagates as an exception,
      // never as a non-success status.
      response = "<service.response status=\"success\"/>";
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
      return "Stores a revision to the himalaya repository.";
    }
}
