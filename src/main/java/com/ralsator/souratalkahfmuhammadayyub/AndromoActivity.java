package com.ralsator.souratalkahfmuhammadayyub;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's layout through the setContentView()
 * hook, makes the layout's R.id.toolbar the action bar and shows Up when the parent screen can be
 * reached. Up returns to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    /**
     * Tells whether an activity has a parent screen to go Up to: the parent the manifest declares
     * (android:parentActivityName) must be one of the activity's getParentClassNamesArray()
     * entries (simple names in the app package, or full class names).
     */
    public static class ParentChecker {

        /**
         * style names the navigation style; the only one used is "material" (the toolbar's Up
         * arrow), and the answer does not depend on it.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String parent = NavUtils.getParentActivityName(activity);
            if (parent == null)
                return false;

            String prefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                if (parent.equals(name) || parent.equals(prefix + name))
                    return true;
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.init(this);

        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * After the subclass's onCreate: a toolbar with a plain background colour passes that colour
     * and its theme's title colour to onToolbarSwatchReady.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable)
                onToolbarSwatchReady(((ColorDrawable) background).getColor(), ThemeResolver.getTextColor(toolbar.getContext()));
        }
    }

    /**
     * Sets the subclass's layout (setContentView(R.layout.x)). Called from onCreate, before the
     * toolbar is looked up, so the subclass's onCreate finds its views after super.onCreate.
     */
    protected abstract void setContentView();

    /**
     * Sets the action bar title, or the activity title without an action bar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    /**
     * The toolbar's background colour and title colour, once known (after onCreate). -1 means no
     * colour. Subclasses paint their controls with them.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Called when ads may be loaded after a delay. The ad stand-in (AdLoader) loads nothing late,
     * so nothing calls it in this build; subclasses reload their banner in it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu). The menus that ask for addPreferences hold their
     * R.id.preferences item already. Returns true, so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addPreferences) {
        return true;
    }

    /**
     * Up: a detail screen opened from its list goes back to it; otherwise the parent screen is
     * brought to the front (or started).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (isDetailActivity() && !isTaskRoot()) {
                finish();
            }
            else {
                NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Names of the app's activities that can be this screen's parent (R.array.activity_000_classes).
     */
    public abstract String[] getParentClassNamesArray();

    /** Screen title for analytics; this build has no analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** Screen type for analytics ("Audio", "Podcast", ...); this build has no analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the subclass colours the window itself. The base leaves the window to the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    /** A detail screen is opened from a list screen, which Up returns to. */
    protected abstract boolean isDetailActivity();

    /** Whether Up is shown and handled; subclasses ask a ParentChecker. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's R.id.toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();
}
