package com.milavel.himalaya.service.servlet;

import com.milavel.aqueduct.Fountain;
import com.milavel.himalaya.service.ObjectBindery;
import com.milavel.himalaya.service.interfaces.AddService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Implements Add related himalaya service operations.
 *
 */
public class Add extends Fountain
{
  /**
   * Passes the incoming stream to the default service to add its data to the himalaya repository.
   */
  public InputStream action (InputStream request) throws java.lang.Exception {
    // The service is looked up on every request. The object bound to DEFAULT_SERVICE must
    // implement AddService or this cast throws.
    AddService service = (AddService) ObjectBindery.lookup("DEFAULT_SERVICE");
    String response = null;
    service.add(request);
    // Success is reported only after add returns. Any exception from the service propagates
    // instead of producing a status.
    response = "<service.response status=\"success\"/>";
    return new ByteArrayInputStream(response.getBytes());
  }

  protected String getInputDtd () {
    return "";
  }

  protected String getOutputDtd () {
    return "";
  }

  protected String getDescription () {
    return "Adds data into a himalaya repository.";
  }
}
