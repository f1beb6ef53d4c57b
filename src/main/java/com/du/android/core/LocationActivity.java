/*
 * Hosts a location-picking fragment for the task carried in the launching intent, once fine or
 * coarse location permission is held. On first creation it either asks for permission or adds the
 * fragment under a fixed tag. The permission result then adds the fragment, or goes to the task
 * list when the first result is denied. That tag is how the fragment is found later: pausing
 * stores its task when non-empty, and back or up navigation hands the task to the detail screen.
 * Ads and analytics follow the lifecycle callbacks.
 */
package com.du.android.core;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.du.android.core.model.Task;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.util.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;

public class LocationActivity
    extends Activity implements LocationFragment.Callbacks {

  private static final String LOG_TAG = "LocationActivity";

  private AdView adView;

  /**
   * Replace keeps a single fragment in the container, and the tag is what goBack and onPause look
   * it up by.
   */
  private void addLocationFragment(LocationFragment locFrag, Task task) {
    Log.d(LOG_TAG, "LocationFragment is not added, adding now...");
    Util.addTaskArgument(task, locFrag);
    getFragmentManager().beginTransaction()
        .replace(R.id.location_container, locFrag,
            "com.du.locationFragmentRef").commit();
  }

  /**
   * Shared by back press and the home button. If no fragment has been added yet, for example while
   * permission is pending, the intent carries no task extra.
   */
  private void goBack() {
    LocationFragment locFrag = (LocationFragment)getFragmentManager()
        .findFragmentByTag("com.du.locationFragmentRef");

    Intent upIntent = new Intent(this, TaskDetailActivity.class);
    if (locFrag != null) {
      upIntent.putExtra("com.du.task.parcel", locFrag.getTask());
    }
    NavUtils.navigateUpTo(this, upIntent);
  }

  private void initLocFrag() {
    addLocationFragment(new LocationFragment(), Task.fromIntent(getIntent()));
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
  }

  @Override
  public void onBackPressed() {
    goBack();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Util.onActivityCreateSetTheme(this);
    setContentView(R.layout.activity_location);

    getActionBar().setDisplayHomeAsUpEnabled(true);

    adView = AdManager.loadAds(this);

    // On recreation the fragment manager restores the tagged fragment itself, so nothing is added
    // or requested here.
    if (savedInstanceState == null) {
      // Permission is requested only when neither permission is granted; holding either one goes
      // straight to the fragment.
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
          != PackageManager.PERMISSION_GRANTED
          && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
        }, 38);
      } else {
        initLocFrag();
      }
    }
  }

  @Override
  protected void onDestroy() {
    AdManager.onLifecycle(adView, AdManager.AdLifecycle.DESTROY);
    super.onDestroy();
  }

  @Override
  public void onLocationFound(Task locTask, Address addr, LocationFragment locFrag) {}

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        goBack();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    AdManager.onLifecycle(adView, AdManager.AdLifecycle.PAUSE);
    super.onPause();
    // Saving on every pause keeps edits stored even if the activity is then destroyed; null or
    // empty tasks are not written.
    LocationFragment locFrag = (LocationFragment)getFragmentManager()
        .findFragmentByTag("com.du.locationFragmentRef");
    if (locFrag != null) {
      Task task = locFrag.getTask();
      if (task != null && !task.isEmpty()) {
        StorageFactory.createStorage(this).putTasks(task);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Only the first result, fine location given the request order, is checked. An empty result
    // array or another request code falls through to the else branch and still adds the fragment.
    if (requestCode == 38
        && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
      Toast.makeText(this,
          "Location based reminders require 'location' permissions to work",
          Toast.LENGTH_SHORT).show();
      Intent upIntent = new Intent(this, TaskListActivity.class);
      upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(upIntent);
    } else {
      initLocFrag();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    AdManager.onLifecycle(adView, AdManager.AdLifecycle.RESUME);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Analytics start here is paired with the stop in onStop.
    EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EasyTracker.getInstance(this).activityStop(this);
  }
}
