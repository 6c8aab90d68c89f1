package com.solmetro.gd.ndkproxy;

/**
 * Holds the lock that keeps calls into the native runtime from running at the same time.
 */
public final class NativeExecutionHandler {
    public static final Object nativeLock = new Object();
}
