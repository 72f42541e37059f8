/*
 * Describes the stored Stop entity to ObjectBox: its name, entity id, cursor factory, id getter
 * and seven persisted properties in ordinal order. The database reads these statics through the
 * EntityInfo methods, and cursors are produced by StopCursor's factory.
 */
package ua.in.citybus.model;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import io.objectbox.EntityInfo;
import io.objectbox.Property;

public final class StopInfo implements EntityInfo<Stop> {
    public final static Class<Stop> entityClass = Stop.class;
    public final static CursorFactory<Stop> cursorFactory = new StopCursor.Factory();
    final static StopIdGetter idGetter = new StopIdGetter();
    /**
     * INSTANCE must be declared before the properties, because static fields initialize in textual
     * order and each property is built with it. Placed below them, every property would receive
     * null.
     */
    public final static StopInfo INSTANCE = new StopInfo();
    /**
     * The arguments are entity info, ordinal, property id, Java type and name; only the id
     * property adds the id flag and its database name.
     */
    public final static Property<Stop> idProperty = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property<Stop> trackerIdProperty = new Property<>(INSTANCE, 1, 2, String.class, "trackerId");
    public final static Property<Stop> nameProperty = new Property<>(INSTANCE, 2, 3, String.class, "name");
    public final static Property<Stop> latProperty = new Property<>(INSTANCE, 3, 4, float.class, "lat");
    public final static Property<Stop> lngProperty = new Property<>(INSTANCE, 4, 5, float.class, "lng");
    public final static Property<Stop> routesProperty = new Property<>(INSTANCE, 5, 6, String.class, "routes");
    public final static Property<Stop> dirProperty = new Property<>(INSTANCE, 6, 7, int.class, "dir");
    /**
     * The array order matches the ordinals 0 to 6, so a new property needs a matching entry here.
     */
    public final static Property<Stop>[] allProperties = new Property[]{
        idProperty,
        trackerIdProperty,
        nameProperty,
        latProperty,
        lngProperty,
        routesProperty,
        dirProperty};
    /**
     * Same object as idProperty, and getIdProperty returns it.
     */
    public final static Property<Stop> primaryKeyProperty = idProperty;

    @Override
    public String getEntityName() {
        return "Stop";
    }

    @Override
    public String getDbName() {
        return "Stop";
    }

    @Override
    public int getEntityId() {
        return 2;
    }

    @Override
    public Property<Stop> getIdProperty() {
        return primaryKeyProperty;
    }

    @Override
    public Class<Stop> getEntityClass() {
        return entityClass;
    }

    @Override
    public CursorFactory<Stop> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<Stop> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<Stop>[] getAllProperties() {
        return allProperties;
    }

    static final class StopIdGetter implements IdGetter<Stop> {
        /**
         * Reads the id ObjectBox uses to identify a stored Stop.
         */
        public long getId(Stop object) {
            return object.getId();
        }
    }

}
