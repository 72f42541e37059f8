// Stand-in for ObjectBox's EntityInfo (no ObjectBox native for Arm Linux is served): an entity's metadata, read by the in-memory boxes.
package io.objectbox;

import java.io.Serializable;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public interface EntityInfo<T> extends Serializable {
    String getEntityName();

    String getDbName();

    Class<T> getEntityClass();

    int getEntityId();

    Property<T>[] getAllProperties();

    Property<T> getIdProperty();

    IdGetter<T> getIdGetter();

    /**
     * Unused by these boxes; ObjectBox's boxes make their cursors with it.
     */
    CursorFactory<T> getCursorFactory();
}
