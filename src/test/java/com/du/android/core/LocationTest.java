/*
 * Exercises the location screen and location reminders under Robolectric, with a fake Geocoder
 * over a fixed list of three places and a local places server. Lookups run as AsyncTasks queued on
 * a paused executor. Each test decides when they run by calling background.runAll(), then idling
 * the main looper to deliver the results. Most tests store a task, open the location screen on it,
 * search, pick a suggestion or tap the map, then pause the screen and read the saved task back
 * from storage. The fix test instead feeds positions through the location manager and watches
 * notifications and the polling interval.
 */
package com.du.android.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.du.android.core.util.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.places.PlacesServer;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.PlacesGeocoder.class)
public class LocationTest {

    /**
     * The platform Geocoder over the places below: Robolectric's ShadowGeocoder keeps results per
     * Geocoder (the app makes one per lookup) and leaves getFromLocationName(String, int) to the
     * system service, which never answers here.
     */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Static and shared by every Geocoder the app creates; setUp clears and refills it before
         * each test, so places never carry over between tests.
         */
        static final List<Address> PLACES = new ArrayList<>();

        /**
         * Case-insensitive substring match against each place's joined address, in list order,
         * stopping at max; "main" finds Main Street 1 and Main Square but not Elm Road 5.
         * Locale.ROOT keeps the case mapping independent of the device locale.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            for (Address place : PLACES) {
                if (found.size() < max && Util.getAddressString(place).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                    found.add(place);
                }
            }
            return found;
        }

        /**
         * Orders a copy of the places by straight-line distance in degrees and returns the first
         * max of them, so max must not exceed the number of places. A tap at 48.1101, 11.5201 is
         * about 0.00014 from Elm Road 5 and 0.0225 from Main Street 1, so Elm Road 5 comes first.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Address> nearest = new ArrayList<>(PLACES);
            nearest.sort(Comparator.comparingDouble(p -> Math.hypot(p.getLatitude() - lat, p.getLongitude() - lng)));
            return nearest.subList(0, max);
        }
    }

    /**
     * Intent extra under which the screens pass the task parcel.
     */
    private static final String PARCEL = "com.du.task.parcel";
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * AsyncTasks queue here once setUp installs it and run only when a test calls runAll, so a
     * test can look at the screen before a lookup finishes.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Application app;
    private TaskStorage storage;
    /**
     * Local places server; start() returns its base URL, which setUp stores as the places_base_url
     * preference.
     */
    private PlacesServer places;

