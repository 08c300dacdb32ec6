/*
 * A mutable holder that a panel fills while another thread polls its value.
 */
package com.lorbedex.installer;

public final class DynamicValue<T> {
    public T value;

    public DynamicValue(T t) {
        this.value = t;
    }
}
