package com.mivorio.dev137436.app235593;

/**
 * Null-safe equality: two nulls are equal, a null and a value are not.
 */
public final class EqualityUtil {
    private EqualityUtil() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
