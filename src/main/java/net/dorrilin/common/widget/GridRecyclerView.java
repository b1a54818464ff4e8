/*
 * Builds on ListRecyclerView by overriding its layout-manager hook to return a GridLayoutManager.
 * The span count is then set once from numColumns, or else on every measure from the available
 * width.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

/**
 * A grid of android:numColumns columns, or, without it, of as many columns of android:columnWidth
 * (default 100dp) as fit the width; rows are selected as in ListRecyclerView, without dividers.
 */
public class GridRecyclerView extends ListRecyclerView
{
    private final int numColumns;
    private final int columnWidth;

    public GridRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.columnWidth, android.R.attr.numColumns });
        // Index 0 is columnWidth and index 1 is numColumns, in the order of the array above; the
        // fallback of 100 is scaled by density into pixels.
        columnWidth = a.getDimensionPixelSize(0, (int) (100 * context.getResources().getDisplayMetrics().density));
        numColumns = a.getInt(1, 0);
        a.recycle();
        setAddDividers(false);
        if (numColumns > 0)
        {
            ((GridLayoutManager) getLayoutManager()).setSpanCount(numColumns);
        }
    }

    @Override
    protected LinearLayoutManager createLayoutManager(Context context)
    {
        return new GridLayoutManager(context, 1);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        int width = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        // Padding is excluded from the width. A width of 1080 with columnWidth 300 gives 3 spans,
        // and any width narrower than one column still gives 1. A zero width leaves the span count
        // unchanged.
        if (numColumns <= 0 && width > 0)
        {
            ((GridLayoutManager) getLayoutManager()).setSpanCount(Math.max(1, width / columnWidth));
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    public int getNumColumns()
    {
        return ((GridLayoutManager) getLayoutManager()).getSpanCount();
    }
}
