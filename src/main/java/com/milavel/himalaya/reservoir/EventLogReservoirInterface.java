/*
 * Declares the event log storage operations that EventLogReservoir implements: single and list
 * inserts, each with or without an explicit table space id, plus close.
 */
package com.milavel.himalaya.reservoir;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.util.List;

public interface EventLogReservoirInterface {

	public void insert( EventLog eventLog ) throws IOException;
	public void insert( EventLog eventLog, String tableSpaceId ) throws IOException;
	public void insert( List eventLogList ) throws HotPotato;
	public void insert( List eventLogList, String tableSpaceId ) throws HotPotato;

	public void close();

	/**
	 * The name the client looks this reservoir up by in WaterWorks.
	 */
	public static final String NEIGHBORHOOD_HISTORY_RESERVOIR = "NEIGHBORHOOD_HISTORY_RESERVOIR";
}
