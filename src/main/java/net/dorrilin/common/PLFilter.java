/*
 * Android's Filter runs performFiltering on a worker thread and publishResults on the main thread.
 * publishResults hands the kept rows and the text to the adapter.
 */
package net.dorrilin.common;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters the rows of a FilterableRecyclerViewAdapter: keeps the rows whose filter string contains
 * the text (ignoring case) and the headers that still have such a row under them.
 */
public class PLFilter<T> extends Filter
{
    public interface PLFilterable
    {
        String getFilterString();
    }

    private final FilterableRecyclerViewAdapter<T, ?> adapter;

    public PLFilter(FilterableRecyclerViewAdapter<T, ?> adapter)
    {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint)
    {
        // Null text becomes empty, and an empty text is contained in every filter string, so it
        // keeps every row that has one.
        String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
        List<T> kept = new ArrayList<>();
        T header = null;
        // Works on a copy, so the adapter's own list is only read once here.
        for (T row : new ArrayList<>(adapter.getUnfilteredRows()))
        {
            if (adapter.isHeaderRow(row))
            {
                header = row;
                continue;
            }
            PLFilterable filterable = adapter.getFilterable(row);
            String filterString = filterable == null ? null : filterable.getFilterString();
            if (filterString != null && filterString.toLowerCase(Locale.getDefault()).contains(text))
            {
                // A header is held until its first matching row and then added once, before that
                // row; a header with no match under it is dropped. Rows without a filterable or
                // filter string are never kept.
                if (header != null)
                {
                    kept.add(header);
                    header = null;
                }
                kept.add(row);
            }
        }
        FilterResults results = new FilterResults();
        results.values = kept;
        results.count = kept.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
        adapter.setFilterResults(constraint == null ? null : constraint.toString(), (List<T>) results.values);
    }
}
