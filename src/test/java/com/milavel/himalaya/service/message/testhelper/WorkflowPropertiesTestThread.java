/*
 * A Thread that builds one WorkflowProperties from a fixed id string when run. Any exception is
 * rethrown as a RuntimeException, which ends the thread.
 */
package com.milavel.himalaya.service.message.testhelper;

import com.milavel.himalaya.service.message.WorkflowProperties;

public class WorkflowPropertiesTestThread extends Thread
{
    public void run()
    {
        try
        {
            new WorkflowProperties("123456789126456789451234567894532");
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
