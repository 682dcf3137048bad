// Stand-in for the host platform's ObjectConverter: converts a value to the asked type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public final class ObjectConverter {

    private ObjectConverter() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean nullable) {
        if (value == null || "".equals(value)) {
            Object zero = type == Long.class ? (Object) Long.valueOf(0L) : type == Integer.class ? (Object) Integer.valueOf(0) : null;
            return nullable ? null : (T) zero;
        }
        if (type.isInstance(value)) {
            return (T) value;
        }
        String text = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
        if (type == Long.class) {
            return (T) Long.valueOf(new BigDecimal(text).longValue());
        }
        if (type == Integer.class) {
            return (T) Integer.valueOf(new BigDecimal(text).intValue());
        }
        if (type == String.class) {
            return (T) text;
        }
        if (type == BigDecimal.class) {
            return (T) new BigDecimal(text);
        }
        return (T) value;
    }
}
