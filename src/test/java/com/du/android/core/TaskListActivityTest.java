/*
 * Drives the main screen under Robolectric, with a Shop list of three undated tasks stored before
 * the activity is built. Helpers read the shown rows and drawer entries back as strings, click
 * drawer entries, press buttons of the dialog fragment tagged TaskListDialog, build a real options
 * menu to see which items show, and replay a long-press drag as raw touch events. Each test checks
 * both the screen and storage: opening lists and tasks, making, recolouring and deleting lists,
 * marking done and deleting selected tasks, drag reordering that a new activity still shows, and
 * ordering and colour edits.
 */
package com.du.android.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The main screen, driven through its drawer, rows, dialogs and menu on lists and tasks made here. */
@RunWith(RobolectricTestRunner.class)
public class TaskListActivityTest {

    private TaskStorage storage;
    private TaskList shop;
    /**
     * Replaced by a newly built activity when a test checks what the screen shows after starting
     * again.
     */
    private TaskListActivity activity;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Written before the activity is built, so the value is in place whenever the screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("birthday_reminder", false).commit();
        storage = StorageFactory.createStorage(context);
        shop = TaskList.create("Shop");
        storage.putTaskList(shop);
        // Undated tasks, so in the overview they sit under the SOME_DAY header.
        storage.putTasks(task("Milk"), task("Bread"), task("Apples"));
        // setup() drives the activity through create, start and resume and a first layout, so rows
        // exist as child views.
        activity = Robolectric.buildActivity(TaskListActivity.class).setup().get();
    }

    private Task task(String text) {
        // A new TaskList carrying only shop's id, so the task refers to the stored list by id
        // rather than by the instance.
        return new Task(text, null, false, new TaskList(shop.getId()));
    }

    /** Row texts, section headers with a leading '#'. */
    private List<String> rows() {
        // Only attached child views are read, which is the rows laid out on screen.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.task_list_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.taskTextView1);
            TextView header = (TextView) rows.getChildAt(i).findViewById(R.id.taskTextViewHeader);
            // Header rows have no taskTextView1, so findViewById gives null; for example, the
            // overview yields "#" plus the SOME_DAY label, then "Apples".
            texts.add(text != null ? text.getText().toString() : "#" + header.getText());
        }
        return texts;
    }

    private View row(String text) {
        // A text not shown gives index -1, for which ViewGroup.getChildAt returns null.
        return ((ViewGroup) activity.findViewById(R.id.task_list_view)).getChildAt(rows().indexOf(text));
    }

    private List<String> drawer() {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each entry is built with a fresh view and read as "name (count)", for example "Shop
            // (3)".
            View row = drawer.getAdapter().getView(i, null, drawer);
            out.add(((TextView) row.findViewById(R.id.drawer_list_name)).getText() + " ("
                    + ((TextView) row.findViewById(R.id.drawer_list_count)).getText() + ")");
        }
        return out;
    }

    private void clickDrawer(String name, boolean longClick) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        int i = 0;
        // Entries are matched by the adapter item's toString, which the tests compare with list
        // names.
        while (!drawer.getAdapter().getItem(i).toString().equals(name)) {
            i++;
        }
        View view = drawer.getAdapter().getView(i, null, drawer);
        if (longClick) {
            // A long click goes straight to the drawer's long-click listener, passing the position
            // as the id.
            drawer.getOnItemLongClickListener().onItemLongClick(drawer, view, i, i);
        } else {
            // performItemClick goes through the ListView's own item-click listener, as a tap
            // would.
            drawer.performItemClick(view, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog listDialog() {
        // The list dialog lives in a DialogFragment found by its tag, so a dialog shown again is
        // looked up anew on each call.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("TaskListDialog")).getDialog();
    }

    private void press(int button) {
        listDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item if the platform's options menu shows it, else null. */
    private MenuItem menuItem(int id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Menu is an interface, so the platform's internal MenuBuilder is built by reflection; the
        // activity's own create and prepare callbacks then fill it, so visibility reflects the
        // screen's current state.
        Menu menu = (Menu) ReflectionHelpers.callConstructor((Class<Object>) Class.forName("com.android.internal.view.menu.MenuBuilder"),
                ReflectionHelpers.ClassParameter.from(Context.class, activity));
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        return item.isVisible() ? item : null;
    }

    private void clickMenu(int id) throws Exception {
        // The selection is delivered by calling the activity's handler directly with the item
        // found above.
        activity.onOptionsItemSelected(menuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAListAndItsTasks() throws Exception {
        // The overview counts all three Shop tasks, and nothing is completed yet.
        assertTrue(drawer().containsAll(Arrays.asList("Shop (3)", "Overview (3)", "Completed (0)")));
        assertEquals(Arrays.asList("#" + Task.TaskGroup.SOME_DAY.label, "Apples", "Bread", "Milk"), rows());
        // The create button in a virtual list makes a task of the default list.
        activity.findViewById(R.id.create_task_button).performClick();
        Task created = shadowOf(activity).getNextStartedActivity().getParcelableExtra("com.du.task.parcel");
        assertEquals(TaskList.DEFAULT_LIST_ID, created.getTaskList().getId());

        // Inside the Shop list there are no section headers, only the rows in alphabetical order.
        clickDrawer("Shop", false);
        assertEquals("Shop", activity.getTitle());
        assertEquals(Arrays.asList("Apples", "Bread", "Milk"), rows());
        row("Milk").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Milk", ((Task) intent.getParcelableExtra("com.du.task.parcel")).getText());
        activity.findViewById(R.id.create_task_button).performClick();
        created = shadowOf(activity).getNextStartedActivity().getParcelableExtra("com.du.task.parcel");
        // From the Shop list the create button hands over a blank task that belongs to Shop.
        assertTrue(created.isEmpty());
        assertEquals(shop, created.getTaskList());

        // A task saved elsewhere shows up on the local refresh broadcast (CommonBroadcasts' action).
        storage.putTasks(task("Cheese"));
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.du.task.refreshlist"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Apples", "Bread", "Cheese", "Milk"), rows());
        assertTrue(drawer().contains("Shop (4)"));

        clickMenu(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createsRecoloursAndDeletesAList() {
        // The create-new drawer entry opens an empty dialog whose positive button stays disabled
        // until a name is typed.
        clickDrawer(TaskList.CREATE_NEW.getName(), false);
        AlertDialog dialog = listDialog();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.task_list_name_edit)).setText("Garden");
        View color3 = dialog.findViewById(R.id.color3);
        // Picking a swatch sets the list colour; the check below compares it with the swatch's
        // background colour.
        color3.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Garden", activity.getTitle());
        assertTrue(drawer().contains("Garden (0)"));
        // The third stored list, after the default list and Shop.
        TaskList garden = storage.getTaskLists().get(2);
        assertEquals("Garden", garden.getName());
        assertEquals(((ColorDrawable) color3.getBackground()).getColor(), garden.getColor());

        // The default list can't be deleted; the shown list can, with its tasks.
        clickDrawer(storage.getTaskList(TaskList.DEFAULT_LIST_ID).getName(), true);
        assertEquals(View.GONE, listDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Cancelling closes the dialog without deleting anything.
        listDialog().cancel();
        // Shop is shown first, so what is tested is deleting the list on screen: the title falls
        // back to the overview, and no rows remain because every task was in Shop.
        clickDrawer("Shop", false);
        clickDrawer("Shop", true);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(storage.getTaskList(shop.getId()));
        assertTrue(storage.getAllTasks().isEmpty());
        assertFalse(drawer().toString().contains("Shop"));
        assertEquals(TaskList.OVERVIEW.getName(), activity.getTitle());
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void marksSelectedTasksDoneAndDeletesThem() throws Exception {
        Task late = task("Late");
        // Three days in the past makes the task overdue, so the overview files it under a
        // different header from the undated tasks.
        late.setDue(new Date(System.currentTimeMillis() - 3 * 86400000L));
        storage.putTasks(late);
        // In the overview the section headers sit between the rows that are selected.
        clickDrawer(TaskList.OVERVIEW.getName(), false);
        row("Late").performLongClick();
        row("Bread").performLongClick();
        row("Milk").performLongClick();
        // A second long press on the same row clears its selection, so only Late and Bread stay
        // selected.
        row("Milk").performLongClick();
        assertTrue(row("Bread").isActivated());
        assertFalse(row("Milk").isActivated());
        // While rows are selected the ordering item is not shown.
        assertNull(menuItem(R.id.menu_ordering));
        clickMenu(R.id.menu_mark_done);
        // The done tasks leave the overview; the overdue header goes with Late, its only task.
        assertEquals(Arrays.asList("#" + Task.TaskGroup.SOME_DAY.label, "Apples", "Milk"), rows());
        List<String> done = new ArrayList<>();
        for (Task task : storage.getCompletedTasks()) {
            done.add(task.getText());
        }
        // Storage lists the completed tasks as Bread, then Late, while the Completed screen below
        // shows Late first.
        assertEquals(Arrays.asList("Bread", "Late"), done);
        assertTrue(drawer().containsAll(Arrays.asList("Completed (2)", "Shop (2)")));
        // Marking done clears the selection, so the mark-done item is hidden again.
        assertNull(menuItem(R.id.menu_mark_done));

        clickDrawer("Shop", false);
        row("Milk").performLongClick();
        clickMenu(R.id.menu_delete);
        assertEquals(Arrays.asList("Apples"), rows());
        // Three tasks remain: Apples and the two completed ones.
        assertEquals(3, storage.getAllTasks().size());
        clickDrawer(TaskList.COMPLETED.getName(), false);
        assertEquals(Arrays.asList("Late", "Bread"), rows());
    }

    /** Long press on the first row, then move over each of the others in turn, and release. */
    private void drag(String... path) {
        View list = activity.findViewById(R.id.task_list_view);
        long down = SystemClock.uptimeMillis();
        // Every move and the release are stamped a full long-press timeout after the down event,
        // so the list treats the first row as held.
        long held = down + ViewConfiguration.getLongPressTimeout();
        float y = 0;
        for (int i = 0; i < path.length; i++) {
            View row = row(path[i]);
            // Events aim at the vertical centre of each row, with x fixed at 10; the release
            // happens over the last row.
            y = row.getTop() + row.getHeight() / 2f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, i == 0 ? down : held, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, held, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reordersByDragInPositionOrdering() throws Exception {
        storage.putTasks(task("Eggs"), task("Tea"));
        clickDrawer("Shop", false);
        // Before position ordering is chosen the drag changes nothing, and the rows stay
        // alphabetical.
        drag("Tea", "Milk", "Eggs");
        assertEquals(Arrays.asList("Apples", "Bread", "Eggs", "Milk", "Tea"), rows());

        clickMenu(R.id.menu_order_position);
        assertEquals(TaskList.Ordering.POSITION, storage.getTaskList(shop.getId()).getOrdering());
        List<String> before = rows();
        // Dragging row 4 over rows 3, 2 and 1 drops it at index 1 and shifts those three down one
        // place; for example, [A, B, C, D, E] becomes [A, E, B, C, D].
        drag(before.get(4), before.get(3), before.get(2), before.get(1));
        List<String> after = Arrays.asList(before.get(0), before.get(4), before.get(1), before.get(2), before.get(3));
        assertEquals(after, rows());

        // A new activity reads the order back from storage, so the dragged order must have been
        // saved.
        activity = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        clickDrawer("Shop", false);
        assertEquals(after, rows());
    }

    private TaskList stored(String name) {
        // Looks up a list by name among the stored lists; gives null if no stored list has that
        // name.
        for (TaskList list : storage.getTaskLists()) {
            if (list.getName().equals(name)) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void keepsTheOrderingAndDropsACancelledColour() throws Exception {
        clickDrawer(TaskList.CREATE_NEW.getName(), false);
        ((EditText) listDialog().findViewById(R.id.task_list_name_edit)).setText("Books");
        press(DialogInterface.BUTTON_POSITIVE);
        // The ordering is set while Books is shown, and the menu is checked after leaving the list
        // and coming back.
        clickMenu(R.id.menu_order_alphabetic);
        clickDrawer(TaskList.OVERVIEW.getName(), false);
        clickDrawer("Books", false);
        assertTrue(menuItem(R.id.menu_order_alphabetic).isChecked());

        int colour = stored("Books").getColor();
        clickDrawer("Books", true);
        listDialog().findViewById(R.id.color3).performClick();
        // The neutral button drops the picked colour; the ordering change right after must not
        // store that colour along with it.
        press(DialogInterface.BUTTON_NEUTRAL);
        clickMenu(R.id.menu_order_position);
        assertEquals(colour, stored("Books").getColor());

        clickDrawer("Books", true);
        listDialog().findViewById(R.id.color3).performClick();
        // The positive button keeps the new colour and leaves the ordering chosen before
        // unchanged.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TaskList.Ordering.POSITION, stored("Books").getOrdering());
        assertNotEquals(colour, stored("Books").getColor());
    }
}
