package com.milavel.himalaya.service.lifejacket;

import com.milavel.aqueduct.lifejacket.LifeJacket;
import com.milavel.aqueduct.lifejacket.LifeJacketGenericReservoirTest;

import java.sql.Date;

/**
 * Runs the generic reservoir tests against LifeJacketReservoir with its default properties.
 */
public class LifeJacketReservoirTest extends LifeJacketGenericReservoirTest {
    static Class reservoirClass;

    /**
     * Constructor.
     *
     * @param title name of the test
     * @throws Exception
     */
    public LifeJacketReservoirTest( String title ) throws Exception {
        // The class is looked up once and cached in a static field, so later test instances reuse
        // it.
        super( title,
               "properties.LifeJacketReservoir",
               (reservoirClass == null)
               ? reservoirClass = loadClass(
                       "com.milavel.himalaya.service.lifejacket.LifeJacketReservoir" )
               : reservoirClass );

        // Set after super so it overrides whatever schema the parent chose.
        schema = "htc";
    }

    /**
     * Test persist to the database
     *
     * @throws Exception
     */
    public void testPersist() throws Exception {
        // The test passes as long as insert throws no exception.
        LifeJacket lj = new LifeJacket("Test", "Test", new Date(System.currentTimeMillis()));
        reservoir.insert(lj);
        assertTrue( true );
    }

    /**
     * Returns the <code>Class</code> object associated with the class or
     * interface with the given string name.
     *
     * @param className Name of the class.
     * @return  The <code>Class</code> object for the class with the specified
     *          name.
     * @exception NoClassDefFoundError Thrown if the <code>Class</code> object
     *            cannot be located.
     */
    static Class loadClass( String className ) {
        // A checked ClassNotFoundException becomes NoClassDefFoundError, so it can be thrown from
        // a constructor argument.
        try {
            Class theClass = Class.forName( className );
            return theClass;
        }
        catch ( ClassNotFoundException e ){
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
