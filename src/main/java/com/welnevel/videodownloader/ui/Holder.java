package com.welnevel.videodownloader.ui;

/**
 * Holds one object. Two holders are equal when they hold the same object.
 */
public class Holder<T> {

    private final T object;

    public Holder(T object) {
        this.object = object;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Holder && ((Holder<?>) o).object == object;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(object);
    }
}
