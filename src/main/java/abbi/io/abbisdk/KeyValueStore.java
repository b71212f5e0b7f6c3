/*
 * Contract for a store that adds, fetches up to a string limit, and removes TrackingInfo items,
 * and looks up values by key.
 */
package abbi.io.abbisdk;

import java.util.List;

public interface KeyValueStore {
    public void setKeys(List<String> keys);

    public void addItem(TrackingInfo trackingInfo);

    public List<TrackingInfo> getItems(String limit);

    public void removeItem(TrackingInfo trackingInfo);

    public String getValue(String key);
}
