/*
 * Represents a named task list with a local id, an optional Google Tasks id, a color and a sort
 * ordering, plus fixed virtual lists for app views such as overview, calendars, completed and
 * birthdays. Equality and hashing use only the id. getComparator turns the ordering into one of
 * Task's shared comparators, and virtual lists always use the default order. Lists convert to and
 * from JSON and Google Tasks list objects.
 */
package com.du.android.core.model;

import com.du.android.core.DuApplication;
import com.du.android.core.R;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TaskList implements Serializable {

    /**
     * Once a list carries this id, setId throws, so the default list's id cannot be changed.
     */
    public static final String DEFAULT_LIST_ID = "@default";

    /**
     * Names come from string resources through the application context when the class loads, so
     * that context must be available first.
     */
    public static final TaskList OVERVIEW = new TaskList(DuApplication.getContext().getString(R.string.overview),
            "@overview");
    public static final TaskList CALENDARS = new TaskList(DuApplication.getContext().getString(R.string.calendars),
            "@calendars");
    public static final TaskList COMPLETED = new TaskList(DuApplication.getContext().getString(R.string.completed),
            "@completed");

    /**
     * Not entered in VIRTUAL_LISTS, so isVirtual is false for it and its ordering is not forced to
     * DEFAULT.
     */
    public static final TaskList CREATE_NEW = new TaskList(DuApplication.getContext().getString(R.string.add_task_list),
            "@create_new");

    public static final TaskList BIRTHDAYS = new TaskList("Birthdays", "@birthdays");

    /**
     * Static fields initialize in textual order, so this must stay below the list constants it
     * reads; placed above them, it would see them still null.
     */
    public static final Map<String, TaskList> VIRTUAL_LISTS = createVirtualLists();

    private String id;
    @AnnotationExclusionStrategy.Exclude
    private String name;
    @AnnotationExclusionStrategy.Exclude
    private long modifiedDate;
    @AnnotationExclusionStrategy.Exclude
    private String googleId;
    @AnnotationExclusionStrategy.Exclude
    private int color = 0;
    @AnnotationExclusionStrategy.Exclude
    private Ordering ordering = Ordering.DEFAULT;

    public enum Ordering {
        DEFAULT(), POSITION(), ALPHABETIC();

        private Ordering() {
        }

    }

    /**
     * Plain Gson without the exclusion strategy, so the Exclude annotations have no effect here
     * and toJson also writes name, color, ordering and the other fields. Task's serializer is the
     * one that applies the strategy.
     */
    private static final Gson serializer = new Gson();

    public TaskList() {
    }

    public TaskList(final String id) {
        this.id = id;
    }

    private TaskList(final String name, final String id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Gives the new list a random UUID as its local id. fromGoogleList builds on this and keeps
     * the Google id in a separate field.
     */
    public static TaskList create(final String name) {
        final TaskList taskList = new TaskList();
        taskList.setName(name);
        taskList.setId(UUID.randomUUID().toString());
        return taskList;
    }

    private static Map<String, TaskList> createVirtualLists() {
        final Map<String, TaskList> lists = new HashMap<String, TaskList>();
        lists.put(OVERVIEW.id, OVERVIEW);
        lists.put(CALENDARS.id, CALENDARS);
        lists.put(COMPLETED.id, COMPLETED);
        lists.put(BIRTHDAYS.id, BIRTHDAYS);
        return lists;
    }

    public static TaskList fromGoogleList(final com.google.api.services.tasks.model.TaskList gTaskList) {
        final TaskList taskList = TaskList.create(gTaskList.getTitle());
        taskList.setGoogleId(gTaskList.getId());
        return taskList;
    }

    public static TaskList fromJson(final String json) {
        return json == null ? null : serializer.fromJson(json, TaskList.class);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj != null && obj instanceof TaskList && Objects.equal(id, ((TaskList) obj).getId());
    }

    public int getColor() {
        return color;
    }

    public Comparator<Task> getComparator() {
        Comparator<Task> taskComparator = null;
        // Virtual lists always get DEFAULT_COMPARATOR, because getOrdering overrides their stored
        // ordering.
        switch (getOrdering()) {
        case DEFAULT:
            taskComparator = Task.DEFAULT_COMPARATOR;
            break;
        case POSITION:
            taskComparator = Task.POSITION_COMPARATOR;
            break;
        case ALPHABETIC:
            taskComparator = Task.ALPHABETIC_COMPARATOR;
            break;
        }
        return taskComparator;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getId() {
        return id;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public String getName() {
        return name;
    }

    public Ordering getOrdering() {
        return isVirtual() ? Ordering.DEFAULT : ordering;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    public boolean haveGoogleId() {
        return !Strings.isNullOrEmpty(googleId);
    }

    public boolean isDefault() {
        return Objects.equal(id, DEFAULT_LIST_ID);
    }

    public boolean isVirtual() {
        // Matches the id against the four entries in VIRTUAL_LISTS.
        return VIRTUAL_LISTS.containsKey(getId());
    }

    public void setColor(final int color) {
        this.color = color;
    }

    public void setGoogleId(final String googleId) {
        this.googleId = googleId;
    }

    public void setId(final String id) {
        // Checks the current id, so a list can be given DEFAULT_LIST_ID but can never be moved off
        // it afterwards.
        if (isDefault()) {
            throw new RuntimeException("Can't change Id of DEFAULT list!!");
        }
        this.id = id;
    }

    public void setModifiedDate(final long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setOrdering(final Ordering ordering) {
        this.ordering = ordering;
    }

    /**
     * Carries only the Google id and the name; color and ordering stay local.
     */
    public com.google.api.services.tasks.model.TaskList toGoogleList() {
        final com.google.api.services.tasks.model.TaskList gList = new com.google.api.services.tasks.model.TaskList();
        gList.setId(googleId);
        gList.setTitle(name);
        return gList;
    }

    public String toJson() {
        return serializer.toJson(this);
    }

    @Override
    public String toString() {
        return name;
    }

}
