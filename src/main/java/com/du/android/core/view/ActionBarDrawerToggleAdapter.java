package com.du.android.core.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.du.android.core.R;

/**
 * Wraps one of two drawer toggles picked by platform version. Subclasses receive open and close
 * events through the two abstract hooks.
 */
public abstract class ActionBarDrawerToggleAdapter {

	private final Activity activity;
	private final DrawerLayout drawerLayout;
	private android.support.v4.app.ActionBarDrawerToggle drawerToggle;
	private android.support.v7.app.ActionBarDrawerToggle drawerToggleLollyPop;

	private boolean useLolliPop = false;

	public ActionBarDrawerToggleAdapter(Activity activity,
			DrawerLayout drawerLayout) {
		this.activity = activity;
		this.drawerLayout = drawerLayout;

		// Picked once here. Afterwards exactly one toggle field is non-null, matching useLolliPop,
		// and every delegating method below relies on that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			useLolliPop = true;
			initLolliPop();
		} else {
			init();
		}

	}

	private void init() {
		drawerToggle = new android.support.v4.app.ActionBarDrawerToggle(activity, drawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				// Super runs before the subclass hook, so the toggle has handled the close before
				// the subclass reacts.
				super.onDrawerClosed(view);
				ActionBarDrawerToggleAdapter.this.onDrawerClosed();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				ActionBarDrawerToggleAdapter.this.onDrawerOpened();
			}
		};

		// Set the drawer toggle as the DrawerListener
		drawerLayout.setDrawerListener(drawerToggle);
	}

	private void initLolliPop() {
		// Unlike init(), no drawer icon resource is passed.
		drawerToggleLollyPop = new android.support.v7.app.ActionBarDrawerToggle(activity, drawerLayout,
				R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				ActionBarDrawerToggleAdapter.this.onDrawerClosed();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				ActionBarDrawerToggleAdapter.this.onDrawerOpened();
			}
		};

		// Set the drawer toggle as the DrawerListener
		drawerLayout.setDrawerListener(drawerToggleLollyPop);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		if(useLolliPop) {
			drawerToggleLollyPop.onConfigurationChanged(newConfig);
		} else {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Delegates only to the toggle built in the constructor.
	 */
	public void syncState() {
		if(useLolliPop) {
			drawerToggleLollyPop.syncState();
		} else {
			drawerToggle.syncState();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return useLolliPop ? drawerToggleLollyPop.onOptionsItemSelected(item) : drawerToggle.onOptionsItemSelected(item);
	}

	protected abstract void onDrawerClosed();

	protected abstract void onDrawerOpened();

}
