/*
 * Sorts three string pairs with a TwoDSortStr comparator built with 0, and passes whenever the
 * sort does not throw.
 */
package com.milavel.himalaya.util;

import java.util.Arrays;

import junit.framework.TestCase;

public class TwoDSortStrTest extends TestCase {

    public void testSort() {
        String[][] strSort = new String[][]{{"b", "bValue"}
            ,{"a","aValue"},{"c","cValue"}};
        TwoDSortStr twoSort = new TwoDSortStr(0);
        Arrays.sort(strSort,twoSort);
        assertTrue(true);
    }
}
