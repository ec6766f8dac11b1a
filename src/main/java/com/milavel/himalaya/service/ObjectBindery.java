package com.milavel.himalaya.service;

import com.milavel.exception.HotPotato;

import java.util.HashMap;

/**
 * Holds the objects the web app shares by name, such as the service bound as DEFAULT_SERVICE.
 */
public class ObjectBindery {

    /**
     * This map is not synchronized itself. It is only read and written inside the synchronized
     * methods below.
     */
    private static final HashMap bindings = new HashMap();

    /**
     * Binds an object under a name, replacing what was bound there before.
     */
    public static synchronized void bind(String name, Object object) {
        bindings.put(name, object);
    }

    /**
     * Returns the object bound under the name.
     */
    public static synchronized Object lookup(String name) throws HotPotato {
        Object object = bindings.get(name);
        // Binding null under a name makes lookup throw, as if nothing were bound there.
        if (object == null) {
            throw new HotPotato("nothing is bound as " + name);
        }
        return object;
    }
}
