/*
 * Checks when the rate prompt shows and what its three buttons do, then checks the ad banner on
 * the detail and location screens. The prompt depends on the run count, last-run time and
 * rate-done flag in the app preferences. Each launch builds the main activity and looks the prompt
 * up by its fragment tag, so a null result means no prompt that time. The rate tests reach a sixth
 * counted day either by launching on five earlier days or by writing a count of 5 directly.
 */
package com.du.android.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The rate prompt on the main screen, and the free build's banner on the detail and location screens. */
@RunWith(RobolectricTestRunner.class)
public class RateAndBannerTest {

    /**
     * The app's own preferences; the tests read and write its run count, last-run time and
     * rate-done flag directly.
     */
    private final SharedPreferences prefs = DuApplication.getDuPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<TaskListActivity> controller;
    private TaskListActivity activity;

    /** Starts the app a day after the last counted run; returns the rate prompt, if shown. */
    private DialogFragment launchNextDay() {
        // Two days back, so the launch falls on a later day than the last counted run whatever the
        // current time of day.
        prefs.edit().putLong(DuApplication.LAST_RUN, System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS).commit();
        return launch();
    }

    private DialogFragment launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS); // asked on an earlier day
        controller = Robolectric.buildActivity(TaskListActivity.class).setup();
        activity = controller.get();
        // Idled so the prompt, if the launch posts one, is attached before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("RateDialog");
    }

    private void click(DialogFragment rateDialog, int button) {
        rateDialog.getDialog().findViewById(button).performClick();
        // Idled so that whatever the button posts has run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sixthDayOfUseAsksToRateAndRateOpensTheStore() {
        for (int day = 1; day <= 5; day++) {
            assertNull(launchNextDay());
            // A second start the same day is not counted.
            assertNull(launch());
        }
        // Five counted days; the same-day relaunches add nothing.
        assertEquals(5, prefs.getInt(DuApplication.RUN_COUNT, 0));
        DialogFragment rateDialog = launchNextDay();
        assertNotNull(rateDialog);
        click(rateDialog, R.id.btn_rate);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.du.android", store.getDataString());
        // Rating dismisses the prompt, and no later day prompts again.
        assertNull(activity.getFragmentManager().findFragmentByTag("RateDialog"));
        assertNull(launchNextDay());
    }

    @Test
    public void laterAndCancelRestartTheCountNeverStopsIt() {
        // A count of 5 makes the next counted day the sixth, which prompts.
        prefs.edit().putInt(DuApplication.RUN_COUNT, 5).commit();
        DialogFragment rateDialog = launchNextDay();
        // Home and back while the prompt is open: it stays the only one.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        click(rateDialog, R.id.btn_rate_later);
        assertNull(activity.getFragmentManager().findFragmentByTag("RateDialog"));
        // Later resets the count to 0 without marking rating done, so the prompt can return after
        // more days.
        assertEquals(0, prefs.getInt(DuApplication.RUN_COUNT, -1));
        assertFalse(prefs.getBoolean(DuApplication.RATE_DONE, false));

        prefs.edit().putInt(DuApplication.RUN_COUNT, 5).commit();
        launchNextDay().getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling with back resets the count the same way, so the next day does not prompt.
        assertEquals(0, prefs.getInt(DuApplication.RUN_COUNT, -1));
        assertNull(launchNextDay());

        prefs.edit().putInt(DuApplication.RUN_COUNT, 5).commit();
        click(launchNextDay(), R.id.btn_rate_never);
        assertTrue(prefs.getBoolean(DuApplication.RATE_DONE, false));
        // Never sets the done flag and opens nothing, and the next day does not prompt, though the
        // count was 5 before.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(launchNextDay());
    }

    /** A tapped task opens the detail screen, its location button the location screen. */
    @Test
    public void detailAndLocationScreensShowTheBannerAndPassTheLifecycleOn() {
        StorageFactory.createStorage(RuntimeEnvironment.getApplication())
                .putTasks(new Task("Milk", null, false, new TaskList(TaskList.DEFAULT_LIST_ID)));
        launch();
        ((ViewGroup) activity.findViewById(R.id.task_list_view)).getChildAt(1).performClick();
        // The detail screen is built from the intent that the click on the list's second child
        // started.
        ActivityController<TaskDetailActivity> detail = Robolectric.buildActivity(TaskDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        detail.get().findViewById(R.id.locatationReminderBtn).performClick();
        Intent toLocation = shadowOf(detail.get()).getNextStartedActivity();
        checkBanner(detail);
        checkBanner(Robolectric.buildActivity(LocationActivity.class, toLocation).setup());
    }

    private void checkBanner(ActivityController<? extends Activity> screen) {
        AdView adView = (AdView) screen.get().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.hereWillBeBanner).getVisibility());
        // getCalls lists, in order, the AdView methods the screen called. Setup loads and resumes
        // the ad, and teardown adds pause and destroy but nothing for stop.
        assertEquals(Arrays.asList("loadAd", "resume"), adView.getCalls());
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("loadAd", "resume", "pause", "destroy"), adView.getCalls());
    }
}
