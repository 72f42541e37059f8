/*
 * Describes the Stop entity through c_2, using six property descriptors plus the class, the name
 * Stop, the number 2, a cursor factory and an id getter, all held in statics. Each of the methods
 * a through f returns one of these values.
 */
package ua.in.citybus.model;

import io.objectbox.a.a_2;
import io.objectbox.a.b_2;
import io.objectbox.c_2;
import io.objectbox.h;

public final class StopEntityInfo implements c_2<Stop> {
    public static final Class<Stop> entityClass = Stop.class;
    public static final a_2<Stop> cursorFactory = new StopCursor.Factory();
    static final StopIdGetter idGetter = new StopIdGetter();
    /**
     * Declared before the h fields because each of them receives instance, and statics initialise
     * in text order.
     */
    public static final StopEntityInfo instance = new StopEntityInfo();
    public static final h<Stop> id = new h<>(instance, 0, 1, long.class, "id", true, "id");
    public static final h<Stop> trackerId = new h<>(instance, 1, 2, String.class, "trackerId");
    public static final h<Stop> name = new h<>(instance, 2, 3, String.class, "name");
    public static final h<Stop> lat = new h<>(instance, 3, 4, float.class, "lat");
    public static final h<Stop> lng = new h<>(instance, 4, 5, float.class, "lng");
    public static final h<Stop> routes = new h<>(instance, 5, 6, String.class, "routes");
    /**
     * Kept in order of each field's second argument, 0 to 5. d returns this array.
     */
    public static final h<Stop>[] allProperties = {id, trackerId, name, lat, lng, routes};
    public static final h<Stop> primaryKey = id;

    @Override
    public String a() {
        return "Stop";
    }

    @Override
    public Class<Stop> b() {
        return entityClass;
    }

    @Override
    public int c() {
        return 2;
    }

    @Override
    public h<Stop>[] d() {
        return allProperties;
    }

    @Override
    public b_2<Stop> e() {
        return idGetter;
    }

    @Override
    public a_2<Stop> f() {
        return cursorFactory;
    }

    /**
     * Returns Stop.getId. e hands this getter out.
     */
    static final class StopIdGetter implements b_2<Stop> {
        @Override
        public long a(Stop object) {
            return object.getId();
        }
    }
}
