// Stand-in for the Google Tasks API model TaskLists (one page of task lists); the code never names its type.
package com.google.b.b.a.a;

import java.util.List;

public class TaskLists {
    private final List<b> items;

    public TaskLists(List<b> items) {
        this.items = items;
    }

    /** The task lists. */
    public List<b> a() {
        return items;
    }
}
