/*
 * Extends ScrollView to call optional listeners when scrolling reaches the bottom or top of its
 * content. Each scroll change compares the last child's bottom edge with the visible bottom, and
 * the scroll offset with zero.
 */
package com.melnofen.community.wcasd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PLScrollView extends ScrollView {

    onBottomReachedListener bottom = null;
    onTopReachedListener top = null;

    boolean atBottom = false;
    boolean atTop = true;

    @SuppressWarnings("UnusedDeclaration")
    public PLScrollView(Context context) {
        super(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public PLScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public PLScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (bottom != null) {
            // The bottom check measures against the last child.
            View view = getChildAt(getChildCount() - 1);

            // Example: child bottom 1500, view height 600 and scroll offset 900 give 1500 minus
            // 1500, so diff is 0 and the bottom listener fires; any other offset does not.
            int diff = (view.getBottom() - (getHeight() + t));

            if (diff == 0) {
                bottom.onBottomReached();
            }
        }
        // A scroll offset of 0 means the content is at its top.
        if (top != null && t == 0)
        {
            top.onTopReached();
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnBottomReachedListener(onBottomReachedListener bl) {
        bottom = bl;
    }

    public void setOnTopReachedListener(onTopReachedListener tl) {
        top = tl;
    }

    public interface onBottomReachedListener {
        void onBottomReached();
    }

    public interface onTopReachedListener {
        void onTopReached();
    }
}
