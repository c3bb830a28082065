/*
 * Small replacement for the support library's RecyclerView, on platform classes.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A {@link ListView} that takes a view-holder {@link Adapter} and a {@link LayoutManager}.
 */
public class RecyclerView extends ListView {

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing to do: a ListView sizes its rows itself. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Attaches the layout manager to this list. */
    public void setLayoutManager(LayoutManager layout) {
        // Only links the two; the support RecyclerView also requests a layout here.
        layout.recyclerView = this;
    }

    @Override
    public Adapter<?> getAdapter() {
        return (Adapter<?>) super.getAdapter();
    }

    /**
     * Adapter that makes each row from a view holder: the holder is created once per row view,
     * kept in the view's tag and bound again for each position the row shows. Subclasses also
     * give {@code getItem(int)}.
     */
    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

        /** Creates a holder with a new row view. */
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        /** Shows the item at the position in the holder's row. */
        public abstract void onBindViewHolder(VH holder, int position);

        /** Number of rows. */
        public abstract int getItemCount();

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public long getItemId(int position) {
            // The position, unlike the support adapter, whose default is NO_ID (-1).
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder;
            if (convertView == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holder.itemView.setTag(holder);
            } else {
                holder = (VH) convertView.getTag();
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    /**
     * Holds one row view.
     */
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * Positions the rows of the list it is attached to.
     */
    public abstract static class LayoutManager {
        /** The list set by {@link RecyclerView#setLayoutManager}. */
        RecyclerView recyclerView;
    }
}
