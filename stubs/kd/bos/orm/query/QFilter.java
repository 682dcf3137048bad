// Stand-in for the host platform's QFilter: a condition evaluated on the stand-in store's rows
// (=, !=, <>, <, >, <=, >=, in, not in, like, is null, is not null; and/or; dotted paths).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"AND", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"OR", other});
        }
        return this;
    }

    public static boolean matchesAll(Collection<QFilter> filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean matches(DynamicObject row) {
        boolean result = test(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(row);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean test(DynamicObject row) {
        if ("1".equals(property) || property == null) {
            return value == null || "1".equals(String.valueOf(value));
        }
        Object actual = row.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if (cp.matches("[<>]=?") && (actual instanceof Date || value instanceof Date) && (empty(actual) || empty(value))) {
            return false; // as in SQL, a comparison with an empty date matches nothing
        }
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return compare(actual, value) > 0;
            case "<":
                return compare(actual, value) < 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return contains(actual);
            case "not in":
                return !contains(actual);
            // The value becomes a regular expression with % as any run of characters, so _ matches
            // only itself and characters such as . or ( act as regex syntax, unlike the SQL LIKE
            // the platform's filter runs as.
            case "like":
            case "ftlike":
                return actual != null && actual.toString().matches(String.valueOf(value).replace("%", ".*"));
            case "is null":
                return actual == null || "".equals(actual) || same(actual, 0L);
            case "is not null":
                return !(actual == null || "".equals(actual) || same(actual, 0L));
            default:
                throw new UnsupportedOperationException("QFilter cp " + cp);
        }
    }

    private boolean contains(Object actual) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object v : values) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b) || isZero(a) || isZero(b) || Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Number || b instanceof Number || a instanceof Date || b instanceof Date) {
            return compare(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean empty(Object o) {
        return o == null || "".equals(o);
    }

    private static boolean isZero(Object o) {
        return o instanceof Number && ((Number) o).doubleValue() == 0;
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "true".equals(o.toString()) || "1".equals(o.toString());
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            return Store.toDate(a).compareTo(Store.toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            return number(a).compareTo(number(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object o) {
        try {
            return o == null || "".equals(o) ? BigDecimal.ZERO : new BigDecimal(o.toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
