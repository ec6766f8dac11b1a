/*
 * Closes the shared ConnectionManager instance so that pooled connections are released, and fails
 * if closing throws anything, including errors.
 */
package com.milavel.himalaya.service.testhelper;

import com.milavel.cistern.ConnectionManager;

import junit.framework.TestCase;

public class CleanupConnectionPoolTest extends TestCase {
    
    public CleanupConnectionPoolTest(String name) {
        super(name);
    }
    
    public void testCleanUpConnectionPool() throws Exception {
        try{
            ConnectionManager.getInstance().close();
            assertTrue(true);
        } catch (Throwable t) {
            fail();
        }
    }
}
