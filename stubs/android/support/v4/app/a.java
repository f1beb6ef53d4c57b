// Stand-in for the support-v4 ActionBarDrawerToggle under its obfuscated name: the appcompat toggle's stand-in that also shows a drawer image.
package android.support.v4.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

public class a extends android.support.v7.app.b {

    private final Activity activity;
    private final int drawerImageRes;

    public a(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = activity;
        this.drawerImageRes = drawerImageRes;
    }

    /** Shows the drawer image as the home indicator, described by the action it performs. */
    @Override
    public void syncState() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(drawerImageRes);
        }
        super.syncState();
    }
}
