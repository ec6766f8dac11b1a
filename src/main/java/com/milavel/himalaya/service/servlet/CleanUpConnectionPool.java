/*
 * Closes the shared ConnectionManager when the servlet container takes this servlet out of
 * service. Each of the two log lines is stamped with the current time, formatted as month name,
 * day, year and time to the millisecond.
 */
package com.milavel.himalaya.service.servlet;

import com.milavel.cistern.ConnectionManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServlet;

/**
*
* CleanUpConnectionPool cleanly shuts down the ConnectionPool
* associated with the running service instance.
*
*/

public class CleanUpConnectionPool
extends HttpServlet
{
    public void destroy()
    {
        // Any Throwable from formatting, printing or closing the pool is swallowed, so the Done
        // line below is always attempted.
        try {
            Date currentDateTime = new Date(System.currentTimeMillis());
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss.SSS");
            StringBuffer dateTime = new StringBuffer(dateFormatter.format(currentDateTime));

            // This uses print with no newline, so the Done message below finishes the same console
            // line.
            System.out.print(new StringBuffer().append("[").append(dateTime.toString()).append("] Cleaning Up ConnectionPool ...").toString());
            ConnectionManager.getInstance().close();
        }
        catch(Throwable ignore) { }

        Date currentDateTime = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss.SSS");
        StringBuffer dateTime = new StringBuffer(dateFormatter.format(currentDateTime));

        System.out.println(new StringBuffer().append("[").append(dateTime).append("] Done").toString());
    }
}
