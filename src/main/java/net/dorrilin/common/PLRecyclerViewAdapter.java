package net.dorrilin.common;

import android.support.v7.widget.RecyclerView;

import net.dorrilin.common.util.RecyclerViewRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView adapter over a list of rows, a RecyclerViewRow's view type being its type. The
 * single-row changes leave the notification to the caller; setRows, addAll and clear notify a full
 * change.
 */
public abstract class PLRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
    protected List<T> rows;

    public PLRecyclerViewAdapter()
    {
        this(new ArrayList<T>());
    }

    /**
     * The list given is the backing list itself.
     */
    public PLRecyclerViewAdapter(List<T> rows)
    {
        this.rows = rows;
    }

    public T getRow(int position)
    {
        return rows.get(position);
    }

    public List<T> getRows()
    {
        return rows;
    }

    public void setRows(List<T> rows)
    {
        this.rows = rows;
        notifyDataSetChanged();
    }

    public void add(T row)
    {
        rows.add(row);
    }

    protected void add(int index, T row)
    {
        rows.add(index, row);
    }

    public void addAll(List<T> newRows)
    {
        rows.addAll(newRows);
        notifyDataSetChanged();
    }

    public boolean remove(T row)
    {
        return rows.remove(row);
    }

    public boolean removeAll(Collection<T> toRemove)
    {
        return rows.removeAll(toRemove);
    }

    public void removeRowAtIndex(int index)
    {
        rows.remove(index);
    }

    public void clear()
    {
        rows.clear();
        notifyDataSetChanged();
    }

    public boolean isEmpty()
    {
        return getItemCount() == 0;
    }

    /**
     * Whether a tap on the row is reported as a selection.
     */
    public boolean isRowEnabled(int position)
    {
        return true;
    }

    /**
     * The ordinal of the row's type for RecyclerViewRow rows, else 0.
     */
    @Override
    public int getItemViewType(int position)
    {
        T row = getRow(position);
        return row instanceof RecyclerViewRow ? ((RecyclerViewRow<?>) row).type.ordinal() : 0;
    }

    @Override
    public int getItemCount()
    {
        return rows.size();
    }
}
