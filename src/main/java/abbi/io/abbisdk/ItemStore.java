/*
 * Contract for a store of StoreItem entries, searchable by promotion id.
 */
package abbi.io.abbisdk;

import java.util.List;

public interface ItemStore {
    void add(StoreItem item);
    void clear();
    List<StoreItem> findItems(String promotionId);
}
