package com.telretra.orthodoxmezmur;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the screens. onCreate sets the subclass's content view, then, when the toolbar is
 * enabled, makes R.id.toolbar the action bar, colours it from the app theme and shows Up when a
 * parent screen can be reached. The toolbar colours reach onToolbarSwatchReady once the
 * subclass's onCreate has finished.
 */
public abstract class AndromoActivity extends Activity {

    private Toolbar toolbar;
    /** Toolbar background (R.attr.colorPrimary) and title colour (toolbar theme); -1 none. */
    private int toolbarBackground = -1;
    private int toolbarTint = -1;

    /** Tells whether an activity has a parent screen to go Up to. */
    public static class ReachabilityChecker {

        public ReachabilityChecker() {
        }

        /**
         * True when the activity's parent intent resolves to an activity of the app. style is the
         * caller's navigation style ("material": Up in the toolbar, the only one here).
         */
        public boolean isReachable(Activity activity, String style) {
            return activity.getParentActivityIntent() != null;
        }
    }

    /** Sets the layout of the screen; called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            int background = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            if (background != 0) {
                toolbarBackground = background;
                toolbar.setBackgroundColor(background);
            }
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTint = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));
                toolbar.setTitleTextColor(toolbarTint);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            onToolbarSwatchReady(toolbarBackground, toolbarTint);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs after the subclass's onRestart has reset its ads.
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    /** Loads ads again when the screen comes back from the background. */
    public void onDelayedAdLoad() {
    }

    /**
     * The toolbar colours: controlsBg the toolbar background, tint its title colour; -1 none.
     * Called after onCreate.
     */
    protected void onToolbarSwatchReady(int controlsBg, int tint) {
    }

    /** Sets the toolbar title (and the activity title) from a string resource. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /** Whether Up can reach a parent screen; shows the Up arrow. */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the parent screens, first resolvable one is used for Up. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The first parent class of getParentClassNamesArray() that resolves, else the manifest's. */
    @Override
    public Intent getParentActivityIntent() {
        for (String name : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, name);
            if (intent.resolveActivity(getPackageManager()) != null) {
                return intent;
            }
        }
        return super.getParentActivityIntent();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Kept across a configuration change; see getLastNonConfigurationInstance(). */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * The base's step of the options menu after the subclass inflated its own. The base adds no
     * items (addBaseItems has nothing to add), so the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }
}
