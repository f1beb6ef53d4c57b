package com.du.android.core.model;

import android.graphics.Color;

import com.du.android.core.R;

/**
 * One widget's settings. Theme 0 is dark, 1 is light; layout is the page chosen in the settings
 * pager (0 or 1).
 */
public class WidgetSettings {
    private int backgroundAlpha;
    private int layout;
    private int theme;
    private int primaryFontSize;
    private int secondaryFontSize;
    private boolean showDoneButton;
    private boolean showColors;
    private int nextDaysCount;
    private String taskListId;

    /**
     * The theme's base color (black for dark, white for light) with the given alpha.
     */
    public static int parseBgColorWithAlpha(int alpha, int theme) {
        return theme == 0 ? Color.argb(alpha, 0, 0, 0) : Color.argb(alpha, 255, 255, 255);
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public int getBgColor() {
        return parseBgColorWithAlpha(backgroundAlpha, theme);
    }

    public int getLayoutReference() {
        if (layout == 0) {
            return theme == 0 ? R.layout.widget_list_layout : R.layout.widget_list_layout_light;
        }
        return theme == 0 ? R.layout.widget_list_layout2 : R.layout.widget_list_layout2_light;
    }

    public int getTaskItemLayout() {
        return theme == 0 ? R.layout.widget_task_item : R.layout.widget_task_item_light;
    }

    public int getTheme() {
        return theme;
    }

    public int getPrimaryFontSize() {
        return primaryFontSize;
    }

    public int getSecondaryFontSize() {
        return secondaryFontSize;
    }

    public boolean isShowDoneButton() {
        return showDoneButton;
    }

    public boolean isShowColors() {
        return showColors;
    }

    public int getNextDaysCount() {
        return nextDaysCount;
    }

    public String getTaskListId() {
        return taskListId;
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public void setPrimaryFontSize(int primaryFontSize) {
        this.primaryFontSize = primaryFontSize;
    }

    public void setSecondaryFontSize(int secondaryFontSize) {
        this.secondaryFontSize = secondaryFontSize;
    }

    public void setShowDoneButton(boolean showDoneButton) {
        this.showDoneButton = showDoneButton;
    }

    public void setShowColors(boolean showColors) {
        this.showColors = showColors;
    }

    public void setNextDaysCount(int nextDaysCount) {
        this.nextDaysCount = nextDaysCount;
    }

    public void setTaskListId(String taskListId) {
        this.taskListId = taskListId;
    }
}
