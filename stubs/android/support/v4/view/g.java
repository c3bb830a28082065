/*
 * Small replacement for the support library's MenuItemCompat under its shrunk name, on platform
 * classes.
 */
package android.support.v4.view;

/**
 * {@link MenuItemCompat} under the shrunk name the code calls it by.
 */
public class g extends MenuItemCompat {
}
