/*
 * Orders tasks by text, ignoring case and treating null as empty, and falls back to the id so that
 * distinct tasks never tie; tasks equal by equals compare as 0.
 */
package com.du.android.core.model;

import com.google.common.base.Strings;

import java.util.Comparator;

public class TaskAlphabeticComparator implements Comparator<Task> {
    /**
     * Compares Task text attributes, then ids
     */
    @Override
    public int compare(final Task task1, final Task task2) {
        int result = 0;
        if (!task2.equals(task1)) {
            result = Strings.nullToEmpty(task1.getText()).compareToIgnoreCase(Strings.nullToEmpty(task2.getText()));
            if (result == 0) {
                result = task1.getId().compareTo(task2.getId());
            }
        }
        return result;
    }
}
