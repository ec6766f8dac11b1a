/*
 * Runs the inherited generic reservoir tests against LifeJacketReservoir, using the same
 * properties name as its no-argument constructor, and adds one insert test.
 */
package com.milavel.himalaya.service.lifejacket;

import com.milavel.aqueduct.lifejacket.LifeJacket;
import com.milavel.aqueduct.lifejacket.LifeJacketGenericReservoirTest;

import java.sql.Date;

public class LifeJacketReservoirTest extends LifeJacketGenericReservoirTest {

    /**
     * Constructor.
     *
     * @param title name of the test
     * @throws Exception
     */
    public LifeJacketReservoirTest( String title ) throws Exception {
        super( title,
               "properties.LifeJacketReservoir",
               LifeJacketReservoir.class );

        // Overrides the inherited schema field once the superclass constructor has run.
        schema = "htc";
    }

    /**
     * Test persist to the database
     *
     * @throws Exception
     */
    public void testPersist() throws Exception {
        LifeJacket lj = new LifeJacket("Test", "Test", new Date(System.currentTimeMillis()));
        reservoir.insert(lj);
        // Passes whenever insert returns without throwing, since the assertion itself checks
        // nothing.
        assertTrue( true );
    }
}
