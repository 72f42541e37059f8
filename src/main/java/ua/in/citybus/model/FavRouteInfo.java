/*
 * Describes the FavRoute entity to ObjectBox through the shared INSTANCE: one Property per stored
 * field, the id property, a cursor factory and an id getter. The entity id 7 and property ids 1 to
 * 5 given here match the FavRoute block in ModelBuilder.modelBytes, and buildModel registers
 * INSTANCE with the store builder.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Entity metadata and properties of {@link FavRoute}.
 */
public final class FavRouteInfo implements EntityInfo<FavRoute> {

    /**
     * Declared before the Property fields because static fields initialise in text order and each
     * Property is built with INSTANCE; placed below them, they would receive null.
     */
    public static final FavRouteInfo INSTANCE = new FavRouteInfo();

    /**
     * Arguments are the owning entity, the position in __ALL_PROPERTIES, the model property id,
     * the Java type and the name; the extra true and name mark this as the id property.
     */
    public static final Property<FavRoute> id = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<FavRoute> name = new Property<>(INSTANCE, 1, 2, String.class, "name");

    public static final Property<FavRoute> routes = new Property<>(INSTANCE, 2, 3, String.class, "routes");

    /**
     * The property name keeps the spelling routeNamesJSON used in ModelBuilder, which differs from
     * the Java field name.
     */
    public static final Property<FavRoute> routeNamesJson = new Property<>(INSTANCE, 3, 4, String.class, "routeNamesJSON");

    public static final Property<FavRoute> order = new Property<>(INSTANCE, 4, 5, int.class, "order");

    public static final Property<FavRoute>[] __ALL_PROPERTIES = new Property[]{id, name, routes, routeNamesJson, order};

    public static final Property<FavRoute> __ID_PROPERTY = id;

    public static final Class<FavRoute> __ENTITY_CLASS = FavRoute.class;

    public static final CursorFactory<FavRoute> __CURSOR_FACTORY = new FavRouteCursor.Factory();

    static final FavRouteIdGetter __ID_GETTER = new FavRouteIdGetter();

    static final class FavRouteIdGetter implements IdGetter<FavRoute> {
        @Override
        public long getId(FavRoute object) {
            return object.getId();
        }
    }

    @Override
    public String getEntityName() {
        return "FavRoute";
    }

    @Override
    public String getDbName() {
        return "FavRoute";
    }

    @Override
    public Property<FavRoute> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Class<FavRoute> getEntityClass() {
        return FavRoute.class;
    }

    @Override
    public int getEntityId() {
        // Must equal the id(7, ...) given to the FavRoute entity in ModelBuilder.modelBytes.
        return 7;
    }

    @Override
    public Property<FavRoute>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<FavRoute> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<FavRoute> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

}
