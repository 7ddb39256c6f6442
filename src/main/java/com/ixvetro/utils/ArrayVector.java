package com.ixvetro.utils;

import java.util.Vector;

/**
 * A Vector whose elements can be copied into a typed array.
 */
public class ArrayVector extends Vector {

    /**
     * Copies the elements into the given array, which must be at least size() long.
     */
    public void getElements(Object[] array) {
        copyInto(array);
    }
}
