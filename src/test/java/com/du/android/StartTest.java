/*
 * A smoke test of the first launch under Robolectric. The printed title, drawer rows and task rows
 * are there to be read. Only the final checks fail the test: the default list must be stored and
 * must appear in the drawer with a count of 0.
 */
package com.du.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.du.android.core.R;
import com.du.android.core.TaskListActivity;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.google.maps.places.PlacesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start in its host: Robolectric creates the manifest's Application, the Places replacement
 * is started for the location screen's suggestions, the launcher activity is launched, and this prints
 * what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheMainScreen() throws IOException {
        PlacesServer places = new PlacesServer(RuntimeEnvironment.getApplication());
        // start() returns the server's base URL, which is stored under places_base_url. commit
        // writes it synchronously, before the activity is built, so the app reads the local
        // server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("places_base_url", places.start()).commit();
        // setup drives the activity through create, start and resume, so the drawer and task list
        // are populated before they are read.
        TaskListActivity activity = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        System.out.println("Title: " + activity.getTitle());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        List<String> drawerRows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row. Its name and count are
            // joined as "name (count)", the form checked at the end.
            ViewGroup row = (ViewGroup) drawer.getAdapter().getView(i, null, drawer);
            drawerRows.add(((TextView) row.findViewById(R.id.drawer_list_name)).getText() + " ("
                    + ((TextView) row.findViewById(R.id.drawer_list_count)).getText() + ")");
        }
        System.out.println("Drawer: " + drawerRows);

        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.task_list_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.taskTextView1);
            TextView header = (TextView) rows.getChildAt(i).findViewById(R.id.taskTextViewHeader);
            // A row either has a task text view or is a header, so the header text is printed when
            // the task text is absent.
            System.out.println("Row: " + (text != null ? text.getText() : header.getText()));
        }

        // The first run seeds the default list, and the drawer shows it.
        TaskList defaultList = StorageFactory.createStorage(RuntimeEnvironment.getApplication())
                .getTaskList(TaskList.DEFAULT_LIST_ID);
        assertEquals(TaskList.DEFAULT_LIST_ID, defaultList.getId());
        // On a fresh run the default list holds no tasks, so its drawer row reads "name (0)".
        assertTrue(drawerRows.contains(defaultList.getName() + " (0)"));
    }
}
