/*
 * Lets NetworkImageView measure first, then sets both sides to the measured width, or to the
 * measured height after setUseWidth(false).
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image kept square, its side taken from the measured width or height.
 */
public class SquareImageView extends NetworkImageView
{
    private boolean useWidth = true;

    public SquareImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setUseWidth(boolean useWidth)
    {
        this.useWidth = useWidth;
        // requestLayout makes the new choice take effect on the next measure.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int side = useWidth ? getMeasuredWidth() : getMeasuredHeight();
        setMeasuredDimension(side, side);
    }
}
