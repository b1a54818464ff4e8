package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import net.dorrilin.widget.PLViewPager;

/**
 * A pager moved only by code (setCurrentItem), never by swiping.
 */
public class NonSwipeViewPager extends PLViewPager
{
    public NonSwipeViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setPagingEnabled(false);
    }
}
