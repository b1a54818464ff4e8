// Stand-in for the innovattic font library's TypefaceManager: loads "fonts/<name>.ttf" from the app's assets, cached.
package com.innovattic.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

public final class TypefaceManager
{
    private static final TypefaceManager instance = new TypefaceManager();
    private final Map<String, Typeface> typefaces = new HashMap<>();
    private Context context;

    public static TypefaceManager getInstance()
    {
        return instance;
    }

    /** Called once from the Application, as the library requires, so that fonts can be read from its assets. */
    public static void initialize(Context context)
    {
        instance.context = context.getApplicationContext();
    }

    /** The font named by the view's app:font attribute, or "opensans". */
    static Typeface typefaceOf(AttributeSet attrs)
    {
        String name = attrs == null ? null : attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "font");
        return instance.getTypeface(name == null ? "opensans" : name);
    }

    /** Null when the manager is not initialised or the asset is missing. */
    public Typeface getTypeface(String name)
    {
        if (!typefaces.containsKey(name) && context != null)
        {
            try
            {
                typefaces.put(name, Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf"));
            }
            catch (RuntimeException e)
            {
                typefaces.put(name, null);
            }
        }
        return typefaces.get(name);
    }
}
