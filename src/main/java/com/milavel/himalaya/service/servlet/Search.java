/*
 * Handles search requests. It casts the DEFAULT_SERVICE binding to SearchService and returns a
 * ReflectingPump over the request, that service and the method name search. The pump serves as the
 * response, and the getters give empty DTDs and a fixed description.
 */
package com.milavel.himalaya.service.servlet;

import com.milavel.aqueduct.Fountain;
import com.milavel.himalaya.service.ObjectBindery;
import com.milavel.himalaya.service.ReflectingPump;
import com.milavel.himalaya.service.interfaces.SearchService;

import java.io.InputStream;

/**
 * Implements Search related himalaya service operations.
 *
 */
public class Search extends Fountain
{
  /**
   * Pumps the incoming stream through the default service's search operation.
   */
    public InputStream action (InputStream request)
    throws java.lang.Exception
    {
      SearchService service = (SearchService) ObjectBindery.lookup( "DEFAULT_SERVICE" );
      // The method name is passed as a string, so renaming the service's search method requires
      // changing this literal too.
      ReflectingPump pump = new ReflectingPump( request, service, "search" );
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
      return "Performs a find against the himalaya repository.";
    }
}
