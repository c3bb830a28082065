/*
 * Small replacement for the support library's LinearLayoutManager, on platform classes.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Vertical layout manager; scrolls and reads the attached list.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the attached list so the row at the position is at the top. */
    public void scrollToPosition(int position) {
        // Throws when unattached; the support manager keeps the position for later.
        recyclerView.setSelection(position);
    }

    /** Position of the first row shown in full, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        int top = recyclerView.getPaddingTop();
        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
