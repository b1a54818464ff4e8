/*
 * Adapter behind a list of stored organizations. It builds rows from Organization's sorted list,
 * which mixes Organization objects with header entries, and wraps each element as an ORGANIZATION
 * or HEADER row. View types are RowType ordinals. A header row inflates a layout that is itself
 * the text view, and an organization row shows its name and a network thumbnail. Filtering matches
 * each organization's filter string.
 */
package net.dorrilin.common;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.stmt.PreparedQuery;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored organizations under their type headers, optionally only those a query selects.
 * Filter changes go to the Delegate, which is the context of the list the adapter is attached to
 * when that context implements it.
 */
public class OrganizationRecyclerViewAdapter extends FilterableRecyclerViewAdapter<RecyclerViewRow<OrganizationRecyclerViewAdapter.RowType>, OrganizationRecyclerViewAdapter.ViewHolder>
{
    public enum RowType
    {
        HEADER, ORGANIZATION
    }

    public interface Delegate
    {
        void onFilterUpdated();
    }

    /**
     * Set on the first attach to a RecyclerView whose context implements Delegate; while it is
     * null, filter changes are not forwarded.
     */
    private Delegate delegate;

    public OrganizationRecyclerViewAdapter()
    {
        super();
    }

    public OrganizationRecyclerViewAdapter(PreparedQuery<Organization> filter)
    {
        super();
        setOrganizations(filter);
    }

    /**
     * Shows the organizations the query selects, or all of them for a null query.
     */
    public void setOrganizations(PreparedQuery<Organization> filter)
    {
        // A null query reads every stored organization, and otherwise the query selects them;
        // either way the result is sorted into a list with header entries mixed in.
        List<Object> sorted = filter == null
            ? Organization.getSortedOrgListFromOrgs(DatabaseUtil.queryForAll(Organization.class))
            : Organization.getSortedOrgList(filter);
        List<RecyclerViewRow<RowType>> newRows = new ArrayList<>();
        for (Object o : sorted)
        {
            // Anything that isn't an Organization becomes a HEADER row holding that object.
            newRows.add(RecyclerViewRow.wrap(o instanceof Organization ? RowType.ORGANIZATION : RowType.HEADER, o));
        }
        setRows(newRows);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        // A later attach never replaces a delegate already set.
        if (delegate == null && recyclerView.getContext() instanceof Delegate)
        {
            delegate = (Delegate) recyclerView.getContext();
        }
    }

    @Override
    protected void onFilterUpdated()
    {
        if (delegate != null)
        {
            delegate.onFilterUpdated();
        }
    }

    @Override
    public boolean isHeaderRow(RecyclerViewRow<RowType> row)
    {
        return row.type == RowType.HEADER;
    }

    @Override
    protected PLFilter.PLFilterable getFilterable(final RecyclerViewRow<RowType> row)
    {
        // Precondition: only ORGANIZATION rows may reach this, since a header's data is not an
        // Organization and the cast would fail.
        return new PLFilter.PLFilterable()
        {
            @Override
            public String getFilterString()
            {
                return ((Organization) row.data).getFilterString();
            }
        };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Treats viewType as a RowType ordinal; any value other than HEADER's gets the
        // organization layout.
        boolean header = viewType == RowType.HEADER.ordinal();
        View v = inflater.inflate(header ? R.layout.new_list_header : R.layout.new_list_row_oneline_leftimage_nopad, parent, false);
        return new ViewHolder(v, header);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        RecyclerViewRow<RowType> row = getRow(position);
        if (row.type == RowType.HEADER)
        {
            holder.text.setText(row.getAsCharSequence());
        }
        else
        {
            Organization org = (Organization) row.data;
            holder.text.setText(org.getName());
            // Loads through the shared image loader; the holder supplies the default and error
            // images.
            holder.image.setImageUrl(org.getThumbnail(), NetworkUtil.getSharedImageLoader());
        }
    }

    public class ViewHolder extends PLHeaderItemRecyclerViewHolder<RecyclerViewRow<RowType>>
    {
        final TextView text;
        final NetworkImageView image;

        ViewHolder(View itemView, boolean header)
        {
            super(itemView);
            // The header layout's root is itself the TextView; an organization row finds
            // android.R.id.text1 inside its layout.
            text = (TextView) (header ? itemView : itemView.findViewById(android.R.id.text1));
            // Null for header holders, so only organization rows may touch image.
            image = header ? null : (NetworkImageView) itemView.findViewById(R.id.image);
            if (image != null)
            {
                // The same drawable shows while loading and when loading fails.
                image.setDefaultImageResId(R.drawable.organization_default);
                image.setErrorImageResId(R.drawable.organization_default);
            }
        }

        @Override
        protected PLRecyclerViewAdapter<RecyclerViewRow<RowType>, ?> getAdapter()
        {
            // Lets the shared holder base class reach this adapter and its header test.
            return OrganizationRecyclerViewAdapter.this;
        }

        @Override
        protected boolean rowIsHeader(RecyclerViewRow<RowType> row)
        {
            return isHeaderRow(row);
        }
    }
}
