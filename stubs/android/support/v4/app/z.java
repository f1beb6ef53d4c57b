// Stand-in for the support library's NavUtils under its obfuscated name: navigates up by restarting the parent with CLEAR_TOP.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public class z {

    public static void a(Activity activity, Intent upIntent) {
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(upIntent);
        activity.finish();
    }
}
