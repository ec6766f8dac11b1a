/*
 * Stand-in for the outside library class com.milavel.tugboat.Tugboat, written from its callers:
 * loads a settings bundle through PreferenceClassLoader.
 */
package com.milavel.tugboat;

import java.util.Locale;
import java.util.ResourceBundle;

public class Tugboat {

    public static ResourceBundle getBundle(String name) {
        return ResourceBundle.getBundle(name, Locale.getDefault(), new PreferenceClassLoader());
    }
}
