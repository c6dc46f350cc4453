/*
 * Null-tolerant helpers that pick the first non-null value, hash null as zero, and compare
 * possibly null objects.
 */
package dorriria.util;

import java.util.Objects;

public class ObjectUtil {

    public static <T> T coalesce(T a, T b) {
        return a != null ? a : b;
    }

    public static int hashOf(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
