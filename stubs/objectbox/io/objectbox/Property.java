// Stand-in for ObjectBox's Property (no ObjectBox native for Arm Linux is served): names an entity field, which the in-memory boxes read and write.
package io.objectbox;

import java.io.Serializable;

/**
 * Unlike ObjectBox's Property, this keeps no converter or custom-type class, so only the fields
 * below describe a property.
 */
public class Property<ENTITY> implements Serializable {
    public final EntityInfo<ENTITY> entity;
    /** Position in the entity's getAllProperties(); the in-memory boxes keep a stored value at this index. */
    public final int ordinal;
    public final int id;
    public final Class<?> type;
    /** The Java field's name. */
    public final String name;
    public final boolean isId;
    /** The name in the model (ModelBuilder). */
    public final String dbName;

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name) {
        this(entity, ordinal, id, type, name, false, name);
    }

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name, boolean isId,
                    String dbName) {
        this.entity = entity;
        this.ordinal = ordinal;
        this.id = id;
        this.type = type;
        this.name = name;
        this.isId = isId;
        this.dbName = dbName;
    }

    @Override
    public String toString() {
        return "Property \"" + name + "\" (ID: " + id + ")";
    }
}
