/*
 * Wires three mechanisms into one RecyclerView. An item decoration adds itemSpacing under each row
 * and draws a one-pixel divider. A child-attach listener puts the shared rowClickListener on each
 * row view as it attaches. An adapter observer shows or hides the empty view when the row count
 * changes. The layout manager comes from the overridable createLayoutManager, and the scroll and
 * find helpers cast it to LinearLayoutManager, which GridLayoutManager also satisfies.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import net.dorrilin.common.PLRecyclerViewAdapter;

/**
 * A vertical list: rows report taps to an OnRecyclerViewItemSelectedListener (disabled rows of a
 * PLRecyclerViewAdapter excepted), rows get dividers and spacing, and an empty view is shown
 * while the adapter has no rows.
 */
public class ListRecyclerView extends RecyclerView
{
    private OnRecyclerViewItemSelectedListener itemSelectedListener;
    private View emptyView;
    private boolean addDividers = true;
    private int itemSpacing;
    private final Paint dividerPaint = new Paint();

    /**
     * Only inserts, removals and full changes can change the row count, so only those are
     * observed.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver()
    {
        @Override
        public void onChanged()
        {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            updateEmptyView();
        }
    };

    private final OnClickListener rowClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ViewHolder holder = getChildViewHolder(v);
            // NO_POSITION comes back while the row's adapter position is unknown, such as during a
            // pending update, and the tap is then dropped.
            int position = holder.getAdapterPosition();
            Adapter adapter = getAdapter();
            if (itemSelectedListener == null || position == NO_POSITION
                || adapter instanceof PLRecyclerViewAdapter && !((PLRecyclerViewAdapter) adapter).isRowEnabled(position))
            {
                return;
            }
            itemSelectedListener.onItemSelected(ListRecyclerView.this, holder, position, adapter.getItemId(position));
        }
    };

    public ListRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // This runs in this constructor, so an override cannot rely on fields of its own class,
        // which are not assigned until this constructor returns.
        setLayoutManager(createLayoutManager(context));
        dividerPaint.setColor(0x1F000000);
        addItemDecoration(new ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state)
            {
                // Every row, the last one included, gets itemSpacing pixels below it; that is zero
                // until setItemSpacing is called.
                outRect.set(0, 0, 0, itemSpacing);
            }

            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, State state)
            {
                if (!addDividers)
                {
                    return;
                }
                for (int i = 0; i < parent.getChildCount(); i++)
                {
                    View child = parent.getChildAt(i);
                    ViewHolder holder = parent.getChildViewHolder(child);
                    // A row whose holder is not a PLRecyclerViewHolder always gets a divider;
                    // PLRecyclerViewHolder rows decide through shouldDecorate.
                    if (!(holder instanceof PLRecyclerViewHolder) || ((PLRecyclerViewHolder) holder).shouldDecorate())
                    {
                        // Adding translationY keeps the line under the row while it is animated;
                        // the line fills the last pixel row above the row's bottom, between the
                        // list's paddings.
                        float y = child.getBottom() + child.getTranslationY();
                        canvas.drawRect(parent.getPaddingLeft(), y - 1, parent.getWidth() - parent.getPaddingRight(), y, dividerPaint);
                    }
                }
            }
        });
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener()
        {
            @Override
            public void onChildViewAttachedToWindow(View view)
            {
                // This is set on every attach, recycled views included, so every row reports
                // through this list, and it replaces any click listener set on the row view
                // itself.
                view.setOnClickListener(rowClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view)
            {
            }
        });
    }

    protected LinearLayoutManager createLayoutManager(Context context)
    {
        return new LinearLayoutManager(context);
    }

    public void setOnItemSelectedListener(OnRecyclerViewItemSelectedListener listener)
    {
        itemSelectedListener = listener;
    }

    @Override
    public void setAdapter(Adapter adapter)
    {
        // The observer moves from the old adapter to the new one, so the old adapter no longer
        // drives the empty view.
        if (getAdapter() != null)
        {
            getAdapter().unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null)
        {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        // This also runs for a null adapter, which counts as empty.
        updateEmptyView();
    }

    /**
     * The view shown instead of an empty list, as ListView's; null hides the previous one.
     */
    public void setEmptyView(View view)
    {
        if (emptyView != null && emptyView != view)
        {
            // A replaced empty view is hidden so it is not left on screen; passing the same view
            // again leaves its visibility to updateEmptyView.
            emptyView.setVisibility(GONE);
        }
        emptyView = view;
        updateEmptyView();
    }

    private void updateEmptyView()
    {
        if (emptyView != null)
        {
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
        }
    }

    public void setAddDividers(boolean addDividers)
    {
        this.addDividers = addDividers;
        invalidateItemDecorations();
    }

    public void setItemSpacing(int pixels)
    {
        itemSpacing = pixels;
        invalidateItemDecorations();
    }

    public void scrollToPositionWithOffset(int position, int offset)
    {
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, offset);
    }

    public int findFirstVisibleItemPosition()
    {
        return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    }

    public int findLastVisibleItemPosition()
    {
        return ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
    }
}
