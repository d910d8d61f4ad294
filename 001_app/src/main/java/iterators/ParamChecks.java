/*
 * Each check returns quietly on a non-null value and throws otherwise, so callers use it as a
 * guard before the first use of a parameter or result.
 */
package iterators;

/** Null and equality checks for parameters, values and late-set properties. */
public abstract class ParamChecks {
    /** Throws a NullPointerException naming the parameter when it is null. */
    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    /** Throws a NullPointerException naming the expression when its value is null. */
    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    /**
     * Unlike the other checks, the exception thrown here carries no message.
     */
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean areEqual(Object first, Object second) {
        // Only first's equals is called, so first decides. For example, areEqual(null, "a") is
        // false and areEqual(null, null) is true.
        return first == null ? second == null : first.equals(second);
    }

    public static void throwUninitializedPropertyAccessException(String name) {
        // Always throws IllegalStateException naming the property, so a call never returns
        // normally.
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
