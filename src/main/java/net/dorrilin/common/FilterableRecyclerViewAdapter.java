package net.dorrilin.common;

import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.Filterable;

import net.dorrilin.common.util.RecyclerViewRow;

import java.util.List;

/**
 * A PLRecyclerViewAdapter whose rows can be replaced by filter results (from getFilter() or set
 * directly) and restored with resetFilter().
 */
public abstract class FilterableRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends PLRecyclerViewAdapter<T, VH> implements Filterable
{
    private List<T> unfilteredRows;
    private boolean currentlyFiltering;
    private PLFilter<T> filter;

    public FilterableRecyclerViewAdapter()
    {
        super();
    }

    public FilterableRecyclerViewAdapter(List<T> rows)
    {
        super(rows);
    }

    public abstract boolean isHeaderRow(T row);

    /**
     * What the filter matches a row by: the row itself or its data when either is PLFilterable.
     */
    protected PLFilter.PLFilterable getFilterable(T row)
    {
        if (row instanceof PLFilter.PLFilterable)
        {
            return (PLFilter.PLFilterable) row;
        }
        if (row instanceof RecyclerViewRow && ((RecyclerViewRow<?>) row).data instanceof PLFilter.PLFilterable)
        {
            return (PLFilter.PLFilterable) ((RecyclerViewRow<?>) row).data;
        }
        return null;
    }

    /**
     * Called whenever the shown rows or the filtering state change.
     */
    protected void onFilterUpdated()
    {
    }

    public boolean isCurrentlyFiltering()
    {
        return currentlyFiltering;
    }

    public void setCurrentlyFiltering(boolean filtering)
    {
        currentlyFiltering = filtering;
    }

    List<T> getUnfilteredRows()
    {
        return unfilteredRows != null ? unfilteredRows : rows;
    }

    public void resetFilter()
    {
        if (unfilteredRows != null)
        {
            rows = unfilteredRows;
            unfilteredRows = null;
        }
        currentlyFiltering = false;
        notifyDataSetChanged();
        onFilterUpdated();
    }

    public void setFilterResults(String constraint, List<T> results)
    {
        setFilterResults(constraint, results, false);
    }

    /**
     * Shows the results for the constraint; intermediate results keep the filtering state on.
     */
    public void setFilterResults(String constraint, List<T> results, boolean intermediate)
    {
        if (unfilteredRows == null)
        {
            unfilteredRows = rows;
        }
        rows = results;
        currentlyFiltering = intermediate;
        notifyDataSetChanged();
        onFilterUpdated();
    }

    @Override
    public Filter getFilter()
    {
        if (filter == null)
        {
            filter = new PLFilter<>(this);
        }
        return filter;
    }
}
