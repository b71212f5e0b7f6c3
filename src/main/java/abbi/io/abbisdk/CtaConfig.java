/*
 * Holds the settings of one call to action: a URL, a delay kept as a long, and primary and
 * secondary label strings. The fields are public and also reachable through plain getters and
 * setters, with no checks on any value.
 */
package abbi.io.abbisdk;

@SuppressWarnings({"unused", "WeakerAccess"})
public class CtaConfig {
    public String url;
    public long delayMillis;
    public String secondaryLabel;
    public String primaryLabel;

    public String getUrl() {
        return url;
    }

    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSecondaryLabel() {
        return secondaryLabel;
    }

    public void setSecondaryLabel(String secondaryLabel) {
        this.secondaryLabel = secondaryLabel;
    }

    public String getPrimaryLabel() {
        return primaryLabel;
    }

    public void setPrimaryLabel(String primaryLabel) {
        this.primaryLabel = primaryLabel;
    }

    public long getDelayMillis() {
        return delayMillis;
    }
}
