/*
 * Serves the check-out operation. It casts the DEFAULT_SERVICE binding to EditDataService and
 * returns a ReflectingPump over the request, that service and the method name checkOut, so the
 * pump is the response. The getters return empty DTDs and a fixed description.
 */
package com.milavel.himalaya.service.servlet;

import com.milavel.aqueduct.Fountain;
import com.milavel.himalaya.service.ObjectBindery;
import com.milavel.himalaya.service.ReflectingPump;
import com.milavel.himalaya.service.interfaces.EditDataService;

import java.io.InputStream;

/**
 *
 * Implements CheckOut related himalaya service operations.
 *
 */
public class CheckOut extends Fountain
{
  /**
   * Pumps the incoming stream through the default service's checkOut operation.
   */
  public InputStream action (InputStream request)
  throws java.lang.Exception
  {
    EditDataService service = (EditDataService) ObjectBindery.lookup("DEFAULT_SERVICE");
    // The string checkOut keeps its exact case because it names the service method for the pump.
    ReflectingPump pump = new ReflectingPump( request, service, "checkOut" );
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
    return "Locks content for revision in the himalaya repository.";
  }
}
