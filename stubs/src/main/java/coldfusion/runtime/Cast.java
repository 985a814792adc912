/* Stand-in for the host server's value conversions: not the host's code, only what the bundle calls. */
package coldfusion.runtime;

import java.math.BigDecimal;
import java.util.function.Supplier;

/**
 * Converts strings, numbers, booleans and the host's value wrappers to Java types.
 */
public final class Cast {

    private Cast() {
    }

    private static Object unwrap(Object value) {
        return value instanceof Supplier ? ((Supplier<?>) value).get() : value;
    }

    private static BigDecimal number(Object value) {
        value = unwrap(value);
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // A null or a non-numeric string raises NumberFormatException.
        return new BigDecimal(String.valueOf(value).trim());
    }

    /**
     * true/yes and false/no, in any case, or a number that is true unless zero.
     */
    public static boolean _boolean(Object value) {
        value = unwrap(value);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim().toLowerCase();
        if (text.equals("true") || text.equals("yes")) {
            return true;
        }
        if (text.equals("false") || text.equals("no")) {
            return false;
        }
        return number(text).signum() != 0;
    }

    public static long _long(Object value) {
        return _long(value, false);
    }

    /**
     * @param lenient when true, a null or blank value reads as 0 instead of raising
     */
    public static long _long(Object value, boolean lenient) {
        if (lenient && (value == null || value.toString().trim().isEmpty())) {
            return 0;
        }
        return number(value).longValue();
    }

    public static int _int(Object value) {
        return number(value).intValue();
    }

    public static Object _cast(Object value, Class<?> type) {
        value = unwrap(value);
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == Boolean.class) {
            return _boolean(value);
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Integer.class) {
            return _int(value);
        }
        if (type == Long.class) {
            return _long(value);
        }
        if (type == Double.class) {
            return number(value).doubleValue();
        }
        if (type == java.math.BigInteger.class) {
            return number(value).toBigInteger();
        }
        if (type == BigDecimal.class) {
            return number(value);
        }
        throw new ClassCastException("Cannot cast " + value.getClass().getName() + " to " + type.getName());
    }
}
