/*
 * A Task that acts as a group header in sorted lists. It holds only a TaskGroup, reports it from
 * taskGroup and sorts ahead of the plain tasks in that group. It returns view type 1 so list code
 * can tell it from task rows.
 */
package com.du.android.core.model;

public class TaskSection extends Task implements Comparable<Task> {
    private TaskGroup group;

    public TaskSection(final TaskGroup group) {
        this.group = group;
    }

    @Override
    public int compareTo(final Task another) {
        // Groups compare by declaration order. Within one group, a header comes before any plain
        // task, and two headers compare as 0.
        int result = taskGroup().compareTo(another.taskGroup());
        if (result == 0 && !(another instanceof TaskSection)) {
            result = -1;
        }
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        // Two sections are equal when their groups match, whatever their ids.
        if (this == o) {
            result = true;
        } else if (!(o instanceof TaskSection)) {
            result = false;
        } else {
            final TaskSection section = (TaskSection) o;
            if (group != section.taskGroup()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (group == null ? 0 : group.hashCode());
    }

    @Override
    public TaskGroup taskGroup() {
        return group;
    }

    @Override
    public String toString() {
        return "Section " + group;
    }
}
