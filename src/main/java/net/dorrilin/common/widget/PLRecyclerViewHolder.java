package net.dorrilin.common.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.dorrilin.common.PLRecyclerViewAdapter;

public class PLRecyclerViewHolder extends RecyclerView.ViewHolder
{
    public PLRecyclerViewHolder(View itemView)
    {
        super(itemView);
    }

    /**
     * Whether ListRecyclerView draws a divider under this row.
     */
    public boolean shouldDecorate()
    {
        return true;
    }

    /**
     * The row after this holder's row, or null when this is the last row.
     */
    public <T> T getNextItem(PLRecyclerViewAdapter<T, ?> adapter)
    {
        int next = getAdapterPosition() + 1;
        return next > 0 && next < adapter.getItemCount() ? adapter.getRow(next) : null;
    }
}
