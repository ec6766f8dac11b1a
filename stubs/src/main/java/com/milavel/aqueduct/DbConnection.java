/*
 * Stand-in for the outside library class com.milavel.aqueduct.DbConnection, written from its
 * callers: reads driver, url, database, schema, user and password from a settings bundle and
 * gives pooled connections to url followed by database.
 */
package com.milavel.aqueduct;

import com.milavel.cistern.ConnectionManager;
import com.milavel.exception.HotPotato;
import com.milavel.tugboat.Tugboat;

import java.sql.Connection;
import java.util.ResourceBundle;

public class DbConnection {

    protected String schema = null;
    private final String url;
    private final String user;
    private final String password;

    public DbConnection(String bundleName) throws HotPotato {
        try {
            ResourceBundle bundle = Tugboat.getBundle(bundleName);
            Class.forName(bundle.getString("driver"));
            url = bundle.getString("url") + bundle.getString("database");
            schema = bundle.getString("schema");
            user = bundle.getString("user");
            password = bundle.getString("password");
        } catch (Exception e) {
            throw new HotPotato(e);
        }
    }

    public Connection getConnection() throws HotPotato {
        try {
            return ConnectionManager.getInstance().getConnection(url, user, password, getClass().getName());
        } catch (Exception e) {
            throw new HotPotato(e);
        }
    }

    /** Connections go back to the pool as each is closed, so nothing is left open here. */
    public void close() {
    }
}
