/*
 * Tells whether an ArrayList is null or has no elements.
 */
package com.dalteno.android.util;

import java.util.ArrayList;

public class CollectionUtil {

    public static <E> boolean isNullOrEmpty(final ArrayList<E> list) {
        return list == null || list.isEmpty();
    }
}
