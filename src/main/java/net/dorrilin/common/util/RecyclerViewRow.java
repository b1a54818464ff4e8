/*
 * Pairs a row-type enum with the untyped object the row displays; subclasses add typed accessors
 * on top of data.
 */
package net.dorrilin.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a recycler view: its row type and the object it shows.
 */
public class RecyclerViewRow<E extends Enum<E>>
{
    public final E type;
    public Object data;

    protected RecyclerViewRow(E type, Object data)
    {
        this.type = type;
        this.data = data;
    }

    public static <E extends Enum<E>> RecyclerViewRow<E> wrap(E type, Object data)
    {
        return new RecyclerViewRow<>(type, data);
    }

    public static <E extends Enum<E>> List<RecyclerViewRow<E>> wrapList(E type, List<?> items)
    {
        // Gives every item the same type, one row per item in list order. An empty list yields an
        // empty list.
        List<RecyclerViewRow<E>> rows = new ArrayList<>();
        for (Object item : items)
        {
            rows.add(wrap(type, item));
        }
        return rows;
    }

    public Object get()
    {
        return data;
    }

    public CharSequence getAsCharSequence()
    {
        // Throws ClassCastException when data is not a CharSequence.
        return (CharSequence) data;
    }
}
