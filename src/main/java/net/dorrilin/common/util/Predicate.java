/*
 * Tests one input of type T, answering true or false.
 */
package net.dorrilin.common.util;

public interface Predicate<T>
{
    boolean apply(T input);
}
