/* Stand-in for Confluence's API, called members only. */
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class Option<T> implements Iterable<T> {
    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException();
        }
        return value;
    }

    public T getOrElse(T other) {
        return value != null ? value : other;
    }

    /** Over the value, if there is one. */
    @Override
    public Iterator<T> iterator() {
        return value == null ? Collections.emptyIterator() : Collections.singletonList(value).iterator();
    }
}
