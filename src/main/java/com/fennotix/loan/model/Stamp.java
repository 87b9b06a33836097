package com.fennotix.loan.model;

/**
 * A label with the time it was stamped, e.g. a product id and when it was registered.
 */
public class Stamp {
    private String label;
    private long timestamp;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
