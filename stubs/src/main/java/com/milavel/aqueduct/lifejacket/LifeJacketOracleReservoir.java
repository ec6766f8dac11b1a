/*
 * Stand-in for the outside library class
 * com.milavel.aqueduct.lifejacket.LifeJacketOracleReservoir, written from its callers: writes a
 * LifeJacket as a row of the life_jacket table in the bundle's schema.
 */
package com.milavel.aqueduct.lifejacket;

import com.milavel.aqueduct.DbConnection;
import com.milavel.exception.HotPotato;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class LifeJacketOracleReservoir extends DbConnection {

    public LifeJacketOracleReservoir(String bundleName) throws HotPotato {
        super(bundleName);
    }

    public void insert(LifeJacket lifeJacket) throws HotPotato {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                 "insert into " + schema + ".life_jacket (name, content, jacket_date) values(?,?,?)")) {
            statement.setString(1, lifeJacket.getName());
            statement.setString(2, lifeJacket.getContent());
            statement.setDate(3, lifeJacket.getDate());
            statement.executeUpdate();
        } catch (Exception e) {
            throw new HotPotato(e);
        }
    }
}
