/*
 * Small replacement for the support library's MenuItemCompat, on platform classes.
 */
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Action view helpers.
 */
public class MenuItemCompat {

    /** Expands the item's action view. */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    /** Collapses the item's action view. */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
