/*
 * Maps one input of type F to a result of type T.
 */
package net.dorrilin.common.util;

public interface Function<F, T>
{
    T apply(F input);
}
