/*
 * Subclasses the Oracle reservoir only to pick its configuration: a fixed properties name by
 * default, or a name the caller supplies.
 */
package com.milavel.himalaya.service.lifejacket;

import com.milavel.aqueduct.lifejacket.LifeJacketOracleReservoir;
import com.milavel.exception.HotPotato;

/**
 *  A connection to a database.
 *
 */
public class LifeJacketReservoir extends LifeJacketOracleReservoir {

    public LifeJacketReservoir() throws HotPotato {
        super("properties.LifeJacketReservoir");
    }

    public LifeJacketReservoir( String configurationFile ) throws HotPotato {
        super( configurationFile );
    }

}
