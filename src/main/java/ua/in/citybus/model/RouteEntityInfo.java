/*
 * Describes the Route entity to ObjectBox: its class, name, entity id, cursor factory, id getter
 * and one Property per stored field. Everything lives in static fields built during class
 * initialisation, and each EntityInfo getter returns one of them. allProperties and primaryKey
 * must stay in step with the Property declarations.
 */
package ua.in.citybus.model;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.EntityInfo;
import io.objectbox.Property;

public final class RouteEntityInfo implements EntityInfo<Route> {
    public static final Class<Route> entityClass = Route.class;
    public static final CursorFactory<Route> cursorFactory = new RouteCursor.RouteCursorFactory();
    static final RouteIdGetter idGetter = new RouteIdGetter();
    /**
     * instance must come before the Property fields, which pass it to their constructors. Statics
     * initialise in text order, so moving it below them would hand them null.
     */
    public static final RouteEntityInfo instance = new RouteEntityInfo();
    /**
     * The arguments are the owning info, the property's position, its property id, the Java type
     * and the field name. Only id also passes true and a database name. The two numbers are
     * independent: midpoint sits at position 8 with id 17.
     */
    public static final Property<Route> id = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public static final Property<Route> trackerId = new Property<>(instance, 1, 2, int.class, "trackerId");
    public static final Property<Route> type = new Property<>(instance, 2, 3, int.class, "type");
    public static final Property<Route> name = new Property<>(instance, 3, 4, String.class, "name");
    public static final Property<Route> nameNumeric = new Property<>(instance, 4, 5, int.class, "nameNumeric");
    public static final Property<Route> price = new Property<>(instance, 5, 6, float.class, "price");
    public static final Property<Route> intervalMin = new Property<>(instance, 6, 7, int.class, "intervalMin");
    public static final Property<Route> intervalMax = new Property<>(instance, 7, 8, int.class, "intervalMax");
    public static final Property<Route> midpoint = new Property<>(instance, 8, 17, int.class, "midpoint");
    public static final Property<Route> points = new Property<>(instance, 9, 9, String.class, "points");
    public static final Property<Route> stopsForward = new Property<>(instance, 10, 10, String.class, "stopsForward");
    public static final Property<Route> stopsBackward = new Property<>(instance, 11, 11, String.class, "stopsBackward");
    public static final Property<Route> lengthForward = new Property<>(instance, 12, 12, float.class, "lengthForward");
    public static final Property<Route> lengthBackward = new Property<>(instance, 13, 13, float.class, "lengthBackward");
    public static final Property<Route> workStart = new Property<>(instance, 14, 14, String.class, "workStart");
    public static final Property<Route> workEnd = new Property<>(instance, 15, 15, String.class, "workEnd");
    public static final Property<Route> description = new Property<>(instance, 16, 16, String.class, "description");
    public static final Property<Route> avgSpeed = new Property<>(instance, 17, 18, float.class, "avgSpeed");
    public static final Property<Route> disabled = new Property<>(instance, 18, 19, boolean.class, "disabled");
    /**
     * Listed in position order, so each entry's index equals its second constructor argument, from
     * id at 0 to disabled at 18.
     */
    public static final Property<Route>[] allProperties = new Property[]{id, trackerId, type, name, nameNumeric, price, intervalMin, intervalMax, midpoint, points, stopsForward, stopsBackward, lengthForward, lengthBackward, workStart, workEnd, description, avgSpeed, disabled};
    /**
     * getIdProperty returns this, so the id property also serves as the primary key.
     */
    public static final Property<Route> primaryKey = id;

    @Override
    public String getEntityName() {
        return "Route";
    }

    @Override
    public String getDbName() {
        return "Route";
    }

    @Override
    public Class<Route> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getEntityId() {
        return 3;
    }

    @Override
    public Property<Route>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Property<Route> getIdProperty() {
        return primaryKey;
    }

    @Override
    public IdGetter<Route> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<Route> getCursorFactory() {
        return cursorFactory;
    }

    /**
     * Gives the store each Route's key through Route.getId.
     */
    static final class RouteIdGetter implements IdGetter<Route> {
        @Override
        public long getId(Route object) {
            return object.getId();
        }
    }
}
