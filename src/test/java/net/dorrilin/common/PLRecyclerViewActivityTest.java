/*
 * Drives the recycler list bases through the OrgChooser screen and through a bare
 * ListRecyclerView. startChooser waits until the adapter has rows from the server. layOut measures
 * and lays out a list at 480 by 2000 pixels, so view holders exist for
 * findViewHolderForAdapterPosition. The tests check header and organization order, which rows draw
 * a divider, and that a tap finishes with the organization as the result. They also check
 * filtering, the empty view, the loading overlay, and that a click on a disabled row never reaches
 * the selection listener.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnofen.community.wcasd.OrgChooser;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list bases through OrgChooser: organizations under type headers, row selection, dividers,
 * filtering and its delegate.
 */
public class PLRecyclerViewActivityTest extends ServerTestBase
{
    private OrgChooser chooser;
    private OrganizationRecyclerViewAdapter adapter;

    private void startChooser() throws Exception
    {
        chooser = Robolectric.buildActivity(OrgChooser.class).setup().get();
        // Rows arrive from a server load, so the adapter is kept only once it has items.
        waitFor(() -> chooser.getAdapter().getItemCount() > 0);
        adapter = (OrganizationRecyclerViewAdapter) chooser.getAdapter();
    }

    private static void layOut(RecyclerView list)
    {
        // Until the list is measured and laid out it has no attached children, and
        // findViewHolderForAdapterPosition would give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    private List<String> rowTexts()
    {
        List<String> texts = new ArrayList<>();
        for (RecyclerViewRow<OrganizationRecyclerViewAdapter.RowType> row : adapter.getRows())
        {
            // Headers are prefixed with "# " so the expected lists can tell them apart from
            // organization names.
            texts.add(row.type == OrganizationRecyclerViewAdapter.RowType.HEADER ? "# " + row.data : ((Organization) row.data).getName());
        }
        return texts;
    }

    private boolean decorates(int position)
    {
        return ((PLRecyclerViewHolder) chooser.listView.findViewHolderForAdapterPosition(position)).shouldDecorate();
    }

    @Test
    public void organizationsShowUnderTheirTypeAndATapReturnsTheOrganization() throws Exception
    {
        startChooser();
        // Nine rows in all: four type headers, each followed by its organizations.
        assertEquals(Arrays.asList("# High Schools", "West County High School", "# Middle Schools", "Lincoln Middle School",
            "# Elementary Schools", "Maple Elementary School", "Oak Hill Elementary School", "# District",
            "West County Area School District"), rowTexts());
        assertEquals(View.GONE, chooser.findViewById(R.id.loading_overlay).getVisibility());

        layOut(chooser.listView);
        // Traced on these rows, an organization loses its divider only when the next row is a
        // header: 0 is a header, 1 is followed by a header, 5 by another school (divider), and 6
        // by the District header.
        assertFalse(decorates(0));
        assertFalse(decorates(1));
        assertTrue(decorates(5));
        assertFalse(decorates(6));

        // Position 3 is Lincoln Middle School, so the result must be that organization.
        chooser.listView.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Organization chosen = (Organization) shadowOf(chooser).getResultIntent().getSerializableExtra("org");
        assertEquals("Lincoln Middle School", chosen.getName());
        // The result carries the whole organization under "org" and its id again under "orgID".
        assertEquals(chosen.getId().intValue(), shadowOf(chooser).getResultIntent().getIntExtra("orgID", 0));
    }

    @Test
    public void filteringKeepsMatchesUnderTheirHeadersAndTellsTheDelegate() throws Exception
    {
        startChooser();
        // Loading is turned on before filtering, to check that finishing the filter hides the
        // overlay again.
        chooser.showLoading(true);
        chooser.onQueryTextChange("elementary");
        // The lower-case query matches regardless of case and leaves one header with its two
        // elementary schools.
        waitFor(() -> adapter.getItemCount() == 3);
        assertEquals(Arrays.asList("# Elementary Schools", "Maple Elementary School", "Oak Hill Elementary School"), rowTexts());
        assertEquals(View.GONE, chooser.findViewById(R.id.loading_overlay).getVisibility());
        layOut(chooser.listView);
        // Oak Hill is now the last row and still decorates, since no header follows it.
        assertFalse(decorates(0));
        assertTrue(decorates(1));
        assertTrue(decorates(2));

        chooser.onQueryTextChange("nothing like it");
        // With no match the adapter is empty and the empty view must be visible.
        waitFor(() -> adapter.isEmpty());
        assertEquals(View.VISIBLE, chooser.findViewById(android.R.id.empty).getVisibility());

        // Passing true as the last argument leaves the adapter reporting a filter in progress,
        // which shows the loading overlay; resetFilter clears that, restores all nine rows and
        // hides the overlay.
        adapter.setFilterResults("we", adapter.getRows(), true);
        assertTrue(adapter.isCurrentlyFiltering());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.loading_overlay).getVisibility());
        adapter.resetFilter();
        assertFalse(adapter.isCurrentlyFiltering());
        assertEquals(9, adapter.getItemCount());
        assertEquals(View.GONE, chooser.findViewById(R.id.loading_overlay).getVisibility());
    }

    @Test
    public void onlyEnabledRowsAreSelected()
    {
        final List<Integer> selected = new ArrayList<>();
        ListRecyclerView list = new ListRecyclerView(RuntimeEnvironment.getApplication(), null);
        // A two-row adapter whose first row reports itself disabled, used with no activity.
        list.setAdapter(new PLRecyclerViewAdapter<String, PLRecyclerViewHolder>(new ArrayList<>(Arrays.asList("Header", "Row")))
        {
            @Override
            public PLRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new PLRecyclerViewHolder(new TextView(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(PLRecyclerViewHolder holder, int position)
            {
                ((TextView) holder.itemView).setText(getRow(position));
            }

            @Override
            public boolean isRowEnabled(int position)
            {
                return position != 0;
            }
        });
        list.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener()
        {
            @Override
            public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id)
            {
                selected.add(position);
            }
        });
        layOut(list);
        // Child 0 is the disabled row, so only the click on child 1 reaches the listener, with
        // position 1.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList(1), selected);
    }
}
