package ua.in.citybus.model;

import io.objectbox.a.a_2;
import io.objectbox.a.b_2;
import io.objectbox.c_2;
import io.objectbox.h;

/**
 * Describes the Route entity: its name, class, property list, id getter and cursor factory.
 */
public final class RouteEntityInfo implements c_2<Route> {
    public static final Class<Route> entityClass = Route.class;
    public static final a_2<Route> cursorFactory = new RouteCursor.RouteCursorFactory();
    static final RouteIdGetter idGetter = new RouteIdGetter();
    /**
     * This must stay above the property fields. They pass instance to their constructors, and
     * static fields initialise in order, so moving it lower would hand them null.
     */
    public static final RouteEntityInfo instance = new RouteEntityInfo();
    /**
     * The first number is the position in allProperties and the second is a separate id. Only id
     * is flagged with true, and it is reused as primaryKey.
     */
    public static final h<Route> id = new h<>(instance, 0, 1, long.class, "id", true, "id");
    public static final h<Route> trackerId = new h<>(instance, 1, 2, int.class, "trackerId");
    public static final h<Route> type = new h<>(instance, 2, 3, int.class, "type");
    public static final h<Route> name = new h<>(instance, 3, 4, String.class, "name");
    public static final h<Route> nameNumeric = new h<>(instance, 4, 5, int.class, "nameNumeric");
    public static final h<Route> price = new h<>(instance, 5, 6, float.class, "price");
    public static final h<Route> intervalMin = new h<>(instance, 6, 7, int.class, "intervalMin");
    public static final h<Route> intervalMax = new h<>(instance, 7, 8, int.class, "intervalMax");
    /**
     * midpoint has id 17 and avgSpeed has id 18, while their positions are 8 and 17. The ids do
     * not follow the positions, so keep both numbers when reordering.
     */
    public static final h<Route> midpoint = new h<>(instance, 8, 17, int.class, "midpoint");
    public static final h<Route> points = new h<>(instance, 9, 9, String.class, "points");
    public static final h<Route> stopsForward = new h<>(instance, 10, 10, String.class, "stopsForward");
    public static final h<Route> stopsBackward = new h<>(instance, 11, 11, String.class, "stopsBackward");
    public static final h<Route> lengthForward = new h<>(instance, 12, 12, float.class, "lengthForward");
    public static final h<Route> lengthBackward = new h<>(instance, 13, 13, float.class, "lengthBackward");
    public static final h<Route> workStart = new h<>(instance, 14, 14, String.class, "workStart");
    public static final h<Route> workEnd = new h<>(instance, 15, 15, String.class, "workEnd");
    public static final h<Route> description = new h<>(instance, 16, 16, String.class, "description");
    public static final h<Route> avgSpeed = new h<>(instance, 17, 18, float.class, "avgSpeed");
    /**
     * The order here must match the first constructor number of each field.
     */
    public static final h<Route>[] allProperties = {id, trackerId, type, name, nameNumeric, price, intervalMin, intervalMax, midpoint, points, stopsForward, stopsBackward, lengthForward, lengthBackward, workStart, workEnd, description, avgSpeed};
    public static final h<Route> primaryKey = id;

    @Override
    public String a() {
        return "Route";
    }

    @Override
    public Class<Route> b() {
        return entityClass;
    }

    @Override
    public int c() {
        return 3;
    }

    @Override
    public h<Route>[] d() {
        return allProperties;
    }

    @Override
    public b_2<Route> e() {
        return idGetter;
    }

    @Override
    public a_2<Route> f() {
        return cursorFactory;
    }

    static final class RouteIdGetter implements b_2<Route> {
        @Override
        public long a(Route object) {
            return object.getId();
        }
    }
}
