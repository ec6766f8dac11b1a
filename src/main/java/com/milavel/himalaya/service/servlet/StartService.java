package com.milavel.himalaya.service.servlet;

import com.milavel.himalaya.service.HimalayaService;
import com.milavel.himalaya.service.ObjectBindery;
import com.milavel.himalaya.service.message.MessageBroker;
import com.milavel.tugboat.Tugboat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Loaded on startup: creates the service class that properties.service names, binds it as
 * DEFAULT_SERVICE and starts its queue processing; stops it when the web app stops.
 */
public class StartService
extends HttpServlet
{
    private HimalayaService service = null;

    public void init() throws ServletException
    {
        try {
            String className = Tugboat.getBundle("properties.service").getString("service.class");
            // The named class needs a public no-argument constructor and must extend
            // HimalayaService, or init fails.
            service = (HimalayaService) Class.forName(className).getConstructor().newInstance();
            // The broker sets its hold timeout and releases held messages as it is created.
            MessageBroker.getInstance();
            // The service is bound before start, so it can be looked up as soon as it processes
            // messages.
            ObjectBindery.bind("DEFAULT_SERVICE", service);
            service.start();
        }
        catch (Exception e) {
            // The container then treats the servlet as not initialised.
            throw new ServletException(e);
        }
    }

    public void destroy()
    {
        // service stays null when init failed before creating it.
        if (service != null) {
            service.stop();
        }
    }
}
