/*
 * Receives the tapped row's list, holder, adapter position and item id.
 */
package net.dorrilin.common.widget;

import android.support.v7.widget.RecyclerView;

public interface OnRecyclerViewItemSelectedListener
{
    void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id);
}
