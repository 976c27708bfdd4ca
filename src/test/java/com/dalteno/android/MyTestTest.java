/*
 * Captures what MyTest.main writes to standard out and checks it is the number masked except for
 * its last three digits.
 */
package com.dalteno.android;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MyTestTest {
    @Test
    public void mainPrintsTheNumberMaskedButItsLastThreeDigits() {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            MyTest.main(new String[0]);
        } finally {
            // Restored in finally so a throwing main never leaves System.out redirected.
            System.setOut(out);
        }
        // trim drops any trailing line break.
        assertEquals("******789", bytes.toString().trim());
    }
}
