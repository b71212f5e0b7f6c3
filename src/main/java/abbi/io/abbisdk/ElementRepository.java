/*
 * Storage contract for ElementRecord objects, found by id within a key and listed per key.
 */
package abbi.io.abbisdk;

import java.util.List;

public interface ElementRepository {
    ElementRecord findElement(String id, String key);
    void addElement(ElementRecord element);
    void updateElement(ElementRecord element);
    void removeElement(ElementRecord element);
    List<ElementRecord> listElements(String key);
}
