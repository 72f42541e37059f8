// Stand-in for ObjectBox's IdGetter (no ObjectBox native for Arm Linux is served): reads an entity's id.
package io.objectbox.internal;

public interface IdGetter<T> {
    long getId(T entity);
}
