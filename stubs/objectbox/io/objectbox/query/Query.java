// Stand-in for ObjectBox's Query (no ObjectBox native for Arm Linux is served): runs its conditions over the box's objects each time it is asked.
package io.objectbox.query;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import io.objectbox.Box;

/**
 * Unlike ObjectBox's Query, this keeps no native handle and has no count(), remove() or close();
 * each call below runs the box's search again.
 */
public class Query<T> {
    private final Box<T> box;
    private final Predicate<Object[]> condition;
    private final Comparator<Object[]> order;
    private final QueryFilter<T> filter;

    Query(Box<T> box, Predicate<Object[]> condition, Comparator<Object[]> order, QueryFilter<T> filter) {
        this.box = box;
        this.condition = condition;
        this.order = order;
        this.filter = filter;
    }

    public List<T> find() {
        return box.internalFind(condition, order, filter);
    }

    /** The first object in the query's order, or null. As in ObjectBox, a query with a filter can't do this. */
    public T findFirst() {
        if (filter != null) {
            throw new UnsupportedOperationException(
                    "Does not work with a filter. Only find() and forEach() support filters.");
        }
        List<T> found = box.internalFind(condition, order, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The IDs of the objects matching the conditions; as in ObjectBox, the filter is not applied. */
    public long[] findIds() {
        return box.internalFindIds(condition, order);
    }
}
