package com.du.android.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.du.android.core.model.TaskList;

/**
 * Shows each task list's name and paints the colour view with the list's colour (0 = none).
 */
public class ListsAdapter extends ArrayAdapter<TaskList> {

    private int colorViewResourceId;

    /**
     * @param resource row layout.
     * @param textViewResourceId id of the list name's TextView in the row.
     * @param colorViewResourceId id of the view painted with the list's colour.
     */
    public ListsAdapter(Context context, int resource, int textViewResourceId, int colorViewResourceId) {
        super(context, resource, textViewResourceId);
        this.colorViewResourceId = colorViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return paintColor(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return paintColor(super.getDropDownView(position, convertView, parent), position);
    }

    private View paintColor(View view, int position) {
        view.findViewById(colorViewResourceId).setBackgroundColor(getItem(position).getColor());
        return view;
    }
}
