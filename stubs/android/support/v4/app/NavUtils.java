// Stand-in for the support library's NavUtils (support-compat; pom.xml leaves that AAR's own NavUtils out): navigates up
// by restarting the parent with CLEAR_TOP, as the real one does before API 16 (from API 16 on it hands the intent to
// Activity.navigateUpTo, which does nothing under Robolectric).
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public class NavUtils {

    public static void navigateUpTo(Activity activity, Intent upIntent) {
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(upIntent);
        activity.finish();
    }
}
