/*
 * Checks StringReplacer with overlapping keys and with a replacement that yields another key.
 */
package de.brilavex.cvstools.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StringReplacerIT {

    @Test public void
    aKeyIsReplacedBeforeItsPrefixAndReplacingRepeatsUntilNothingChanges() {
        Map<String, String> replacements = new HashMap<String, String>();
        replacements.put("a",  "x");
        replacements.put("ab", "y");
        replacements.put("B",  "a");
        // Here "ab" becomes y rather than xb, and B becomes a, then x on a further pass.
        assertEquals("y x x", new StringReplacer(replacements).replaceAll("ab a B"));
    }
}
