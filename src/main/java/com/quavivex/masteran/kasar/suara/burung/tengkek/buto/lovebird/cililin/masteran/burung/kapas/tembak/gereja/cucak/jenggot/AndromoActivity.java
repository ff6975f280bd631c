/*
 * Base class for the app's screens. onCreate calls the subclass's setContentView, then shows the
 * Up arrow when the subclass enables the toolbar and an action bar exists. Whether the arrow shows
 * comes from isParentReachable. Subclasses supply the layout, the toolbar switch and the parent
 * class names, and ParentChecker turns those names into a yes or no by trying to load them.
 * Pressing Up finishes the screen instead of starting a parent. The platform's retained-instance
 * hook is forwarded to onRetainCustomNonConfigurationInstance, so subclasses override that method
 * instead.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: it sets the screen's layout and title and the action bar from the theme, with Up when
 * the screen has a parent.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a screen has a parent that Up can go to: one of its parent class names is a class of the app.
     */
    public static class ParentChecker {
        /**
         * Returns true at the first parent name that loads through the screen's class loader, and
         * false when none loads or the array is empty. The false argument loads the class without
         * running its static initialisers.
         */
        public boolean isReachable(AndromoActivity activity, String key) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(name, false, activity.getClassLoader());
                    return true;
                }
                catch (ClassNotFoundException e) {
                    // Not in this app: try the next one.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set right after super.onCreate so it is in place before the action bar is
        // touched. getActionBar returns null when the theme has no action bar, hence the null
        // check below.
        setContentView();

        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Class names of the screens that Up leads to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called with the toolbar's background and text colours once they are known; -1 for either means none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only closes this screen, which returns to whatever lies below it in the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the screen is being recreated for a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Forwarding keeps one hook for subclasses to override. The default returns null, so
        // nothing is retained across the configuration change.
        return onRetainCustomNonConfigurationInstance();
    }
}
