package com.milavel.himalaya.service.servlet;

import com.milavel.aqueduct.Fountain;
import com.milavel.himalaya.service.ObjectBindery;
import com.milavel.himalaya.service.ReflectingPump;
import com.milavel.himalaya.service.interfaces.ExecuteService;

import java.io.InputStream;

/**
 * Receives messages and initiates the action(processing). This
 * is the core batch action for the Himalaya Service
 *
 */
public class ExecuteBatch extends Fountain
{
  /**
   * Pumps the incoming stream through the default service's execute operation.
   */
    public InputStream action (InputStream request)
    throws java.lang.Exception
    {
        // Unlike Execute, nothing is decoded here. The raw stream goes straight to the pump.
        ExecuteService service = (ExecuteService) ObjectBindery.lookup("DEFAULT_SERVICE");
        // The operation is named "execute" by string, so a rename of the service method surfaces
        // only at runtime.
        ReflectingPump pump = new ReflectingPump( request, service, "execute" );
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
