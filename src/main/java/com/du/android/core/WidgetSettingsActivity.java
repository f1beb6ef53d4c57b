/*
 * Configures one home-screen list widget and previews it live, storing every choice in the app's
 * default shared preferences under a key prefix followed by the widget id. onCreate reads the
 * widget id, clears that widget's stored values and opens a contextual action bar whose close
 * button saves and finishes. onResume builds the controls and a two-page pager of sample task
 * lists, one page per layout. Each control restyles the visible preview page and writes its
 * preference. The static getWidgetSettings reads those keys back, with defaults, into a
 * WidgetSettings object; saveAndFinish asks the widget provider to redraw from them.
 */
package com.du.android.core;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.du.android.core.model.CalendarTask;
import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.model.WidgetSettings;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.du.android.core.util.Util;
import com.du.android.core.widget.DuListWidgetProvider;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.List;

public class WidgetSettingsActivity extends Activity {

    protected static final String LOG_TAG = "WidgetSettingsActivity";

    /**
     * Added to the font seekbars' progress, so progress 0 maps to size 5 and progress 13 maps to
     * the default primary size of 18.
     */
    private static final int MIN_FONT_SIZE = 5;

    /**
     * Key prefixes: the widget id is appended with no separator, so widget 7's theme is stored
     * under this prefix followed by "7".
     */
    private static final String WIDGET_THEME_PREF = "com.du.widget.theme";

    private static final String WIDGET_ALPHA_PREF = "com.du.widget.alpha";
    private static final String WIDGET_DONE_BUTTON = "com.du.widget.done_btn";

    private static final String WIDGET_FONTSIZE = "com.du.widget.fontsize";
    private static final String WIDGET_FONTSIZE2 = "com.du.widget.fontsize2";
    private static final String WIDGET_LAYOUT = "com.du.widget.layout";
    private static final String WIDGET_NEXT_DAYS_COUNT = "com.du.widget.next_days.count";
    private static final String WIDGET_SHOW_COLORS = "com.du.widget.show_colors";
    private static final String WIDGET_TASKLIST_ID = "com.du.widget.tasklist";

    /**
     * Static so that getWidgetSettings can read the same preferences without an activity instance.
     */
    private static SharedPreferences prefs = DuApplication.getContext().defaultSharedPreferences;

    /**
     * The list inside the preview page the pager currently shows; the show/hide and font-size
     * helpers change only this list's child rows.
     */
    private ListView currentListView;
    /**
     * The preview page the pager last made primary; setPrimaryItem compares it with widgetViews to
     * detect a page change.
     */
    private View currentWidgetView;

    /**
     * Dark and light variants of the calendar and task icons, rebuilt in each onResume and chosen
     * per row by selectIconBasedOnTheme.
     */
    private Bitmap iconCal;
    private Bitmap iconCalLight;
    private Bitmap iconTask;
    private Bitmap iconTaskLight;

    private TaskStorage storage;
    /**
     * One adapter backs the lists on both pager pages, so rebuilding it is enough to restyle both.
     */
    private ArrayAdapter<String> listAdapter;

    private ViewPager pager;
    /**
     * Page views indexed by pager position; the length of 2 matches the pager's getCount.
     */
    private View[] widgetViews = new View[2];
    private int appWidgetId;

    /**
     * toString returns only the label, so an ArrayAdapter showing these pairs displays the text
     * and not the pair's default string.
     */
    private static class MyPair extends Pair<Integer, String> {
        public MyPair(Integer key, String s) {
            super(key, s);
        }

        public static MyPair create(Integer key, String s) {
            return new MyPair(key, s);
        }

        @Override
        public String toString() {
            return second;
        }
    }

    /**
     * Drops this widget's stored values so getWidgetSettings falls back to its defaults; the
     * show-colors key is not among those removed.
     */
    private void clearSettings() {
        prefs.edit().remove(WIDGET_ALPHA_PREF + appWidgetId).apply();
        prefs.edit().remove(WIDGET_FONTSIZE + appWidgetId).apply();
        prefs.edit().remove(WIDGET_FONTSIZE2 + appWidgetId).apply();
        prefs.edit().remove(WIDGET_LAYOUT + appWidgetId).apply();
        prefs.edit().remove(WIDGET_DONE_BUTTON + appWidgetId).apply();
        prefs.edit().remove(WIDGET_NEXT_DAYS_COUNT + appWidgetId).apply();
        prefs.edit().remove(WIDGET_TASKLIST_ID + appWidgetId).apply();
        prefs.edit().remove(WIDGET_THEME_PREF + appWidgetId).apply();
    }

