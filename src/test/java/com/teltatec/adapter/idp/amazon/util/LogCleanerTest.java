/*
 * Checks that clean turns newline, carriage return, tab, ';' and '"' into '_', escapes '<', '>'
 * and '&', and passes null and "" through.
 */
package com.teltatec.adapter.idp.amazon.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LogCleanerTest {

    @Test
    void breaksLinesAndEscapesMarkup() {
        assertEquals("a_b_c_d_e_ &lt;script&gt;&amp;", LogCleaner.clean("a\nb\rc\td;e\" <script>&"));
        assertNull(LogCleaner.clean(null));
        assertEquals("", LogCleaner.clean(""));
    }
}
