/*
 * Serves the cancel operation. It looks up the object bound as DEFAULT_SERVICE, casts it to
 * GetDataService, and returns a ReflectingPump built from the request, that service and the method
 * name cancel. The getters supply empty DTDs and a fixed description.
 */
package com.milavel.himalaya.service.servlet;

import com.milavel.aqueduct.Fountain;
import com.milavel.himalaya.service.ObjectBindery;
import com.milavel.himalaya.service.ReflectingPump;
import com.milavel.himalaya.service.interfaces.GetDataService;

import java.io.InputStream;

/**
 * Implements Cancel related himalaya service operations.
 *
 */
public class Cancel extends Fountain
{
  /**
   * Pumps the incoming stream through the default service's cancel operation.
   */
  public InputStream action (InputStream request) throws java.lang.Exception {
    GetDataService service = (GetDataService) ObjectBindery.lookup("DEFAULT_SERVICE");
    // The pump is returned as the response stream itself, so the request is not read here; the
    // method name must match a method the pump can find on the service.
    ReflectingPump pump = new ReflectingPump(request, service, "cancel");
    return pump;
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
