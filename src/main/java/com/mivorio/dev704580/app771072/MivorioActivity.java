/*
 * Gives every screen the same start: the subclass's layout is set, its toolbar becomes the action
 * bar with an up arrow when a parent is reachable, and after onPostCreate the screen is told the
 * primary colour. Each start posts a banner load one second later, which is withdrawn if the
 * screen stops first. Subclasses fill in the hooks, the track-info ones included.
 */
package com.mivorio.dev704580.app771072;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through the {@link #setContentView()} hook,
 * puts up its toolbar, tells the screen the toolbar colours and asks it to load its banner a
 * moment after it starts.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Created on the thread that builds the activity, the main thread, so the delayed load runs
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * One shared Runnable, so removeCallbacks in onStop can withdraw exactly the load that onStart
     * posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether up navigation can reach one of a screen's parent activities.
     */
    static class ParentChecker {
        /**
         * Reachable when any class named in the screen's parent list can be loaded; a screen that
         * is not a MivorioActivity, or that names no parents, gives false.
         */
        boolean isReachable(Activity activity, String flavour) {
            if (activity instanceof MivorioActivity) {
                for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar is looked up below.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar view, or a screen that turns the toolbar off, skips the
        // action bar setup entirely.
        if ((toolbar != null) && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // isParentReachable is false unless a screen overrides it, so the up arrow is off
                // by default.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has the theme's primary colour; its title colour comes from toolbar_theme.
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop so a screen stopped within the second never starts a load;
        // the next onStart posts it again.
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            // Up simply finishes this screen, returning to whatever lies beneath it rather than
            // starting the parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook: the screen sets its layout here.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has inflated its menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // Returning true lets the inflated menu be shown.
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the toolbar colour is known; -1 stands for no colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    }

    /**
     * Called a moment after the screen starts, to load its banner.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Track-info hook: ends the pending track-info request.
     */
    abstract void resetTrackInfo();

    /**
     * Track-info hook: puts the gathered track-info fields into the dialog's views.
     */
    abstract void updateTrackInfoViews();

    /**
     * Track-info hook: gets the track-info dialog ready to be shown.
     */
    abstract void prepareTrackInfoDialog();
}