    /**
     * Builds three preview rows with a calendar event in the middle, so the preview shows both the
     * task icon and the calendar icon.
     */
    private List<Task> createDummyTasks() {
        List<Task> tasks = Lists.newArrayList();

        TaskList tasklist = new TaskList(TaskList.DEFAULT_LIST_ID);
        Task t1 = new Task("Just an example task", null, false, tasklist);
        tasks.add(t1);
        Task t2 = new CalendarTask();
        t2.setText("Calendar event");
        tasks.add(t2);
        Task t3 = new Task("Just another example task", null, false, tasklist);
        tasks.add(t3);

        return tasks;
    }

    /**
     * Key 0 stands for "all"; each other key is both the plural quantity and the format argument,
     * e.g. 3 gives the "next 3 days" wording.
     */
    private List<Pair<Integer, String>> getNextDaysOptions() {
        List<Pair<Integer, String>> list = Lists.newArrayList();
        list.add(MyPair.create(0, getString(R.string.all)));
        Resources res = getResources();
        list.add(MyPair.create(1, res.getQuantityString(R.plurals.next_x_days, 1, 1)));
        list.add(MyPair.create(2, res.getQuantityString(R.plurals.next_x_days, 2, 2)));
        list.add(MyPair.create(3, res.getQuantityString(R.plurals.next_x_days, 3, 3)));
        list.add(MyPair.create(5, res.getQuantityString(R.plurals.next_x_days, 5, 5)));
        list.add(MyPair.create(7, res.getQuantityString(R.plurals.next_x_days, 7, 7)));
        list.add(MyPair.create(14, res.getQuantityString(R.plurals.next_x_days, 14, 14)));
        return list;
    }

    /**
     * Reads each value from its prefix plus widgetId. Unset keys fall back to: theme 0, primary
     * font 18, secondary 12, layout 0, done button shown, colors hidden, next-days 0 and the
     * overview list's id.
     */
    public static WidgetSettings getWidgetSettings(int widgetId) {
        int theme = prefs.getInt(WIDGET_THEME_PREF + widgetId, 0);
        int fontSize = prefs.getInt(WIDGET_FONTSIZE + widgetId, 18);
        int secondaryFontSize = prefs.getInt(WIDGET_FONTSIZE2 + widgetId, 12);
        // The alpha default depends on the theme read just above: theme 0 gives 112, any other
        // theme gives 254.
        int alpha = prefs.getInt(WIDGET_ALPHA_PREF + widgetId, theme == 0 ? 112 : 254);
        int layout = prefs.getInt(WIDGET_LAYOUT + widgetId, 0);
        boolean showDone = prefs.getBoolean(WIDGET_DONE_BUTTON + widgetId, true);
        boolean showColors = prefs.getBoolean(WIDGET_SHOW_COLORS + widgetId, false);
        int nextDays = prefs.getInt(WIDGET_NEXT_DAYS_COUNT + widgetId, 0);
        String taskListId = prefs.getString(WIDGET_TASKLIST_ID + widgetId, TaskList.OVERVIEW.getId());

        WidgetSettings settings = new WidgetSettings();
        settings.setBackgroundAlpha(alpha);
        settings.setLayout(layout);
        settings.setPrimaryFontSize(fontSize);
        settings.setSecondaryFontSize(secondaryFontSize);
        settings.setShowDoneButton(showDone);
        settings.setShowColors(showColors);
        settings.setNextDaysCount(nextDays);
        settings.setTaskListId(taskListId);
        settings.setTheme(theme);
        return settings;
    }

