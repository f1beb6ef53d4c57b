package com.du.android.core.model;

/**
 * A device calendar, as listed for the user to choose from.
 */
public class Calendar {
    private String id;
    private String displayName;

    public Calendar(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