    /**
     * Builds an address whose two lines are street and town; the tests expect these joined as
     * "street, town".
     */
    private static Address place(String street, String town, double lat, double lng) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, street);
        address.setAddressLine(1, town);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(LOCATION);
        storage = StorageFactory.createStorage(app);
        PlacesGeocoder.PLACES.clear();
        PlacesGeocoder.PLACES.add(place("Main Street 1", "Springfield", 48.1, 11.5));
        PlacesGeocoder.PLACES.add(place("Main Square", "Shelbyville", 48.2, 11.6));
        PlacesGeocoder.PLACES.add(place("Elm Road 5", "Springfield", 48.11, 11.52));
        places = new PlacesServer(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("places_base_url", places.start()).commit();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() throws Exception {
        places.stop();
    }

    /**
     * Saves a task in the default list; a task with an address gets radius 500, one without gets
     * 0.
     */
    private Task stored(String text, Address address) {
        Task task = new Task(text, null, false, new TaskList(TaskList.DEFAULT_LIST_ID));
        task.setAddress(address);
        task.setLocationRadius(address == null ? 0 : 500);
        storage.putTasks(task);
        return task;
    }

    private Task storedTask(String text) {
        // Finds a task by its text once the app has saved it; get() throws NoSuchElementException
        // when no task has that text.
        return storage.getAllTasks().stream().filter(task -> text.equals(task.getText())).findFirst().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<LocationActivity> open(Task task) {
        ActivityController<LocationActivity> screen = Robolectric.buildActivity(LocationActivity.class,
                new Intent(app, LocationActivity.class).putExtra(PARCEL, task)).setup();
        // Idled so that work the screen posts during setup has run before the test looks at it.
        idle();
        return screen;
    }

    private void search(AutoCompleteTextView box, String name) {
        box.setText(name);
        // The search action queues a geocoder lookup; runAll runs it, and idling the main looper
        // then delivers its results.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        background.runAll();
        idle();
    }

    /** Lets the box's delayed filtering run on its "Filter" thread and returns the drop-down's rows. */
    private static ListView suggestions(AutoCompleteTextView box) {
        // After the clock passes the filtering delay and the Filter thread runs the query, the
        // final idle delivers the results posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("Filter")) shadowOf(looper).idle();
        }
        idle();
        // The box shows it itself once focused; views here have no height, so they take no focus.
        box.showDropDown();
        ListView rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // populateItems creates the rows' child views, which getChildAt needs.
        shadowOf(rows).populateItems();
        return rows;
    }

    @Test
    public void detailScreenOpensTheMapWhereANameSearchSetsTheAddress() {
        Task task = stored("Buy milk", null);
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent(app, TaskDetailActivity.class).putExtra(PARCEL, task)).setup().get();
        detail.findViewById(R.id.locatationReminderBtn).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<LocationActivity> screen = Robolectric.buildActivity(LocationActivity.class, started).setup();

        search((AutoCompleteTextView) screen.get().findViewById(R.id.locSearchTextView1), "main");
        // The name search shows its matches in a dialog: "main" gives Main Street 1 and Main
        // Square, and position 1 picks Main Square.
        ListView results = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, results.getCount());
        shadowOf(results).performItemClick(1);
        screen.get().onBackPressed();
        // Going back starts the detail screen with the edited task as its parcel; the location
        // screen is then taken through the rest of its lifecycle.
        Intent up = shadowOf(screen.get()).getNextStartedActivity();
        screen.pause().stop().destroy();

        Task edited = up.getParcelableExtra(PARCEL);
        assertEquals("Main Square, Shelbyville", edited.getAddressString());
        // The radius is 500, though the task was stored without an address and with radius 0.
        assertEquals(500, edited.getLocationRadius());
        TaskDetailActivity back = Robolectric.buildActivity(TaskDetailActivity.class, up).setup().get();
        TextView label = back.findViewById(R.id.locatationReminderBtn);
        assertEquals("Main Square, Shelbyville", label.getText().toString());
        back.findViewById(R.id.locationReminderBtnRemove).performClick();
        // Removing the location clears both the label and the task's address.
        assertEquals("", label.getText().toString());
        assertNull(back.findDetailFragment().getTask().getAddress());
    }

    @Test
    public void aSuggestionPickedWhileTypingIsPlacedByThePlacesService() {
        ActivityController<LocationActivity> screen = open(stored("Buy milk", null));
        AutoCompleteTextView box = screen.get().findViewById(R.id.locSearchTextView1);
        box.setText("main");
        ListView rows = suggestions(box);
        assertEquals(2, rows.getCount());
        assertEquals("Main Square", ((TextView) rows.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        shadowOf(rows).performItemClick(1);
        // Picking a suggestion queues the place lookup on the paused executor; pausing the screen
        // afterwards saves the task, so storage can be read.
        background.runAll();
        idle();
        screen.pause();
        Task task = storedTask("Buy milk");
        assertEquals("Main Square, Shelbyville", task.getAddressString());
        assertEquals(48.2, task.getAddress().getLatitude(), 1e-9);
    }

    @Test
    public void aTapOnTheMapDropsAPinThatReverseLookupNames() {
        ActivityController<LocationActivity> screen = open(stored("Buy milk", null));
        AutoCompleteTextView box = screen.get().findViewById(R.id.locSearchTextView1);
        GoogleMap map = ((LocationFragment.MapFragment) screen.get().getFragmentManager()
                .findFragmentByTag("mapfrag")).getMap();
        map.getOnMapClickListener().onMapClick(new LatLng(48.1101, 11.5201));
        // Until the reverse lookup runs, the box shows the dropped-pin text.
        assertEquals(app.getString(R.string.dropped_pin), box.getText().toString());
        background.runAll();
        idle();
        assertEquals("Elm Road 5", box.getText().toString());
        // The camera and the saved coordinates keep the tapped point rather than Elm Road 5's own
        // 48.11, 11.52; only the name comes from the lookup.
        assertEquals(48.1101, map.getCameraPosition().target.latitude, 1e-9);
        screen.pause();
        Task task = storedTask("Buy milk");
        assertEquals("Elm Road 5", task.getAddressString());
        assertEquals(11.5201, task.getAddress().getLongitude(), 1e-9);
    }

    @Test
    public void anEmptyBoxOffersTheAddressesUsedBefore() {
        // This address is not among the geocoder's places, so the single suggestion for the empty
        // box has to come from stored tasks.
        stored("Post letters", place("Oak Lane 9", "Ogdenville", 48.3, 11.7));
        ActivityController<LocationActivity> screen = open(stored("Buy milk", null));
        AutoCompleteTextView box = screen.get().findViewById(R.id.locSearchTextView1);
        box.performClick();
        ListView rows = suggestions(box);
        assertEquals(1, rows.getCount());
        shadowOf(rows).performItemClick(0);
        idle();
        screen.pause();
        assertEquals("Oak Lane 9, Ogdenville", storedTask("Buy milk").getAddressString());
    }

    @Test
    public void theMapScreenWaitsForTheLocationPermission() {
        shadowOf(app).denyPermissions(LOCATION);
        LocationActivity screen = open(stored("Buy milk", null)).get();
        // The screen asks for both location permissions with request code 38 and adds no location
        // fragment until they are granted.
        assertEquals(38, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(screen.getFragmentManager().findFragmentByTag("com.du.locationFragmentRef"));
        screen.onRequestPermissionsResult(38, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertNotNull(screen.getFragmentManager().findFragmentByTag("com.du.locationFragmentRef"));

        LocationActivity denied = open(stored("Post letters", null)).get();
        // A second screen, opened on another task, gets a denial and is expected to go to the task
        // list.
        denied.onRequestPermissionsResult(38, LOCATION, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(TaskListActivity.class.getName(), shadowOf(denied).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fixesNotifyOnEnteringOnceAnHourAndSetThePollingInterval() {
        // The stored place is at 48.1, 11.5 with radius 500; fixAt moves only the latitude.
        stored("Buy milk", place("Main Street 1", "Springfield", 48.1, 11.5));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        fixAt(48.101); // 130 m away; the library's timer, started with the app, broadcasts it
        // The first fix inside the radius gives exactly one notification, after which the polling
        // interval is four minutes.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Buy milk", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        assertNull(shadowOf(notifications).getAllNotifications().get(0).sound); // silent, though Sound is on
        Task task = storedTask("Buy milk");
        assertEquals(Task.LocationStatus.ENTERED, task.getLocationStatus());
        assertEquals(4 * 60 * 1000, LocationLibrary.getAlarmFrequency());
        // Cleared so that later counts see only new notifications.
        notifications.cancelAll();

        fixAt(48.12); // 2.2 km
        assertEquals(Task.LocationStatus.LEFT, storedTask("Buy milk").getLocationStatus());
        // Leaving keeps the entered date; re-entering at 48.1 within the hour then posts nothing.
        assertEquals(task.getEnteredDate(), storedTask("Buy milk").getEnteredDate());
        fixAt(48.1); // back within the hour
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        fixAt(48.3); // 22 km
        // A fix 22 km away sets the interval to 15 minutes.
        assertEquals(15 * 60 * 1000, LocationLibrary.getAlarmFrequency());
        task = storedTask("Buy milk"); // an hour later (the receiver reads the wall clock)
        // Backdating the entered date by 61 minutes puts the next entry outside the hour, so it
        // notifies again.
        task.setEnteredDate(new Date(System.currentTimeMillis() - 61 * 60 * 1000));
        storage.putTasks(task);
        fixAt(48.1);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(Task.LocationStatus.ENTERED, storedTask("Buy milk").getLocationStatus());

        task = storedTask("Buy milk");
        task.setDone(true);
        storage.putTasks(task);
        fixAt(48.1);
        // Once the only located task is done, the interval is one hour.
        assertEquals(60 * 60 * 1000, LocationLibrary.getAlarmFrequency());
    }

    /** Sets the platform's last fix and lets one period of the location library's timer pass. */
    private void fixAt(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(11.5);
        fix.setTime(System.currentTimeMillis());
        // Longitude stays at 11.5, the stored place's own, so the distance depends on latitude
        // alone.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The wait is the interval in force before this fix, so exactly one timer period passes;
        // any interval the fix sets applies from the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationLibrary.getAlarmFrequency()));
    }
}
