/*
 * Stand-in for the outside library class com.milavel.aqueduct.lifejacket.LifeJacket, written
 * from its callers: a named piece of content saved with its date.
 */
package com.milavel.aqueduct.lifejacket;

import java.sql.Date;

public class LifeJacket {

    private final String name;
    private final String content;
    private final Date date;

    public LifeJacket(String name, String content, Date date) {
        this.name = name;
        this.content = content;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public Date getDate() {
        return date;
    }
}
