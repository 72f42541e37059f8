// Stand-in for ObjectBox's QueryBuilder (no ObjectBox native for Arm Linux is served): collects the conditions (all must hold) and the order of an in-memory query.
package io.objectbox.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import io.objectbox.Box;
import io.objectbox.Property;

/**
 * Conditions always combine with AND, as in ObjectBox by default, but ObjectBox's or() and and()
 * are absent here; each condition is tested in Java on the Object[] row, indexed by the property's
 * ordinal.
 */
public class QueryBuilder<T> {
    private final Box<T> box;
    private final List<Predicate<Object[]>> conditions = new ArrayList<>();
    private Comparator<Object[]> order;
    private QueryFilter<T> filter;
    private boolean built;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    public Query<T> build() {
        checkNotBuilt();
        built = true;
        final List<Predicate<Object[]>> all = new ArrayList<>(conditions);
        Predicate<Object[]> condition = row -> {
            for (Predicate<Object[]> c : all) {
                if (!c.test(row)) {
                    return false;
                }
            }
            return true;
        };
        return new Query<>(box, condition, order, filter);
    }

    /** Sorts by the property, ascending; strings ignore ASCII case, nulls come first. A later order sorts within it. */
    public QueryBuilder<T> order(Property<T> property) {
        return addOrder(comparator(property, false));
    }

    /** As order(), descending; nulls still come first. */
    public QueryBuilder<T> orderDesc(Property<T> property) {
        return addOrder(comparator(property, true));
    }

    private QueryBuilder<T> addOrder(Comparator<Object[]> comparator) {
        checkNotBuilt();
        order = order == null ? comparator : order.thenComparing(comparator);
        return this;
    }

    /** Applied in Java to the objects that match the conditions, as ObjectBox does. */
    public QueryBuilder<T> filter(QueryFilter<T> filter) {
        checkNotBuilt();
        if (this.filter != null) {
            throw new IllegalStateException("A filter was already defined, you can only assign one filter");
        }
        this.filter = filter;
        return this;
    }

    public QueryBuilder<T> equal(Property<T> property, long value) {
        final int i = property.ordinal;
        return where(row -> row[i] != null && asLong(row[i]) == value);
    }

    public QueryBuilder<T> equal(Property<T> property, boolean value) {
        return equal(property, value ? 1L : 0L);
    }

    /**
     * ObjectBox also has a long form of between; here long bounds widen to double and lose
     * precision above 2^53. Both bounds are inclusive, as in ObjectBox.
     */
    public QueryBuilder<T> between(Property<T> property, double value1, double value2) {
        final int i = property.ordinal;
        return where(row -> row[i] != null && asDouble(row[i]) >= value1 && asDouble(row[i]) <= value2);
    }

    public QueryBuilder<T> in(Property<T> property, long[] values) {
        final Set<Long> set = new HashSet<>();
        for (long value : values) {
            set.add(value);
        }
        final int i = property.ordinal;
        return where(row -> row[i] != null && set.contains(asLong(row[i])));
    }

    public QueryBuilder<T> in(Property<T> property, int[] values) {
        long[] longs = new long[values.length];
        for (int j = 0; j < values.length; j++) {
            longs[j] = values[j];
        }
        return in(property, longs);
    }

    private QueryBuilder<T> where(Predicate<Object[]> condition) {
        checkNotBuilt();
        conditions.add(condition);
        return this;
    }

    private void checkNotBuilt() {
        if (built) {
            throw new IllegalStateException("This QueryBuilder has already been closed. Please use a new instance.");
        }
    }

    private static Comparator<Object[]> comparator(Property<?> property, boolean descending) {
        final int i = property.ordinal;
        return (a, b) -> {
            if (a[i] == null || b[i] == null) {
                return a[i] == null ? (b[i] == null ? 0 : -1) : 1;
            }
            return descending ? compare(b[i], a[i]) : compare(a[i], b[i]);
        };
    }

    private static int compare(Object a, Object b) {
        if (a instanceof String) {
            return compareIgnoringAsciiCase((String) a, (String) b);
        }
        if (a instanceof Float || a instanceof Double) {
            return Double.compare(asDouble(a), asDouble(b));
        }
        return Long.compare(asLong(a), asLong(b));
    }

    /** As ObjectBox orders strings by default: by UTF-16 unit, with only A-Z folded to a-z. */
    private static int compareIgnoringAsciiCase(String a, String b) {
        int n = Math.min(a.length(), b.length());
        for (int i = 0; i < n; i++) {
            int diff = foldAscii(a.charAt(i)) - foldAscii(b.charAt(i));
            if (diff != 0) {
                return diff;
            }
        }
        return a.length() - b.length();
    }

    private static int foldAscii(char c) {
        return c >= 'A' && c <= 'Z' ? c + ('a' - 'A') : c;
    }

    private static long asLong(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Character) {
            return (Character) value;
        }
        return ((Number) value).longValue();
    }

    private static double asDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return asLong(value);
    }
}
