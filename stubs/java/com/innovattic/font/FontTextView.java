// Stand-in for the innovattic font library's FontTextView: a TextView in the font its app:font attribute names.
package com.innovattic.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView
{
    public FontTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setTypeface(TypefaceManager.typefaceOf(attrs));
    }
}
