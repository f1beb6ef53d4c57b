/*
 * Default display order for tasks: group first, then due date, reminder, case-insensitive text and
 * id. TaskSection headers are placed ahead of the plain tasks in their group.
 */
package com.du.android.core.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.util.Comparator;
import java.util.Date;

public class TaskDefaultComparator implements Comparator<Task> {
    /**
     * Used in place of a null due date or reminder, so undated tasks sort after dated ones in the
     * same group.
     */
    private static final Date maxDate = new Date(Long.MAX_VALUE);

    @Override
    public int compare(final Task task1, final Task task2) {
        int result = 0;
        if (!task2.equals(task1)) {
            if (task1 instanceof TaskSection) {
                // A header on the left delegates to TaskSection.compareTo, which places it before
                // the plain tasks of its group.
                result = ((TaskSection) task1).compareTo(task2);
            } else {
                // Order by task group, then due, then reminder, then text, then id
                result = task1.taskGroup().compareTo(task2.taskGroup());
                if (result == 0) {
                    if (task2 instanceof TaskSection) {
                        // A header on the right of a plain task in the same group sorts first.
                        // This mirrors the -1 that TaskSection.compareTo returns.
                        result = 1;
                    } else {
                        result = MoreObjects.firstNonNull(task1.getDue(), maxDate).compareTo(MoreObjects.firstNonNull(task2.getDue(), maxDate));
                        if (result == 0) {
                            // Now also compare reminder
                            result = MoreObjects.firstNonNull(task1.getReminder(), maxDate).compareTo(MoreObjects.firstNonNull(task2.getReminder(), maxDate));
                            if (result == 0) {
                                result = Strings.nullToEmpty(task1.getText()).compareToIgnoreCase(Strings.nullToEmpty(task2.getText()));
                                if (result == 0) {
                                    result = task1.getId().compareTo(task2.getId());
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
