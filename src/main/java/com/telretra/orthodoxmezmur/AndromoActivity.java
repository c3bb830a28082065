package com.telretra.orthodoxmezmur;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the screens. onCreate sets the subclass's content view, then, when the toolbar is
 * enabled, makes R.id.toolbar the action bar and shows Up when a parent screen can be reached.
 * Once the subclass's onCreate has finished, the toolbar is coloured from the app theme and the
 * colours reach onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends Activity {

    private Toolbar toolbar;

    /** Tells whether an activity has a parent screen to go Up to. */
    public static class ReachabilityChecker {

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
        // Runs before setContentView(), so the subclass's layout code finds NetworkChecker
        // initialised.
        NetworkChecker.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            // toolbar stays null when the toolbar is disabled; onPostCreate checks for that, and
            // setToolbarTitle needs it set.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setActionBar(toolbar);
            // getActionBar() returns the toolbar set just above.
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Colours the toolbar from the app theme, background R.attr.colorPrimary and title the control
     * colour of R.attr.toolbar_theme, and tells the subclass.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Null when isToolbarEnabled() is false, so no colouring and no onToolbarSwatchReady call.
        if (toolbar != null) {
            int background = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            // The title colour comes from a context themed with toolbar_theme, not from the
            // activity's own theme.
            int tint = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this,
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme)));
            toolbar.setBackgroundColor(background);
            toolbar.setTitleTextColor(tint);
            onToolbarSwatchReady(background, tint);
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

    /** The toolbar colours: controlsBg its background, tint its title colour. Called after onCreate. */
    protected void onToolbarSwatchReady(int controlsBg, int tint) {
    }

    /** Sets the toolbar title (and the activity title) from a string resource. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        toolbar.setTitle(resId);
    }

    /** Whether Up can reach a parent screen; shows the Up arrow. */
    protected abstract boolean isParentReachable();

    /** Class names of the parent screens, first resolvable one is used for Up. */
    public abstract String[] getParentClassNamesArray();

    /** The first parent class of getParentClassNamesArray() that resolves, else the manifest's. */
    @Override
    public Intent getParentActivityIntent() {
        // Order matters: the first name that resolves wins. An empty array falls through to the
        // manifest parent.
        for (String name : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, name);
            // resolveActivity is null when no activity of that class is declared, so a stale name
            // is skipped.
            if (intent.resolveActivity(getPackageManager()) != null) {
                return intent;
            }
        }
        return super.getParentActivityIntent();
    }

    protected abstract boolean getHandleCustomWindowColor();

    /** Whether onCreate makes R.id.toolbar the action bar. */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Kept across a configuration change; see getLastNonConfigurationInstance(). */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Routes the platform's retain hook to the overridable one; the base keeps nothing.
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
