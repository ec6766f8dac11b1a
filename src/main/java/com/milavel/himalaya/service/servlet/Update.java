package com.milavel.himalaya.service.servlet;

import com.milavel.aqueduct.Fountain;
import com.milavel.himalaya.service.ObjectBindery;
import com.milavel.himalaya.service.ReflectingPump;
import com.milavel.himalaya.service.interfaces.UpdateDataService;

import java.io.InputStream;

/**
 * Servlet that provides a point for making Update requests.
 */

public class Update extends Fountain {
    /**
     * Creates an Update servlet
     */
    public Update() {

    }

    /**
     * This method does nothing itself. All the real work is
     * handled by the <code>ReflectingPump</code>. The <code>
     * ReflectingPump</code> will return an input stream representation of
     * the service's update call
     * @param in the input stream to process
     * @return the transformed input stream
     */
    public InputStream action(InputStream in) throws Exception {
        // The service is looked up on every call. An object bound under "DEFAULT_SERVICE" that
        // does not implement UpdateDataService raises ClassCastException here.
        UpdateDataService updateService = (UpdateDataService)ObjectBindery.lookup("DEFAULT_SERVICE");
        return  new ReflectingPump(in, updateService, "update");
    }

    /**
     * Gets the input DTD for this service
     * @return the input DTD
     */
    protected String getInputDtd() {
        // Both DTD getters return empty strings.
        return "";
    }

    /**
     * Gets the output DTD for this service
     * @return the output DTD
     */
    protected String getOutputDtd() {
        return "";
    }

    /**
     * Gets the description for this service
     * @return the description
     */
    protected String getDescription() {
        return "Performs an update against the himalaya repository.";
    }
}
