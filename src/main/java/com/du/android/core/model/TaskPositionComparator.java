/*
 * Orders tasks by ascending position. Ties put the more recently modified task first, then fall
 * back to case-insensitive text and then id; tasks equal by equals compare as 0.
 */
package com.du.android.core.model;

import com.google.common.base.Strings;
import com.google.common.primitives.Longs;

import java.util.Comparator;

public class TaskPositionComparator implements Comparator<Task> {
    @Override
    public int compare(final Task task1, final Task task2) {
        int result = 0;
        if (!task2.equals(task1)) {
            result = task1.getPosition() - task2.getPosition();
            if (result == 0) {
                // The arguments are swapped to get descending order: with equal positions, a task
                // with modifiedDate 200 sorts before one with 100.
                result = Longs.compare(task2.getModifiedDate(), task1.getModifiedDate());
                if (result == 0) {
                    result = Strings.nullToEmpty(task1.getText()).compareToIgnoreCase(Strings.nullToEmpty(task2.getText()));
                    if (result == 0) {
                        result = task1.getId().compareTo(task2.getId());
                    }
                }
            }
        }
        return result;
    }
}
