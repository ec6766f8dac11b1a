/*
 * Stand-in for the outside library class com.milavel.cistern.ConnectionManager, written from its
 * callers: a small pool of JDBC connections opened through java.sql.DriverManager and handed out
 * as ConnectionDelegate wrappers; closing a wrapper returns its connection to the pool.
 */
package com.milavel.cistern;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionManager {

    private static ConnectionManager instance = null;

    /** Idle connections by url and user. */
    private final Map idle = new HashMap();
    /** Every driver connection this manager opened and has not closed. */
    private final List held = new ArrayList();
    private boolean pooling = true;

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public synchronized void setPoolingState(boolean pooling) {
        this.pooling = pooling;
    }

    /** Hands out an idle connection for url and user, or opens a new one. */
    public synchronized Connection getConnection(String url, String user, String password, String borrower)
            throws SQLException {
        String key = url + "\n" + user;
        List free = (List) idle.get(key);
        Connection connection = null;
        while (connection == null && free != null && !free.isEmpty()) {
            connection = (Connection) free.remove(free.size() - 1);
            if (connection.isClosed()) {
                held.remove(connection);
                connection = null;
            }
        }
        if (connection == null) {
            connection = DriverManager.getConnection(url, user, password);
            held.add(connection);
        }
        return wrap(connection, key);
    }

    private Connection wrap(final Connection connection, final String key) {
        final boolean[] closed = { false };
        return (Connection) Proxy.newProxyInstance(ConnectionDelegate.class.getClassLoader(),
                new Class[] { ConnectionDelegate.class }, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("getConnection")) {
                        return connection;
                    }
                    if (name.equals("isClosed")) {
                        return closed[0] || connection.isClosed();
                    }
                    if (name.equals("close")) {
                        if (!closed[0]) {
                            closed[0] = true;
                            giveBack(connection, key);
                        }
                        return null;
                    }
                    if (closed[0]) {
                        throw new SQLException("connection has been returned to the pool");
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private synchronized void giveBack(Connection connection, String key) throws SQLException {
        if (!held.contains(connection) || connection.isClosed()) {
            return;
        }
        if (!pooling) {
            held.remove(connection);
            connection.close();
            return;
        }
        if (!connection.getAutoCommit()) {
            connection.rollback();
            connection.setAutoCommit(true);
        }
        List free = (List) idle.get(key);
        if (free == null) {
            idle.put(key, free = new ArrayList());
        }
        free.add(connection);
    }

    /** Closes every connection this manager holds, idle or handed out. */
    public synchronized void emptyPools() {
        for (int i = 0; i < held.size(); i++) {
            try {
                ((Connection) held.get(i)).close();
            } catch (SQLException ignored) {
            }
        }
        held.clear();
        idle.clear();
    }

    public void close() {
        emptyPools();
    }
}
