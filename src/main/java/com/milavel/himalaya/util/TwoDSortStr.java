package com.milavel.himalaya.util;

import java.util.Comparator;

/**
 * Orders rows of a two-dimensional String array by the text in one column.
 */
public class TwoDSortStr implements Comparator {

    private final int column;

    public TwoDSortStr(int column) {
        this.column = column;
    }

    public int compare(Object a, Object b) {
        // Both rows need the column, and a null cell throws. String.compareTo orders by UTF-16
        // code unit, so "B" sorts before "a".
        return ((String[]) a)[column].compareTo(((String[]) b)[column]);
    }
}
