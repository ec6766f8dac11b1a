/*
 * Stand-in for the outside test base class
 * com.milavel.aqueduct.lifejacket.LifeJacketGenericReservoirTest, written from its callers: builds
 * the reservoir class under test from a settings bundle name.
 */
package com.milavel.aqueduct.lifejacket;

import junit.framework.TestCase;

public abstract class LifeJacketGenericReservoirTest extends TestCase {

    protected String schema = null;
    protected LifeJacketOracleReservoir reservoir = null;
    private final String bundleName;
    private final Class reservoirClass;

    public LifeJacketGenericReservoirTest(String title, String bundleName, Class reservoirClass) {
        super(title);
        this.bundleName = bundleName;
        this.reservoirClass = reservoirClass;
    }

    protected void setUp() throws Exception {
        reservoir = (LifeJacketOracleReservoir) reservoirClass.getConstructor(String.class).newInstance(bundleName);
    }
}