    /**
     * Loads settings from shared prefs and applies them
     */
    private void loadWidgetSettings() {
        Log.d(LOG_TAG, "loadWidgetSetting()");
        // Reads the values back from preferences instead of taking them from the controls, so a
        // page shown for the first time picks up whatever was saved last.
        final WidgetSettings ws = getWidgetSettings(appWidgetId);

        setBgAlpha(ws.getBackgroundAlpha());
        showHideDoneButton(ws.isShowDoneButton());
        showHideColors(ws.isShowColors());

        // The font changes are posted to the list view so they run in a later turn of the UI
        // thread, once the list has had a chance to lay out its rows; with no child rows yet, the
        // loops in updateFontSizeForView change nothing.
        currentListView.post(new Runnable() {
            @Override
            public void run() {
                updatePrimaryText(ws.getPrimaryFontSize());
                updateSecondaryText(ws.getSecondaryFontSize());
            }
        });


    }

    /**
     * Without a valid id nothing is broadcast and the result stays RESULT_CANCELED from onCreate.
     */
    private void saveAndFinish() {
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Intent i = new Intent(this, DuListWidgetProvider.class);
            int[] ids = {appWidgetId};
            // An ACTION_APPWIDGET_UPDATE broadcast addressed to DuListWidgetProvider, carrying
            // only this id, makes that provider redraw this one widget from the saved preferences.
            i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(i);

            // RESULT_OK with the widget id in the extras tells the widget host that configuration
            // succeeded.
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        }
        finish();
    }

    private void saveDoneButtonSetting(boolean checked) {
        prefs.edit().putBoolean(WIDGET_DONE_BUTTON + appWidgetId, checked).apply();
    }

    private void saveNextDaysCountSetting(int nextDays) {
        prefs.edit().putInt(WIDGET_NEXT_DAYS_COUNT + appWidgetId, nextDays).apply();
    }

    private void saveShowColorsSetting(boolean checked) {
        prefs.edit().putBoolean(WIDGET_SHOW_COLORS + appWidgetId, checked).apply();
    }

    private void saveTaskListId(TaskList tasklist) {
        prefs.edit().putString(WIDGET_TASKLIST_ID + appWidgetId, tasklist.getId()).apply();
    }

    private void saveWidgetAlpha(int alpha) {
        prefs.edit().putInt(WIDGET_ALPHA_PREF + appWidgetId, alpha).apply();
    }

    private void saveWidgetFontSize(int fontSize) {
        prefs.edit().putInt(WIDGET_FONTSIZE + appWidgetId, fontSize).apply();
    }

    private void saveWidgetLayout(int position) {
        prefs.edit().putInt(WIDGET_LAYOUT + appWidgetId, position).apply();
    }

    private void saveWidgetSecondaryFontSize(int fontSize) {
        prefs.edit().putInt(WIDGET_FONTSIZE2 + appWidgetId, fontSize).apply();
    }

    private void saveWidgetTheme(int theme) {
        prefs.edit().putInt(WIDGET_THEME_PREF + appWidgetId, theme).apply();
    }


    /**
     * Theme 0 picks the regular icons; any other theme value picks the light ones.
     */
    private Bitmap selectIconBasedOnTheme(Task task, int theme) {
        if (task instanceof CalendarTask) {
            return theme == 0 ? iconCal : iconCalLight;
        } else {
            return theme == 0 ? iconTask : iconTaskLight;
        }
    }


    private void setBgAlpha(int progress) {
        // The theme is read from preferences, so the switch listener must save a new theme before
        // the preview uses it.
        WidgetSettings ws = getWidgetSettings(appWidgetId);
        View containerLayout = currentWidgetView.findViewById(R.id.widget_container);
        int bgColorWithAlpha = WidgetSettings.parseBgColorWithAlpha(progress, ws.getTheme());
        ((ColorDrawable) containerLayout.getBackground()).setColor(bgColorWithAlpha);
    }

    /**
     * Inflates the shared settings frame, then adds the theme's list layout for page pos (0 is
     * layout 1, anything else layout 2). It records the page in widgetViews and binds the shared
     * adapter to its list.
     */
    private View setUpList(ViewGroup parent, int pos) {
        Log.d(LOG_TAG, "setUpList for pager, pos: " + pos);
        WidgetSettings ws = getWidgetSettings(appWidgetId);
        int layoutRes1 = ws.getTheme() == 0 ? R.layout.widget_list_layout : R.layout.widget_list_layout_light;
        int layoutRes2 = ws.getTheme() == 0 ? R.layout.widget_list_layout2 : R.layout.widget_list_layout2_light;

        ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.widget_layout_setting, parent, false);

        if (pos == 0) {
            getLayoutInflater().inflate(layoutRes1, v, true);
        } else {
            // The two-argument inflate also attaches to v because a root is given, so both
            // branches add the list layout to v.
            getLayoutInflater().inflate(layoutRes2, v);
        }

        // Points currentListView at the page built last, which may not be the page on screen;
        // setPrimaryItem sets it back to the page that is shown.
        currentListView = (ListView) v.findViewById(R.id.widgetListView);
        currentListView.setAdapter(listAdapter);

        widgetViews[pos] = v;
        return v;
    }

    /**
     * The theme argument is not read here: setupListAdapter and setUpList take the theme from
     * preferences, so saveWidgetTheme must run first.
     */
    private void setWidgetTheme(int theme) {
        // just recreate the list items and notify pagerAdapter about changes in view
        setupListAdapter();
        // Because getItemPosition returns POSITION_NONE, this makes the pager destroy and
        // re-create both pages with the new theme's layouts.
        pager.getAdapter().notifyDataSetChanged();
    }

    private void setupCheckBox() {
        ((CheckBox) findViewById(R.id.widget_setting_show_done)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preview is updated first, then the value is stored, which mirrors how the
                // other controls work.
                showHideDoneButton(isChecked);
                saveDoneButtonSetting(isChecked);
            }
        });

        ((CheckBox) findViewById(R.id.widget_setting_show_colors)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showHideColors(isChecked);
                saveShowColorsSetting(isChecked);
            }
        });
    }

    /**
     * Turns the sample tasks into their text strings for the adapter and keeps the task list
     * itself so getView can look up each row's task type by position.
     */
    private void setupListAdapter() {
        final List<Task> initTasks = createDummyTasks();
        List<String> tasks = FluentIterable.from(initTasks).transform(new Function<Task, String>() {
            @Override
            public String apply(Task input) {
                return input.getText();
            }
        }).toList();

        WidgetSettings ws = getWidgetSettings(appWidgetId);
        // The row layout comes from the saved settings, so a rebuild after a theme or layout
        // change can pick a different item layout.
        int itemLayout = ws.getTaskItemLayout();

        listAdapter = new ArrayAdapter<String>(this, itemLayout, R.id.widged_task_text) {
            // Null until notifyDataSetChanged runs; the addAll at the end triggers that call,
            // because ArrayAdapter notifies on change by default, so ws is set before any getView.
            private WidgetSettings ws;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Rows and initTasks share the same order, so the task at position is the one
                // whose text the row shows.
                Task task = initTasks.get(position);
                ImageView icon = (ImageView) view.findViewById(R.id.widget_task_done_btn);
                icon.setImageBitmap(selectIconBasedOnTheme(task, ws.getTheme()));
                return view;
            }

            @Override
            public void notifyDataSetChanged() {
                // Re-reads the settings on every data change so the icons follow the theme saved
                // most recently.
                ws = getWidgetSettings(appWidgetId);
                super.notifyDataSetChanged();
            }
        };
        listAdapter.addAll(tasks);
    }

    private void setupNextDaysSpinner() {
        Spinner sp = (Spinner) findViewById(R.id.widget_setting_due_only);
        // The spinner holds MyPair values, so each entry displays its label and also carries its
        // day count in first.
        final ArrayAdapter<Pair<Integer, String>> adapter = new ArrayAdapter<Pair<Integer, String>>(WidgetSettingsActivity.this, R.layout.spinner_task_list_view_small, R.id.spinnerTaskListText);
        adapter.setDropDownViewResource(R.layout.spinner_task_list_view);
        adapter.addAll(getNextDaysOptions());
        sp.setAdapter(adapter);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View v, int position, long id) {
                Pair<Integer, String> item = adapter.getItem(position);
                // Stores the count, e.g. 7 for the "next 7 days" entry, and not the entry's
                // position in the list.
                saveNextDaysCountSetting(item.first);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A resume keeps the count already chosen selected.
        int chosen = getWidgetSettings(appWidgetId).getNextDaysCount();
        // If no entry matches the stored count, the spinner keeps its default selection.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).first == chosen) sp.setSelection(i);
        }
    }

    private void setupPager() {
        pager = (ViewPager) findViewById(R.id.widget_layout_pager);
        // Read before the new adapter shows page 0 and stores it, so a resume keeps the chosen layout.
        int chosenLayout = prefs.getInt(WIDGET_LAYOUT + appWidgetId, 0);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                // Two pages, one for each widget layout; widgetViews is sized to match.
                return 2;
            }

            @Override
            public int getItemPosition(Object object) {
                // Treating every page as changed is what lets notifyDataSetChanged re-inflate the
                // pages after a theme switch.
                return POSITION_NONE;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Layout 1" : "Layout 2";
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // setUpList already stored the page in widgetViews, which setPrimaryItem reads
                // back by position.
                View view = setUpList(container, position);
                container.addView(view);
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                // The pager calls this repeatedly for the same page, so the work runs only when
                // the shown page is new, including pages re-created after a theme change.
                if (currentWidgetView != widgetViews[position]) {
                    Log.d(LOG_TAG, "setPrimaryItem() " + position);
                    currentWidgetView = widgetViews[position];
                    currentListView = (ListView) currentWidgetView.findViewById(R.id.widgetListView);
                    // The shown page's index is saved as the widget layout, so paging both
                    // previews the layout and selects it.
                    saveWidgetLayout(position);
                    // Reapplies the saved alpha, done-button, color and font settings, because a
                    // freshly shown page is inflated without them.
                    loadWidgetSettings();
                }
            }
        });
        pager.setCurrentItem(chosenLayout);
    }

    private void setupSeekBars() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.bg_transparency_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Alpha is previewed on every move but saved only when the drag ends.
                setBgAlpha(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveWidgetAlpha(seekBar.getProgress());
            }
        });

        SeekBar fontSizeSeekbar = (SeekBar) findViewById(R.id.font_size_seekbar);
        fontSizeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The preview size is progress plus MIN_FONT_SIZE; e.g. progress 10 shows 15.
                updatePrimaryText(progress + MIN_FONT_SIZE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The same offset is stored, so the saved value is the real size and
                // getWidgetSettings can hand it straight to updatePrimaryText.
                saveWidgetFontSize(seekBar.getProgress() + MIN_FONT_SIZE);
            }
        });

        fontSizeSeekbar = (SeekBar) findViewById(R.id.font_size_secondary_seekbar);
        fontSizeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSecondaryText(progress + MIN_FONT_SIZE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The secondary size uses the same offset; progress 7 saves 12, the default
                // secondary size.
                saveWidgetSecondaryFontSize(seekBar.getProgress() + MIN_FONT_SIZE);
            }
        });
    }

    private void setupTaskListSpinner() {
        Spinner sp = (Spinner) findViewById(R.id.widget_setting_tasklist);
        // The spinner lists the overview entry first, followed by the lists from storage in the
        // order that storage returns them.
        final List<TaskList> tasklists = storage.getTaskLists();
        final ListsAdapter adapter = new ListsAdapter(WidgetSettingsActivity.this, R.layout.spinner_task_list_view_small, R.id.spinnerTaskListText, R.id.spinnerTaskListColor);
        adapter.setDropDownViewResource(R.layout.spinner_task_list_view);
        adapter.add(TaskList.OVERVIEW);
        adapter.addAll(tasklists);
        sp.setAdapter(adapter);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View v, int position, long id) {
                TaskList tasklist = adapter.getItem(position);
                // The id is saved as soon as the spinner reports a selection, including the
                // selection made in code below.
                saveTaskListId(tasklist);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // by default select the last entry of the adapter; on a later resume, the list already chosen
        String chosenId = prefs.getString(WIDGET_TASKLIST_ID + appWidgetId, null);
        // A stored id is looked up with ArrayAdapter.getPosition, which compares entries by equals
        // against a TaskList built from that id.
        sp.setSelection(chosenId == null ? adapter.getCount() - 1 : adapter.getPosition(new TaskList(chosenId)));
    }

    private void setupThemeSwitch() {
        Switch switcher = (Switch) findViewById(R.id.widget_setting_theme);
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // checked selects the light theme (1), unchecked the default theme (0)
                int theme = isChecked ? 1 : 0;
                // Saving comes first because setWidgetTheme rebuilds the adapter and the pages
                // from the theme stored in preferences.
                saveWidgetTheme(theme);
                setWidgetTheme(theme);
            }
        });
    }

    private void showHideColors(boolean checked) {
        // Only the rows the list has currently created are changed, and each one must contain a
        // widget_task_color view.
        for (int i = 0; i < currentListView.getChildCount(); i++) {
            View colorView = currentListView.getChildAt(i).findViewById(R.id.widget_task_color);
            colorView.setVisibility(checked ? View.VISIBLE : View.GONE);
            if (checked) {
                // A fixed sample color, because the preview tasks have no list color of their own.
                colorView.setBackgroundColor(Color.parseColor("#0ed252"));
            }
        }
    }

    private void showHideDoneButton(boolean checked) {
        // Every row layout must contain widget_task_done_btn; the same view holds the task or
        // calendar icon set in getView.
        for (int i = 0; i < currentListView.getChildCount(); i++) {
            currentListView.getChildAt(i).findViewById(R.id.widget_task_done_btn).setVisibility(checked ? View.VISIBLE : View.GONE);
        }
    }

    private void updateFontSizeForView(int fontSize, int itemId) {
        Log.d(LOG_TAG, "updateFontSize for listView size: " + currentListView.getChildCount() + " | " + currentListView);
        for (int i = 0; i < currentListView.getChildCount(); i++) {
            // Each row must contain a TextView with itemId; setTextSize with an int uses scaled
            // pixel (sp) units.
            TextView textView = (TextView) currentListView.getChildAt(i).findViewById(itemId);
            textView.setTextSize(fontSize);
        }
    }

    private void updatePrimaryText(int fontSize) {
        updateFontSizeForView(fontSize, R.id.widged_task_text);
    }

    private void updateSecondaryText(int fontSize) {
        // One size is applied to the date, time and location texts, so the row layouts must
        // contain all three views.
        updateFontSizeForView(fontSize, R.id.widget_task_date_text);
        updateFontSizeForView(fontSize, R.id.widget_task_time_text);
        updateFontSizeForView(fontSize, R.id.widget_task_location_text);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is hidden because the contextual action mode started below takes its
        // place as the screen's title bar.
        getActionBar().hide();

        // The widget host passes the id of the widget being configured in this extra.
        appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Stored values are cleared only when the activity is created, so a later onResume
        // restores the user's current choices rather than the defaults.
        clearSettings();
        // Until saveAndFinish replaces it, leaving the screen reports cancellation to the widget
        // host.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_widget_settings);
        storage = StorageFactory.createStorage(this);

        // Serves only as a titled bar; it has no menu items, and dismissing it finishes the
        // activity without saving a result.
        startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                mode.setTitle(R.string.widget_settings);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                Log.d(LOG_TAG, "destroy ");
                finish();
            }
        });

        // system id of the action mode close button
        int closeBtnId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        // The lookup has to come after startActionMode, because the close button exists only while
        // the action mode is showing.
        View btnClose = findViewById(closeBtnId);
        // Replaces the close button's default click so that closing sends the update broadcast and
        // returns RESULT_OK.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads the four row icons scaled to 26 through Util; each onResume reloads them.
        iconCal = Util.scaledBitmapFromResource(this, R.drawable.ic_action_collections_go_to_today, 26);
        iconCalLight = Util.scaledBitmapFromResource(this, R.drawable.ic_action_collections_go_to_today_light, 26);
        iconTask = Util.scaledBitmapFromResource(this, R.drawable.ic_action_navigation_accept, 26);
        iconTaskLight = Util.scaledBitmapFromResource(this, R.drawable.ic_action_navigation_accept_light, 26);

        // The order matters: the list adapter must exist before the pager creates pages that bind
        // it, and the pager must set currentListView before the checkbox listeners can change
        // rows.
        setupThemeSwitch();
        setupListAdapter();
        setupPager();
        setupSeekBars();
        setupCheckBox();
        setupTaskListSpinner();
        setupNextDaysSpinner();
    }

}
