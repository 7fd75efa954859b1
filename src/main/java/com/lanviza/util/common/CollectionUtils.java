package com.lanviza.util.common;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtils {

    /**
     * Returns a new list with the items the predicate accepts, in array order.
     */
    public static <T> List<T> filter(T[] items, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.accept(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
