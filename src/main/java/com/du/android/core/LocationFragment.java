/*
 * Lets the user pick a location for one task, either in a small dialog with only a search box or
 * embedded with a map. Text typed in the search box is filtered on a worker thread into history
 * suggestions or remote place results. Picking a suggestion, submitting a search, choosing from
 * the results dialog and tapping the map all end in onAddressFound, which writes the address and
 * radius into the task, moves the map marker and tells the hosting activity through Callbacks. The
 * map is created lazily: setTask or a focused search box adds the nested MapFragment, whose
 * onActivityCreated finds this fragment by the tag "com.du.locationFragmentRef", hands itself over
 * and triggers map setup and marker loading. Pending lookups are cancelled in onPause, and the
 * task is saved to and restored from the instance state bundle.
 */
package com.du.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Address;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.du.android.core.maps.MapAsyncTasks;
import com.du.android.core.model.Task;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.du.android.core.util.AsyncTaskCallback;
import com.du.android.core.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for search box text, focus, editor actions and suggestion clicks, for
 * the remove button and for map clicks, so these user paths all route through methods of this one
 * instance.
 */
public class LocationFragment extends DialogFragment implements
        TextWatcher, View.OnClickListener, View.OnFocusChangeListener,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener, GoogleMap.OnMapClickListener {

    private static final String LOG_TAG = "LocationFragment";
    private static final int MIN_RADIUS = 3 * 100;
    /**
     * Zoom level applied when cameraTo is called without focus, as when loading a saved task's
     * address.
     */
    private static final float DEFAULT_ZOOM = 14f;
    /**
     * Tag under which the map fragment is added; initMap looks it up first, so a map fragment that
     * already exists is reused instead of added again.
     */
    private static final String MAP_FRAGMENT_TAG = "mapfrag";
    /**
     * Radius given to each address picked here, through getRadius; removing the location resets
     * the task's radius to 0 instead.
     */
    private static final int DEFAULT_RADIUS = 500;

    /**
     * Lists geocoder matches for a submitted search and forwards the picked one to the
     * LocationFragment found under the tag "com.du.locationFragmentRef", so that fragment must
     * have been added with this tag before this dialog is created.
     */
    public static class SearchResultsDialogFragment extends DialogFragment {

        private LocationFragment fragment;

        public static SearchResultsDialogFragment newInstance() {
            return new SearchResultsDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The list comes from the "results" argument that onEditorAction fills before showing
            // this dialog.
            final ArrayList<Address> results = getArguments()
                    .getParcelableArrayList("results");
            this.fragment = (LocationFragment) getFragmentManager()
                    .findFragmentByTag("com.du.locationFragmentRef");

            // Each Address becomes its display string in the same order, so the index passed to
            // onClick selects the matching Address from results.
            List<String> resultStrings = Lists.transform(results,
                    new Function<Address, String>() {
                        @Override
                        public String apply(Address addr) {
                            return Util.getAddressString(addr);
                        }
                    });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.search_results)
                    .setItems(
                            resultStrings.toArray(new CharSequence[resultStrings
                                    .size()]),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Address addr = results.get(which);
                                    fragment.onSearchResultClicked(addr);
                                }
                            });
            return builder.create();
        }
    }

    /**
     * Feeds the search box's drop-down: input of at most one character shows addresses from
     * storage history, longer input shows results fetched through MapAsyncTasks, and the shown
     * list is replaced only when a filter pass publishes.
     */
    private class PlacesAutoCompleteAdapter extends ArrayAdapter<PlaceSearchResult> implements
            Filterable {

        /**
         * Backs getCount, getItem and getView instead of the ArrayAdapter's own list, so the list
         * published by the filter decides what the drop-down shows.
         */
        private ArrayList<PlaceSearchResult> resultList = new ArrayList<PlaceSearchResult>();

        public PlacesAutoCompleteAdapter(Context context, int resource,
                int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // Empty, blank or one-character input, for example "a", skips the network and
                    // returns history suggestions; "ab" goes on to the place search below.
                    if (constraint == null || Strings.nullToEmpty(constraint.toString()).trim()
                            .isEmpty() || constraint.toString().length() <= 1) {
                        Log.d("LocationFragment", "Returning suggestions");
                        ArrayList<PlaceSearchResult> suggestions = new ArrayList<PlaceSearchResult>(
                                getHistorySuggestions());
                        filterResults.values = suggestions;
                        filterResults.count = suggestions.size();
                        return filterResults;
                    }

                    // performFiltering runs on the filter's worker thread, so the progress
                    // indicator is shown by posting to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setProgressVisible(true);
                        }
                    });

                    String query = constraint.toString();
                    Log.d("LocationFragment", "Performing filtering for "
                            + query);
                    // Retrieve the autocomplete results. The adapter's list is replaced only in
                    // publishResults, on the UI thread.
                    ArrayList<PlaceSearchResult> places = asyncTasks.getPlacesSync(query,
                            LocationFragment.this);

                    // Assign the data to the FilterResults
                    filterResults.values = places;
                    filterResults.count = places.size();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint,
                        FilterResults results) {
                    try {
                        // Any non-null result list replaces the shown one, even an empty list, so
                        // stale entries disappear.
                        if (results != null && results.values != null)
                            resultList = (ArrayList<PlaceSearchResult>) results.values;
                        // An empty result invalidates the drop-down, and if no network is
                        // connected or connecting a short toast explains the empty list.
                        if (results != null && results.count > 0) {
                            Log.d("LocationFragment",
                                    "GOT RESULTS FROM FILTER_________________________________");
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                            if (!isOnline()) {
                                Toast.makeText(getActivity(),
                                        R.string.no_internet_connection,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The progress indicator is hidden on every publish, including after
                        // history suggestions, which never showed it.
                        setProgressVisible(false);
                    } catch (Exception e) {
                        Log.e("LocationFragment",
                                "Error publishing results from filter", e);
                    }
                }
            };
            return filter;
        }

        @Override
        public PlaceSearchResult getItem(int position) {
            return resultList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or reuses the row from the layout given in the constructor;
            // its text1 is then overwritten with the split address.
            View row = super.getView(position, convertView, parent);
            TextView text1 = (TextView) row.findViewById(android.R.id.text1);
            TextView text2 = (TextView) row.findViewById(android.R.id.text2);

            PlaceSearchResult result = resultList.get(position);
            // For an address string like "221B Baker St, London, UK" this yields "221B Baker St"
            // for the first line and "London, UK" for the second.
            Pair<String, String> address = result.getAddress();
            text1.setText(address.first);
            text2.setText(address.second);
            // A result with no comma leaves the second part empty, and the second line is then
            // removed from the layout with GONE.
            text2.setVisibility(Strings.isNullOrEmpty(address.second) ? View.GONE
                    : View.VISIBLE);
            return row;
        }
    }

    /**
     * Activity which handles the callbacks from LocationFragment.
     */
    public interface Callbacks {
        /**
         * Called when the task's location is set, or removed (address is null).
         */
        public void onLocationFound(Task task, Address address,
                LocationFragment fragment);
    }

    /**
     * Map container that, once its activity exists, registers itself with the LocationFragment
     * tagged "com.du.locationFragmentRef" and starts that fragment's map setup.
     */
    public static class MapFragment extends com.google.android.gms.maps.MapFragment {

        public MapFragment() {
            Log.d(LOG_TAG, "MapFragment init()");
        }

        public static MapFragment newInstance() {
            return new MapFragment();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.d(LOG_TAG, "MapFragment onActivityCreated()");
            LocationFragment locationFragment = (LocationFragment) getFragmentManager()
                    .findFragmentByTag("com.du.locationFragmentRef");
            // Setting mapCreated makes later setTask calls load views directly instead of calling
            // initMap again.
            locationFragment.mMapFragment = this;
            locationFragment.mapCreated = true;
            // onMapCreated obtains the GoogleMap and then draws the other tasks' markers and the
            // current address.
            locationFragment.onMapCreated();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Splits at the first comma only, trimming both sides and dropping empty pieces, so "A, B, C"
     * becomes "A" and "B, C".
     */
    private static Splitter splitter = Splitter.on(',').trimResults().omitEmptyStrings().limit(2);
    /**
     * The task being edited; onAddressFound, removeTaskFromViews and the marker filter dereference
     * it, so setTask must have run before they do.
     */
    private Task task;
    private AutoCompleteTextView searchBox;
    private ArrayAdapter<PlaceSearchResult> adapter;
    private ImageButton taskLocationBtnRemove;
    /**
     * Set from the activity in onAttach and swapped for a no-op in onDetach.
     */
    private Callbacks callbacks;
    private TaskStorage taskStorage;
    private long lastTextChange;
    /**
     * The progress menu item; it stays null until onCreateOptionsMenu runs, which is why
     * setProgressVisible checks it.
     */
    private MenuItem searching;
    private MapAsyncTasks asyncTasks;
    /**
     * Reverse-geocoding lookup started by the last map tap; a new tap cancels it before starting
     * another.
     */
    private AsyncTask<Pair<String, LatLng>, Void, List<Address>> addressFromLocTaskFromMapClick;
    /**
     * Marker for the task's own address; replaced on each new address and removed when the
     * location is cleared.
     */
    private Marker currentTaskMarker;
    /**
     * Null in dialog mode and until setUpMapIfNeeded obtains it from the map fragment; the drawing
     * code checks it first.
     */
    private GoogleMap mMap;
    /**
     * Becomes true when the nested MapFragment reports its activity created; setTask uses it to
     * choose between loading views and creating the map.
     */
    private boolean mapCreated = false;
    private com.google.android.gms.maps.MapFragment mMapFragment;
    /**
     * Lookups started by a submitted search and, on the next line, by picking a remote place
     * suggestion; both are cancelled in onPause.
     */
    private AsyncTask<Pair<String, LatLng>, Void, List<Address>> addressFromLocTask;
    private AsyncTask<Pair<String, String>, Void, Address> placeDetailsTask;

    /**
     * A DialogFragment has a dialog only when shown as one; embedded use gives null, and only then
     * is the map used.
     */
    private boolean asDialog() {
        return getDialog() != null;
    }

    private void cameraTo(LatLng position, boolean focus) {
        float zoom = mMap.getCameraPosition().zoom;
        CameraPosition.Builder builder = new CameraPosition.Builder().target(position);
        // Keep the current zoom when focusing, otherwise use the default zoom
        builder = focus ? builder.zoom(zoom) : builder.zoom(DEFAULT_ZOOM);

        // moveCamera jumps to the new position without animation; callers reach this only after
        // checking mMap.
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
    }

    private FragmentManager getFm() {
        return getFragmentManager();
    }

    /**
     * Wraps each stored history address as a result with only address set, so onItemClick can
     * apply it without a place-details lookup.
     */
    private List<PlaceSearchResult> getHistorySuggestions() {
        List<Address> locations = taskStorage.getHistoryLocations();
        List<PlaceSearchResult> results = Lists
                .newArrayList();
        for (Address addr : locations) {
            PlaceSearchResult r = new PlaceSearchResult();
            r.address = addr;
            results.add(r);
        }
        Log.d(LOG_TAG, "History Suggestions size " + results.size());
        return results;
    }

    /**
     * Keeps active tasks that have an address and an id different from the edited task, so the
     * current task is not drawn twice.
     */
    private List<Task> getOtherTasksOverlays() {
        return FluentIterable.from(taskStorage.getActiveTasks(null, null))
                .filter(new Predicate<Task>() {
                    @Override
                    public boolean apply(Task input) {
                        return input.getAddress() != null
                                && !input.getId().equals(task.getId());
                    }
                }).toList();
    }

    private int getRadius() {
        return DEFAULT_RADIUS;
    }

    private void initMap() {
        // In dialog mode the map container is hidden, so no map fragment is created.
        if (asDialog()) {
            Log.d(LOG_TAG, "initMap() ignored as running without map");
        } else {
            Log.d(LOG_TAG, "initMap()");
            // Looking up by tag first keeps a second map fragment from being added when this runs
            // again, for example on each focus gain of the search box.
            mMapFragment = (MapFragment) getFm().findFragmentByTag(
                    MAP_FRAGMENT_TAG);
            if (mMapFragment == null) {
                Log.d(LOG_TAG, "Creating SupportMapFragment");
                mMapFragment = MapFragment.newInstance();
                FragmentTransaction transaction = getFm()
                        .beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.add(R.id.map_fragment_container, mMapFragment,
                        MAP_FRAGMENT_TAG);
                // The commit is carried out later; the map becomes usable only after the new
                // fragment's onActivityCreated calls back into onMapCreated.
                transaction.commit();
            }
        }
    }

    private void loadTaskToViews() {
        Log.d(LOG_TAG, "loadTask()");

        // Without a map only the search box is filled below.
        if (mMap != null) {
            Log.d(LOG_TAG, "Adding all task markers");

            // Remove all other
            mMap.clear();

            // Add all other tasks
            for (Task otherTask : getOtherTasksOverlays()) {
                // Other tasks get the default marker tinted with hue 240, unlike the current
                // task's untinted marker, with titles cut to 20 characters by Util.ellipsize.
                mMap.addMarker(
                        new MarkerOptions()
                                .position(otherTask.getGeoPoint())
                                .title(Util.ellipsize(otherTask.getText(), 20, 0))
                                .icon(BitmapDescriptorFactory
                                        .defaultMarker(240.0F)));
            }
        }

        // Try to load into search view
        if (task != null && task.getAddress() != null) {
            Log.d(LOG_TAG, "Loading task address");
            // The fragment's own text watcher is detached while the saved address is written in
            // and reattached afterward.
            searchBox.removeTextChangedListener(this);
            searchBox.setText(null);
            searchBox.append(Util.getAddressString(task.getAddress()));
            searchBox.addTextChangedListener(this);

            // With focus false the camera takes the default zoom; the call also writes the address
            // and radius back into the task and notifies the activity.
            onAddressFound(task.getAddress(), task.getLocationRadius(), false);
            searchBox.dismissDropDown();
        } else {
            // A task without an address clears the box and the marker and notifies the activity
            // with a null address.
            removeTaskFromViews();
        }
    }

    /**
     * Common end point of every way of choosing a location. A null address, for example from an
     * empty place-details lookup, only hides the progress indicator and leaves the task as it was.
     */
    private void onAddressFound(final Address address, int radius, boolean focus) {
        Log.d(LOG_TAG, "onAddressFound(), mMap " + mMap);
        setProgressVisible(false);

        if (address == null) {
            Log.d(LOG_TAG, "No address found by geocoder");
        } else {
            task.setAddress(address);
            task.setLocationRadius(radius);

            // Camera and marker need both a map and a geo point from the task; otherwise only the
            // task and the activity are updated.
            if (mMap != null && task.getGeoPoint() != null) {
                Log.d(LOG_TAG, "Address set, moving camera");
                cameraTo(task.getGeoPoint(), focus);

                // The marker title falls back to the untitled string for an empty task text, else
                // the text cut to 20 characters; the snippet is the address string cut to 30.
                String text = Strings.isNullOrEmpty(task.getText()) ? getActivity()
                        .getString(R.string.untitled_task) : Util
                        .ellipsize(task.getText(), 20, 0);
                // Set as current task
                if (currentTaskMarker != null) {
                    // Only one current-task marker is kept, so the old one is removed before the
                    // new one is added.
                    currentTaskMarker.remove();
                }
                currentTaskMarker = mMap.addMarker(
                        new MarkerOptions().position(task.getGeoPoint())
                                .title(text)
                                .snippet(Util.ellipsize(
                                task.getAddressString(), 30, 0)));
                currentTaskMarker.showInfoWindow();
            }

            // The activity learns about every non-null address, whether or not a map was drawn.
            callbacks.onLocationFound(task, address, this);
            searchBox.dismissDropDown();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the dialog presentation gets a title; embedded use has no dialog window.
        Dialog dlg = getDialog();
        if (dlg != null) {
            dlg.setTitle(R.string.title_activity_loc);
        }
        Log.d(LOG_TAG, "onActivityCreated");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach()");
        // Attaching to an activity without Callbacks fails at once rather than on the first
        // location event.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity "
                    + activity.getClass()
                    + " must implement fragment's callbacks.");
        }
        callbacks = (Callbacks) activity;
    }

    @Override
    public void onClick(View v) {
        Log.d(LOG_TAG, "onClick() location remove ");
        // The remove button clears the task's location through the same path as loading a task
        // without an address.
        removeTaskFromViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(LOG_TAG, "onCreateOptionsMenu()");
        inflater.inflate(R.menu.location_menu, menu);
        searching = menu.findItem(R.id.menu_searching);
        // The progress bar inside the menu item is tinted black and starts hidden; searches show
        // it through setProgressVisible.
        Util.applyColorFilterToProgressBar(Color.BLACK,
                R.id.syncProgressIndicator, searching);

        setProgressVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        try {
            Log.d(LOG_TAG, "onCreateView()");
            setHasOptionsMenu(true);
            // MapAsyncTasks and storage are created before setTask, which may load the task and
            // read storage for marker overlays.
            asyncTasks = new MapAsyncTasks(getActivity());

            taskStorage = StorageFactory.createStorage(getActivity());
            View rootView = inflater.inflate(R.layout.fragment_location,
                    container, false);

            searchBox = (AutoCompleteTextView) rootView
                    .findViewById(R.id.locSearchTextView1);

            // Rows use location_suggesstion_item, with text1 as the text view the superclass
            // fills.
            adapter = new PlacesAutoCompleteAdapter(getActivity(),
                    R.layout.location_suggesstion_item,
                    android.R.id.text1);
            searchBox.setAdapter(adapter);
            searchBox.setOnItemClickListener(this);
            searchBox.setOnEditorActionListener(this);

            searchBox.addTextChangedListener(this);
            searchBox.setOnFocusChangeListener(this);
            searchBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rewriting an empty box with empty text fires its text-change listeners
                    // without changing the content.
                    if (searchBox.getText().length() == 0) {
                        searchBox.setText("");
                    }
                }
            });

            taskLocationBtnRemove = (ImageButton) rootView
                    .findViewById(R.id.locationReminderBtnRemove);
            taskLocationBtnRemove.setOnClickListener(this);

            // A saved instance state takes precedence over the arguments, so a location picked
            // before recreation survives; both are read through Task.fromBundle.
            Task task = Task
                    .fromBundle(savedInstanceState == null ? getArguments()
                            : savedInstanceState);
            // The map container is shown only in embedded use; the dialog holds just the search
            // box and the remove button.
            rootView.findViewById(R.id.map_fragment_container)
                    .setVisibility(asDialog() ? View.GONE : View.VISIBLE);
            // setTask runs after the views exist because loading the task writes into searchBox.
            setTask(task);

            // Show the dialog at the top of the screen
            if (asDialog()) {
                getDialog().getWindow().setGravity(Gravity.TOP);
            }
            return rootView;
        } catch (Exception e) {
            Log.e(LOG_TAG, "oncreateview", e);
            // Any setup failure is logged and rethrown unchecked, so the fragment never continues
            // without its views.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(LOG_TAG, "onDetach()");
        // A no-op replacement means results arriving from lookups after detachment call nothing on
        // the old activity and do not hit a null field.
        callbacks = new Callbacks() {
            @Override
            public void onLocationFound(Task task, Address address,
                    LocationFragment fragment) {
            }
        };
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean retVal = false;
        // && binds tighter than ||, so the event null check guards only the Enter-key test; the
        // three IME actions match even with a null event.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                || event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            setProgressVisible(true);
            Util.hideKeyboard(getActivity(), searchBox);
            searchBox.dismissDropDown();
            final String searchTerm = searchBox.getText().toString();
            // A name with a null LatLng asks the lookup to geocode text; onMapClick sends the
            // reverse, a null name with coordinates.
            Pair<String, LatLng> locAndName = new Pair<String, LatLng>(
                    searchTerm, null);
            addressFromLocTask = asyncTasks.new GetAddressFromLocationTask(
                    new AsyncTaskCallback<List<Address>>() {

                        @Override
                        public void doInBackground(List<Address> results) {

                        }

                        @Override
                        public void doPostExecute(List<Address> results) {
                            setProgressVisible(false);
                            // A null result counts as a network failure only when offline; a null
                            // result while online falls through to the no-places toast, like an
                            // empty list.
                            if (results == null && !isOnline()) {
                                Toast.makeText(getActivity(),
                                        R.string.no_internet_connection,
                                        Toast.LENGTH_LONG).show();
                            } else if (results != null && results.size() > 0) {
                                // One or more matches are offered in the results dialog, whose
                                // pick comes back through onSearchResultClicked.
                                SearchResultsDialogFragment f = SearchResultsDialogFragment
                                        .newInstance();
                                Bundle args = new Bundle();
                                args.putParcelableArrayList("results",
                                        new ArrayList<Address>(results));
                                f.setArguments(args);
                                f.show(getFm(), "SearchResults");
                            } else {
                                Toast.makeText(
                                        getActivity(),
                                        getString(R.string.no_places_found,
                                                searchTerm), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }).execute(locAndName);
            // Returning true consumes the action or key so it is not handled further.
            retVal = true;
        }
        return retVal;
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count,
            int after) {
    }

    @Override
    public void onFocusChange(View v, final boolean hasFocus) {
        Log.d(LOG_TAG, "onFocusChange() " + hasFocus);
        if (hasFocus) {
            // Focus gain calls initMap again; its tag lookup keeps a second map fragment from
            // being added, and in dialog mode it does nothing.
            initMap();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        setProgressVisible(true);
        Util.hideKeyboard(getActivity(), searchBox);
        PlaceSearchResult result = (PlaceSearchResult) parent
                .getItemAtPosition(position);
        Log.d("", "Suggestion click: " + result.toString());
        // History entries already carry an Address and apply at once; remote place results hold
        // only place and ref and need a details lookup first.
        if (result.address != null) {
            onAddressFound(result.address, getRadius(), true);
            if (asDialog()) {
                // In dialog mode a pick completes the dialog and closes it.
                dismiss();
            }
        } else {
            placeDetailsTask = asyncTasks.new GetPlaceDetails(
                    new AsyncTaskCallback<Address>() {

                        @Override
                        public void doInBackground(Address result) {

                        }

                        @Override
                        public void doPostExecute(Address result) {
                            // A null details result reaches onAddressFound too, which then only
                            // hides the progress indicator.
                            onAddressFound(result, getRadius(), true);
                            if (asDialog()) {
                                dismiss();
                            }
                        }

                    }).execute(Pair.create(result.place, result.ref));
        }
    }

    /**
     * Called when the map is clicked.
     */
    @Override
    public void onMapClick(final LatLng latLng) {
        // Only the newest tap's reverse geocoding should finish, so the previous lookup is
        // cancelled and dropped first.
        if (addressFromLocTaskFromMapClick != null) {
            addressFromLocTaskFromMapClick.cancel(true);
            addressFromLocTaskFromMapClick = null;
        }
        setProgressVisible(true);
        // A placeholder address at the tapped coordinates is applied immediately, so the marker
        // moves without waiting for the network.
        final Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, getActivity().getString(R.string.dropped_pin));
        address.setLatitude(latLng.latitude);
        address.setLongitude(latLng.longitude);
        onSearchResultClicked(address);

        Pair<String, LatLng> locAndName = new Pair<String, LatLng>(null, latLng);
        addressFromLocTaskFromMapClick = asyncTasks.new GetAddressFromLocationTask(
                new AsyncTaskCallback<List<Address>>() {

                    @Override
                    public void doInBackground(List<Address> result) {

                    }

                    @Override
                    public void doPostExecute(List<Address> result) {
                        setProgressVisible(false);
                        if (result != null && result.size() > 0) {
                            // The first match supplies only its first address line; the
                            // coordinates stay those of the tap, and the same Address object is
                            // applied again.
                            Address pickedAddress = result.get(0);
                            address.setAddressLine(0, pickedAddress.getAddressLine(0));
                            onSearchResultClicked(address);
                        }
                    }

                }).execute(locAndName);
    }

    /**
     * Needs mMapFragment set first; the map is obtained before loading so markers can be drawn.
     */
    protected void onMapCreated() {
        setUpMapIfNeeded();
        loadTaskToViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled AsyncTask does not run onPostExecute, so these lookups stop short of
        // updating views while paused; the fields keep their references.
        if (addressFromLocTask != null) {
            Log.d(LOG_TAG, "Cancelling address from loc task");
            addressFromLocTask.cancel(true);
        }

        if (placeDetailsTask != null) {
            Log.d(LOG_TAG, "Cancelling place details task");
            placeDetailsTask.cancel(true);
        }

        if (addressFromLocTaskFromMapClick != null) {
            addressFromLocTaskFromMapClick.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume()");
        // Retries getting the map on each resume in case it was not ready when the map fragment
        // first reported in.
        setUpMapIfNeeded();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole task, including an address picked since creation, goes into the bundle that
        // onCreateView reads back.
        outState.putParcelable("com.du.task.parcel", task);
    }

    /**
     * Writes the address text into the box, then applies it with focus, which keeps the current
     * zoom.
     */
    private void onSearchResultClicked(Address addr) {
        searchBox.setText(null);
        searchBox.append(Util.getAddressString(addr));
        onAddressFound(addr, getRadius(), true);
    }

    private void removeTaskFromViews() {
        // searchBox is null before onCreateView; the task is still cleared and the activity
        // notified.
        if (searchBox != null) {
            searchBox.setText(null);
            searchBox.dismissDropDown();
        }

        // A null address with radius 0 is the removed state the activity receives below.
        task.setAddress(null);
        task.setLocationRadius(0);

        if (currentTaskMarker != null) {
            currentTaskMarker.remove();
        }
        callbacks.onLocationFound(task, null, this);
    }

    private void setProgressVisible(boolean visible) {
        if (searching != null) {
            searching.setVisible(visible);
        }
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        Log.d(LOG_TAG, "setTask() " + task);
        this.task = task;
        // With a dialog or a ready map the views are filled now; otherwise the map fragment is
        // created and onMapCreated loads the task once the map exists.
        if (asDialog() || mapCreated) {
            loadTaskToViews();
        } else {
            initMap();
        }
    }

    private void setUpMap() {
        // Turns on the my-location layer, its button and zoom controls, and routes map taps to
        // onMapClick.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setOnMapClickListener(this);
    }

    private void setUpMapIfNeeded() {
        // Runs only when embedded, not yet set up and with a known map fragment; if getMap still
        // returns null, the next onResume or onMapCreated tries again.
        if (!asDialog()
                && mMap == null && mMapFragment != null) {
            Log.d(LOG_TAG, "Setup map is needed");
            // Try to obtain the map from the map fragment.
            mMap = mMapFragment.getMap();
            if (mMap != null) {
                setUpMap();
            }
        } else {
            Log.d(LOG_TAG, "Setup map is not needed");
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    /**
     * Holds either a stored address from history or a remote place given by description and
     * reference; getAddress and toString prefer the address when it is set.
     */
    public class PlaceSearchResult {
        public String place;
        public String ref;
        public Address address;

        /**
         * Convenience method to split a location string into two strings, a
         * primary address an a rest.
         * 
         * @return A pair which first is the primary and second is the rest.
         */
        public Pair<String, String> getAddress() {
            Pair<String, String> retVal;
            // Both branches split the same way: the text up to the first comma, then the rest.
            if (address != null) {
                List<String> parts = splitter.splitToList(Util
                        .getAddressString(address));
                if (parts.size() < 2) {
                    retVal = new Pair<String, String>(parts.get(0), "");
                } else {
                    retVal = new Pair<String, String>(parts.get(0), parts.get(1));
                }
            } else {
                List<String> parts = splitter.splitToList(place);
                if (parts.size() < 2) {
                    retVal = new Pair<String, String>(parts.get(0), "");
                } else {
                    retVal = new Pair<String, String>(parts.get(0), parts.get(1));
                }
            }
            return retVal;
        }

        @Override
        public String toString() {
            // Text for the drop-down and logs, taken from the address when present, else the place
            // description.
            if (address != null) {
                return Util.getAddressString(address);
            }
            return place;
        }
    }

    /**
     * A network counts as online when it is connected or still connecting; no active network means
     * offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
