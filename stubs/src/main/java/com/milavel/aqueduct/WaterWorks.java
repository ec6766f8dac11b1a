/*
 * Stand-in for the outside library class com.milavel.aqueduct.WaterWorks, written from its
 * callers: a new object of the class that the properties.WaterWorks bundle names for a key.
 */
package com.milavel.aqueduct;

import com.milavel.exception.HotPotato;
import com.milavel.tugboat.Tugboat;

public class WaterWorks {

    public static Object lookup(String name) throws HotPotato {
        try {
            String className = Tugboat.getBundle("properties.WaterWorks").getString(name);
            return Class.forName(className).getConstructor().newInstance();
        } catch (Exception e) {
            throw new HotPotato(e);
        }
    }
}
