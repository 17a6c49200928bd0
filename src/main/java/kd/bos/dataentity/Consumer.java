/*
 * Single-method callback that takes one value and returns nothing, usable as a lambda target.
 */
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
