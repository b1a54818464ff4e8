package net.dorrilin.widget;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.melnofen.community.wcasd.R;

import org.jetbrains.annotations.Contract;

/*
 * Item for the Mash Up screen.
 */
public class MashEntry extends RelativeLayout {

	private static final int[] COLORS = { R.color.mash_green,
										  R.color.mash_turquoise,
										  R.color.mash_orange,
										  R.color.mash_blue,
								          R.color.mash_purple };
	
	/* 
	 * Returns the background color for the Mash Up entry at the given index.
	 * 
	 * @param index item index position
	 * 
	 * @return the background color
	 * 
	 */
	public @ColorRes @Contract(pure = true) static int backgroundColorForIndex(int index) {
		// Colours cycle every five entries, so index 7 gets the fourth colour, mash_blue. A
		// negative index gives a negative remainder and would fail the array lookup.
		return MashEntry.COLORS[index % MashEntry.COLORS.length];
	}
	
	public MashEntry(Context context) {
		super(context);
	}

	public MashEntry(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MashEntry(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set a 4:3 ratio
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is three quarters of the available width, for example 400 px wide gives 300
        // px high.
        int height = (int) Math.round(width * 0.75);

        // Both dimensions are forced to EXACTLY so that the parent layout cannot override the 4:3
        // ratio.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
