/*
 * Stand-in for the outside library class com.milavel.tugboat.PreferenceClassLoader, written from
 * its callers: the class loader ResourceBundle.getBundle uses to find the properties.X settings
 * bundles, which here are found on the class path.
 */
package com.milavel.tugboat;

public class PreferenceClassLoader extends ClassLoader {

    public PreferenceClassLoader() {
        super(PreferenceClassLoader.class.getClassLoader());
    }
}
