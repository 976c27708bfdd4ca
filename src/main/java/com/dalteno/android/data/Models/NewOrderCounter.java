/*
 * Process-wide count of new orders kept in one static int: addOrderCount raises it by one,
 * getNewOrderCount reads it, and resetNewOrderCount sets it back to zero, so every caller in the
 * process shares the same number.
 */
package com.dalteno.android.data.Models;

public class NewOrderCounter {
    private static int newOrderCount = 0;

    public static void addOrderCount() {
        newOrderCount++;
    }

    public static int getNewOrderCount() {
        return newOrderCount;
    }

    public static void resetNewOrderCount() {
        newOrderCount = 0;
    }
}
