/*
 * Gates both touch entry points on one flag. With paging off, the pager neither takes a gesture
 * from its children nor handles touches itself.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swipe paging can be switched off; setCurrentItem still pages.
 */
public class PLViewPager extends ViewPager
{
    private boolean pagingEnabled = true;

    public PLViewPager(Context context)
    {
        super(context);
    }

    public PLViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled)
    {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Returning false here lets touches reach the page's own views.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
