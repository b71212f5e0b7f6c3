/*
 * Carries one tracked value with its name, category and detail.
 */
package abbi.io.abbisdk;

public class TrackingInfo {
    public final String name;
    public String value;
    public int priority;
    public String detail;
    public String category;


    /**
     * Null arguments become "" for name, category and detail and "-1" for value; the setters do no
     * such replacement, so those fields can later hold null.
     */
    public TrackingInfo(String name, String value,String category,String detail) {
        this.name = name != null ? name : "";
        this.value = value != null ? value : "-1";
        this.category = category != null ? category : "";
        this.detail = detail != null ? detail : "";

    }

    public String getDetail() {
  return detail;
    }

    public void setDetail(String d) {

        detail = d;
    }

    public String getCategory() {
        return category;
    }
    public void setCategory(String c) {
        category = c;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
