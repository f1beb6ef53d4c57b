/*
 * Exercises the list widget end to end under Robolectric. The configure activity stores the
 * widget's settings, the provider renders RemoteViews that the manager shadow inflates, and the
 * list service's factory supplies rows that the test hosts in a plain adapter. The framework's
 * IAppWidgetService is replaced by a recording proxy, so the provider's calls to the system can be
 * checked. The second test sends intents through the list's pending-intent template to see which
 * screen each kind of item opens.
 */
package com.du.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.android.internal.appwidget.IAppWidgetService;
import com.du.android.core.model.BirthdayTask;
import com.du.android.core.model.CalendarTask;
import com.du.android.core.model.Contact;
import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.du.android.core.widget.DuListWidgetProvider;
import com.du.android.core.widget.ListWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    private static TextView text(View parent, int id) {
        return (TextView) parent.findViewById(id);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configuredWidgetListsTheChosenTasksAndMarksThemDone() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("birthday_reminder", false).commit();
        TaskStorage storage = StorageFactory.createStorage(app);
        TaskList work = TaskList.create("Work");
        storage.putTaskList(work);
        storage.putTaskList(TaskList.create("Zoo"));
        // Two dated Work tasks, one undated Work task and one dated task in the default list; the
        // multi-line text of the first task is shown as a row too.
        storage.putTasks(Arrays.asList(new Task("Call Bob\nabout the offer", new Date(), false, work),
                new Task("Pay rent", new Date(), false, work), new Task("Undated", null, false, work),
                new Task("Elsewhere", new Date(), false, new TaskList(TaskList.DEFAULT_LIST_ID))));
        // The system's side of AppWidgetManager: records the provider's calls.
        final List<String> calls = new ArrayList<>();
        // Swaps the manager's system service for a proxy that records each method name and returns
        // null from every call.
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAppWidgetService.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));

        // The launcher places the widget and opens its configure screen.
        int widgetId = shadowOf(manager).createWidget(DuListWidgetProvider.class, R.layout.widget_list_layout);
        ActivityController<WidgetSettingsActivity> controller = Robolectric.buildActivity(WidgetSettingsActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WidgetSettingsActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        Activity settings = controller.get();
        ((Switch) settings.findViewById(R.id.widget_setting_theme)).setChecked(true);
        ViewPager pager = (ViewPager) settings.findViewById(R.id.widget_layout_pager);
        // Page 1 is the layout whose preview list is read below.
        pager.setCurrentItem(1);
        idle();
        int[] seekBars = {R.id.bg_transparency_seekbar, R.id.font_size_seekbar, R.id.font_size_secondary_seekbar};
        int[] progress = {200, 10, 4};
        for (int i = 0; i < 3; i++) {
            SeekBar seekBar = (SeekBar) settings.findViewById(seekBars[i]);
            seekBar.setProgress(progress[i]);
            // setProgress does not call onStopTrackingTouch, so the test calls the listener
            // itself, where the screen takes up the value; the checks below expect 15 and 9 for
            // the main and secondary text sizes.
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        }
        settings.findViewById(R.id.widget_setting_show_colors).performClick();
        Spinner lists = (Spinner) settings.findViewById(R.id.widget_setting_tasklist);
        for (int i = 0; i < lists.getCount(); i++) {
            // Selects the Work list by equality with each spinner item.
            if (work.equals(lists.getItemAtPosition(i))) lists.setSelection(i);
        }
        ((Spinner) settings.findViewById(R.id.widget_setting_due_only)).setSelection(1);
        idle();
        ListView preview = (ListView) pager.getChildAt(1).findViewById(R.id.widgetListView);
        assertEquals(15f, text(preview.getChildAt(0), R.id.widged_task_text).getTextSize(), 0);
        controller.pause().resume(); // left briefly: the chosen list and days stay
        idle();

        // The framework's action-mode close button finishes the screen with RESULT_OK and the
        // widget id, which is the configure-activity contract.
        settings.findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android")).performClick();
        idle();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(widgetId, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // The widget as the launcher shows it: layout 2, light, 200 alpha.
        View widget = shadowOf(manager).getViewFor(widgetId);
        assertEquals(Color.argb(200, 255, 255, 255), ((ColorDrawable) widget.findViewById(R.id.widget_container).getBackground()).getColor());
        assertEquals(28f, text(widget, R.id.widget_today_date).getTextSize(), 0);
        // "dd" is the two-digit day of the month.
        assertEquals(new java.text.SimpleDateFormat("dd").format(new Date()), text(widget, R.id.widget_today_date).getText().toString());

        // The launcher binds the widget's list service and shows its rows in the widget's list.
        ListView list = (ListView) widget.findViewById(R.id.widgetListView);
        Intent serviceIntent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        // The service is built from the adapter's own intent and asked for its factory, and
        // onCreate runs as a launcher would run it before reading rows.
        final RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(ListWidgetService.class, serviceIntent)
                .create().get().onGetViewFactory(serviceIntent);
        rows.onCreate();
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return rows.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = rows.getViewAt(position);
                // Marks the row as a child of a collection, so its fill-in click intent is
                // combined with the list's template, as in a launcher.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(parent.getContext(), parent);
            }
        });
        // A fixed 480 by 800 size lets the ListView lay out and attach all rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        System.out.println("Widget rows: " + text(list.getChildAt(0), R.id.widged_task_text).getText() + " | "
                + text(row, R.id.widged_task_text).getText());
        assertEquals("Pay rent", text(row, R.id.widged_task_text).getText().toString());
        assertEquals(15f, text(row, R.id.widged_task_text).getTextSize(), 0);
        assertEquals(9f, text(row, R.id.widget_task_date_text).getTextSize(), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.widget_task_color).getVisibility());

        // Tapping a row opens the task.
        list.performItemClick(row, 1, rows.getItemId(1));
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Pay rent", ((Task) opened.getParcelableExtra("com.du.task.parcel")).getText());

        // The done button; the task change makes the provider notify the list, and the launcher reloads it.
        // Robolectric also hands the provider's explicit redirect back to the provider (its filter matches
        // the action), which repeats it, so tasks are run one at a time.
        calls.clear();
        row.findViewById(R.id.widget_task_btn_container).performClick();
        // Runs queued work one message at a time, capped at ten, and stops as soon as the provider
        // has asked for the list to reload.
        for (int i = 0; i < 10 && !calls.contains("notifyAppWidgetViewDataChanged"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(calls.contains("notifyAppWidgetViewDataChanged"));
        // Reloading as the launcher would leaves one row, since the done task drops out.
        rows.onDataSetChanged();
        assertEquals(1, rows.getCount());
        assertEquals("Pay rent", storage.getCompletedTasks().get(0).getText());
    }

    @Test
    public void tappedEventOpensTheCalendarAndBirthdayTheMainScreen() throws Exception {
        int widgetId = shadowOf(manager).createWidget(DuListWidgetProvider.class, R.layout.widget_list_layout);
        // The cast relies on the inflated list keeping the pending-intent template as its tag.
        PendingIntent template = (PendingIntent) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widgetListView).getTag();
        CalendarTask event = new CalendarTask();
        event.setId("42");
        event.setStartDate(new Date(1000));
        event.setEndDate(new Date(2000));
        BirthdayTask birthday = new BirthdayTask(new Contact("7", "lookup7", "Ann", new Date()));

        // An event with type 1 opens the calendar's view of the event at its start time, 1000 ms.
        template.send(app, 0, new Intent().putExtra("com.du.task.parcel", event).putExtra("type", 1));
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI + "/42", opened.getDataString());
        assertEquals(1000, opened.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        // A birthday with no type extra opens the main screen with the birthday passed along.
        template.send(app, 0, new Intent().putExtra("com.du.task.parcel", birthday));
        idle();
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getParcelableExtra("com.du.task.parcel") instanceof BirthdayTask);
    }
}
