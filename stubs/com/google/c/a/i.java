// Stand-in for Guava's Objects/MoreObjects under its obfuscated name; hands on to
// com.google.common.base.Objects and com.google.common.base.MoreObjects.
package com.google.c.a;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public final class i {
    private i() {
    }

    /** equal */
    public static boolean a(Object a, Object b) {
        return Objects.equal(a, b);
    }

    /** hashCode */
    public static int a(Object... objects) {
        return Objects.hashCode(objects);
    }

    /** toStringHelper */
    public static j a(String className) {
        return new j(MoreObjects.toStringHelper(className));
    }

    /** toStringHelper */
    public static j a(Class<?> clazz) {
        return new j(MoreObjects.toStringHelper(clazz));
    }

    /** firstNonNull */
    public static <T> T b(T first, T second) {
        return MoreObjects.firstNonNull(first, second);
    }
}
