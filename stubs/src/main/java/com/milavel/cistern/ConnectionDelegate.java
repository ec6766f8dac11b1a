/*
 * Stand-in for the outside library type com.milavel.cistern.ConnectionDelegate, written from its
 * callers: the java.sql.Connection that ConnectionManager hands out. Closing it returns the
 * connection to the manager; getConnection gives the driver's own connection.
 */
package com.milavel.cistern;

import java.sql.Connection;

public interface ConnectionDelegate extends Connection {

    Connection getConnection();
}
