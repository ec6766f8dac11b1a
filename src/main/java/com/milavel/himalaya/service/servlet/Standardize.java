/*
 * Handles standardize requests. It casts the DEFAULT_SERVICE binding to StandardizeDataService and
 * returns a ReflectingPump over the request, that service and the method name standardize. The
 * pump is the response stream, and the getters return empty DTDs and a fixed description.
 */
package com.milavel.himalaya.service.servlet;

import com.milavel.aqueduct.Fountain;
import com.milavel.himalaya.service.ObjectBindery;
import com.milavel.himalaya.service.ReflectingPump;
import com.milavel.himalaya.service.interfaces.StandardizeDataService;

import java.io.InputStream;

/**
 * Implements Standardize himalaya service operations.
 *
 */
public class Standardize extends Fountain
{
  /**
   * Pumps the incoming stream through the default service's standardize operation.
   */
    public InputStream action ( InputStream request )
    throws java.lang.Exception
    {
      StandardizeDataService service = (StandardizeDataService) ObjectBindery.lookup( "DEFAULT_SERVICE" );
      // The literal standardize must match the service method name exactly, including case.
      ReflectingPump pump = new ReflectingPump( request, service, "standardize" );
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
      return "Formats a field in a predefined way.";
    }
}
