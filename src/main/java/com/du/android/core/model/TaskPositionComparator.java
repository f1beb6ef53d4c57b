package com.du.android.core.model;

import com.google.c.a.r;
import com.google.c.c.c;

import java.util.Comparator;

public class TaskPositionComparator implements Comparator<Task> {
    @Override
    public int compare(final Task task1, final Task task2) {
        int result = 0;
        if (!task2.equals(task1)) {
            // Subtraction overflows for positions 2^31 or more apart; positions must stay in a
            // narrow range.
            result = task1.getPosition() - task2.getPosition();
            if (result == 0) {
                // task2 is passed first here, the reverse of the other steps.
                result = c.a(task2.getModifiedDate(), task1.getModifiedDate());
                if (result == 0) {
                    result = r.a(task1.getText()).compareToIgnoreCase(r.a(task2.getText()));
                    if (result == 0) {
                        result = task1.getId().compareTo(task2.getId());
                    }
                }
            }
        }
        return result;
    }
}
