package com.du.android.core.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Serves the rows of a widget's list.
 */
public class ListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TaskViewsFactory(getApplicationContext(), intent);
    }
}
