// Stand-in for the DashClock API's ExtensionData with the obfuscated chained setters the code calls.
package com.google.android.apps.dashclock.api;

import android.content.Intent;

public class ExtensionData {

    private boolean visible;
    private int icon;
    private String status;
    private String expandedTitle;
    private String expandedBody;
    private Intent clickIntent;

    /** Sets visibility. */
    public ExtensionData a(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** Sets the icon resource. */
    public ExtensionData a(int icon) {
        this.icon = icon;
        return this;
    }

    /** Sets the short status. */
    public ExtensionData a(String status) {
        this.status = status;
        return this;
    }

    /** Sets the expanded title. */
    public ExtensionData b(String expandedTitle) {
        this.expandedTitle = expandedTitle;
        return this;
    }

    /** Sets the expanded body. */
    public ExtensionData c(String expandedBody) {
        this.expandedBody = expandedBody;
        return this;
    }

    /** Sets the intent started when the user clicks the extension. */
    public ExtensionData a(Intent clickIntent) {
        this.clickIntent = clickIntent;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getIcon() {
        return icon;
    }

    public String getStatus() {
        return status;
    }

    public String getExpandedTitle() {
        return expandedTitle;
    }

    public String getExpandedBody() {
        return expandedBody;
    }

    public Intent getClickIntent() {
        return clickIntent;
    }
}
