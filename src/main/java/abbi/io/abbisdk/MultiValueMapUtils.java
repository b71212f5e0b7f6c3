/*
 * Returns the first value listed under a key, or null when the map or the list is null or the list
 * is empty.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

public class MultiValueMapUtils {
    public static String getFirstValue(Map<String, List<String>> map, String key) {
        if (map == null || map.get(key) == null || map.get(key).size() <= 0) {
            return null;
        }
        return map.get(key).get(0);
    }
}
