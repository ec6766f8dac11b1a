/*
 * Handles delete requests. It hands the raw request stream to the DeleteService bound as
 * DEFAULT_SERVICE and answers with a fixed success element.
 */
package com.milavel.himalaya.service.servlet;

import com.milavel.aqueduct.Fountain;
import com.milavel.himalaya.service.ObjectBindery;
import com.milavel.himalaya.service.interfaces.DeleteService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Delete extends Fountain
{
  /**
   * Parses incoming stream for message to delete from the himalaya repository.
   */
    public InputStream action (InputStream request)
    throws java.lang.Exception
    {
      DeleteService service = (DeleteService) ObjectBindery.lookup("DEFAULT_SERVICE");
      String response=null;
      // Any exception from delete propagates out of action, so the success reply is built only
      // after delete returns normally.
      service.delete( request );
      response = "<service.response status=\"success\"/>";
      // getBytes uses the platform default charset; the reply is plain ASCII.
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
      return "Deletes data from a himalaya repository.";
    }
}
