package com.mitedor.usadonm;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, makes the layout's toolbar the action bar
 * and hands the theme's colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The swatch is handed over once the subclass's onCreate has built its views, since
     * onToolbarSwatchReady colours them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int statusBarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark);
            int windowAccent = ThemeUtils.resolveColor(this, R.attr.colorAccent);
            onToolbarSwatchReady(statusBarColor, windowAccent);
        }
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Colours from the theme, -1 for one the theme does not set.
     */
    protected abstract void onToolbarSwatchReady(int statusBarColor, int windowAccent);

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * Class names relative to the package of the screens that can be this one's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public void onDelayedAdLoad() {
    }

    /**
     * Adds the items every screen has (none here); true lets the menu show.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean includeStandardItems) {
        return true;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    public static class ParentChecker {
        /**
         * True when the activity lists a parent screen other than itself.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                String prefix = activity.getPackageName() + ".";
                for (String name : names) {
                    if (!activity.getClass().getName().equals(prefix + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
