package net.dorrilin.common.util;

/**
 * A comparison that keeps the first non-zero result of its compare calls; nulls sort first.
 * Unlike Guava's it is mutable, so callers may ignore what compare returns.
 */
public class ComparisonChain
{
    private int result;

    public static ComparisonChain start()
    {
        return new ComparisonChain();
    }

    public <T extends Comparable<? super T>> ComparisonChain compare(T left, T right)
    {
        if (result == 0 && left != right)
        {
            result = left == null ? -1 : right == null ? 1 : left.compareTo(right);
        }
        return this;
    }

    public int result()
    {
        return result;
    }
}
