/*
 * Recycler view rows that mix section headers with items. The constructor is private, so rows come
 * only from headerRow and itemRow, which keeps the type and data matched.
 */
package net.dorrilin.common.util;

/**
 * A row that is either a section header (a CharSequence) or an item of type T.
 */
public class HeaderItemRow<T> extends RecyclerViewRow<HeaderItemRow.RowType>
{
    public enum RowType
    {
        HEADER, ITEM
    }

    private HeaderItemRow(RowType type, Object data)
    {
        super(type, data);
    }

    public static <T> HeaderItemRow<T> headerRow(CharSequence header)
    {
        return new HeaderItemRow<>(RowType.HEADER, header);
    }

    public static <T> HeaderItemRow<T> itemRow(T item)
    {
        return new HeaderItemRow<>(RowType.ITEM, item);
    }

    public static RowType rowTypeFromOrdinal(int ordinal)
    {
        // Inverse of RowType.ordinal(): 0 gives HEADER and 1 gives ITEM. Any other value throws
        // ArrayIndexOutOfBoundsException.
        return RowType.values()[ordinal];
    }

    public CharSequence getHeader()
    {
        return isHeader() ? getAsCharSequence() : null;
    }

    @SuppressWarnings("unchecked")
    public T getItem()
    {
        // The cast is unchecked, because data is stored as Object.
        return isItem() ? (T) data : null;
    }

    public boolean isHeader()
    {
        return type == RowType.HEADER;
    }

    public boolean isItem()
    {
        return type == RowType.ITEM;
    }
}
