/*
 * Small replacement for the support library's ArraySet, on platform classes.
 */
package android.support.v4.util;

import java.util.HashSet;

/**
 * A plain {@link HashSet} ({@code android.util.ArraySet} is final).
 */
public class ArraySet<E> extends HashSet<E> {
}
