/*
 * Builds a new case-insensitive map of "TRUE" to 1 and "FALSE" to 0 on each call, so "true"
 * matches too.
 */
package abbi.io.abbisdk;

import java.util.Map;
import java.util.TreeMap;

public class BooleanValueMap {
    public static Map<String, Integer> booleanValues() {
        final Map<String, Integer> staticValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        staticValues.put("TRUE", 1);
        staticValues.put("FALSE", 0);
        return staticValues;
    }
}
