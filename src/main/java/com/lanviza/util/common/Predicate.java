package com.lanviza.util.common;

public interface Predicate<T> {

    boolean accept(T item);
}
