/*
 * Small replacement for the support library's ContextCompat under its shrunk name, on platform
 * classes.
 */
package android.support.v4.content;

/**
 * {@link ContextCompat} under the shrunk name the code calls it by.
 */
public class c extends ContextCompat {
}
