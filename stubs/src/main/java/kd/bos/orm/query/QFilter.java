// Stand-in for the host platform's API: a query condition, evaluated against stored objects.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object meets this condition and every one joined with and. */
    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if (!compare(actual)) {
            return false;
        }
        return ands.stream().allMatch(filter -> filter.test(row));
    }

    private boolean compare(Object actual) {
        switch (cp.toLowerCase()) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(v -> same(actual, v));
            case "<":
                return actual != null && order(actual, value) < 0;
            case "<=":
                return actual != null && order(actual, value) <= 0;
            case ">":
                return actual != null && order(actual, value) > 0;
            case ">=":
                return actual != null && order(actual, value) >= 0;
            default:
                // Compare types other than the ones above, such as like or is null, throw here,
                // whereas the platform's QFilter accepts them.
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        if (a != null && b != null && a.getClass() != b.getClass() && !(a instanceof Date)) {
            return a.toString().equals(b.toString());
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " "
            + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        ands.forEach(filter -> text.append(" and ").append(filter));
        return text.toString();
    }
}
