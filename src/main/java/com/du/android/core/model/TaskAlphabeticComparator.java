package com.du.android.core.model;

import com.google.c.a.r;

import java.util.Comparator;

public class TaskAlphabeticComparator implements Comparator<Task> {
    /**
     * Compares Task text attributes, then ids
     */
    @Override
    public int compare(final Task task1, final Task task2) {
        int result = 0;
        if (!task2.equals(task1)) {
            // Ties fall back to the id so distinct tasks with equal text never compare as 0, which
            // sorted collections would treat as duplicates.
            result = r.a(task1.getText()).compareToIgnoreCase(r.a(task2.getText()));
            if (result == 0) {
                result = task1.getId().compareTo(task2.getId());
            }
        }
        return result;
    }
}
