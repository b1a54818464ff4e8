package net.dorrilin.common;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

/**
 * A screen around one list (android.R.id.list) with an empty text (android.R.id.empty), a
 * loading_overlay shown while the first rows load and a loading_bar while more rows load. Taps on
 * rows arrive at onItemSelected.
 */
public class PLRecyclerViewActivity extends PLActivity implements OnRecyclerViewItemSelectedListener
{
    protected ListRecyclerView listView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        onCreate(savedInstanceState, R.layout.pl_recycler_view);
    }

    /**
     * Creates the screen with a layout of its own, holding the ids of the default one.
     */
    protected void onCreate(Bundle savedInstanceState, int layoutResID)
    {
        super.onCreate(savedInstanceState);
        setContentView(layoutResID);
        listView = (ListRecyclerView) findViewById(android.R.id.list);
        emptyView = (TextView) findViewById(android.R.id.empty);
        listView.setOnItemSelectedListener(this);
        listView.setEmptyView(emptyView);
    }

    public void setAdapter(RecyclerView.Adapter adapter)
    {
        listView.setAdapter(adapter);
    }

    public RecyclerView.Adapter getAdapter()
    {
        return listView.getAdapter();
    }

    public void setEmptyText(int resID)
    {
        emptyView.setText(resID);
    }

    public void setEmptyText(CharSequence text)
    {
        emptyView.setText(text);
    }

    @Override
    public void showLoading(boolean loading)
    {
        showLoading(loading, false);
    }

    /**
     * While loading, a list that already has rows shows the loading_bar below them, else the
     * loading_overlay replaces the empty text.
     */
    public void showLoading(boolean loading, boolean hasContent)
    {
        findViewById(R.id.loading_overlay).setVisibility(loading && !hasContent ? View.VISIBLE : View.GONE);
        findViewById(R.id.loading_bar).setVisibility(loading && hasContent ? View.VISIBLE : View.GONE);
        listView.setEmptyView(loading ? null : emptyView);
    }

    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id)
    {
    }
}
