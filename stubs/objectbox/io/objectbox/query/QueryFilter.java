// Stand-in for ObjectBox's QueryFilter (no ObjectBox native for Arm Linux is served): a Java-side filter of query results.
package io.objectbox.query;

public interface QueryFilter<T> {
    boolean keep(T entity);
}
