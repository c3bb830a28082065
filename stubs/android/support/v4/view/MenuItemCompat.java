/*
 * Small replacement for the support library's MenuItemCompat, on platform classes.
 */
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Action view helpers under the shrunk names the code calls.
 */
public class MenuItemCompat {

    /** Expands the item's action view (expandActionView). */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Collapses the item's action view (collapseActionView). */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
