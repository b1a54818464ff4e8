package net.dorrilin.common.widget;

import android.view.View;

import net.dorrilin.common.PLRecyclerViewAdapter;

/**
 * A holder of a list with header rows: no divider is drawn under a header or above the next one.
 */
public abstract class PLHeaderItemRecyclerViewHolder<T> extends PLRecyclerViewHolder
{
    public PLHeaderItemRecyclerViewHolder(View itemView)
    {
        super(itemView);
    }

    protected abstract PLRecyclerViewAdapter<T, ?> getAdapter();

    protected abstract boolean rowIsHeader(T row);

    @Override
    public boolean shouldDecorate()
    {
        int position = getAdapterPosition();
        if (position < 0)
        {
            return false;
        }
        T next = getNextItem(getAdapter());
        return !rowIsHeader(getAdapter().getRow(position)) && (next == null || !rowIsHeader(next));
    }
}
