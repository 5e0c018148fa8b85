/*
 * Wraps one arbitrary object so that equality and hashing delegate to it. The static helpers map
 * null to null in both directions, so optional values can be wrapped and unwrapped without checks.
 */
package android.support.v4.g;

public final class v {
    public final Object a;

    public v(Object value) {
        this.a = value;
    }

    static v a(Object value) {
        if (value == null) {
            return null;
        }
        return new v(value);
    }

    static Object a(v wrapper) {
        if (wrapper == null) {
            return null;
        }
        return wrapper.a;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Requires exactly the same class, so a subclass never matches. Two wrappers of null count
        // as equal.
        if ((other != null) && (this.getClass() == other.getClass())) {
            v that = (v) other;
            if (this.a != null) {
                return this.a.equals(that.a);
            }
            return that.a == null;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (this.a != null) {
            return this.a.hashCode();
        }
        return 0;
    }
}
