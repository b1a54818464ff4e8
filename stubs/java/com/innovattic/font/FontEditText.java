// Stand-in for the innovattic font library's FontEditText: an EditText in the font its app:font attribute names.
package com.innovattic.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FontEditText extends EditText
{
    public FontEditText(Context context)
    {
        this(context, null);
    }

    public FontEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setTypeface(TypefaceManager.typefaceOf(attrs));
    }
}
