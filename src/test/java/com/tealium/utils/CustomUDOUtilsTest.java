/*
 * Checks that parseDynamicDataValue turns a request value into a list of strings: a single string
 * becomes one item, string arrays keep their order, non-string array members are dropped and other
 * types give an empty list.
 */
package com.tealium.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CustomUDOUtilsTest {

    @Test
    public void parseDynamicDataValueKeepsOnlyStrings() {
        assertEquals(Collections.singletonList("a"), CustomUDOUtils.parseDynamicDataValue("a"));
        assertEquals(Arrays.asList("a", "b"), CustomUDOUtils.parseDynamicDataValue(new String[] {"a", "b"}));
        assertEquals(Arrays.asList("a", "b"), CustomUDOUtils.parseDynamicDataValue(new Object[] {"a", 1, "b"}));
        assertEquals(Collections.emptyList(), CustomUDOUtils.parseDynamicDataValue(42));
    }
}
