/*
 * Describes the FavStop entity to ObjectBox in the same way as FavRouteInfo, with four properties:
 * id, name, stopId and order. Entity id 5 and property ids 1 to 4 match the FavStop block in
 * ModelBuilder.modelBytes, and buildModel registers INSTANCE.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Entity metadata and properties of {@link FavStop}.
 */
public final class FavStopInfo implements EntityInfo<FavStop> {

    /**
     * Must stay above the Property fields, which pass INSTANCE to their constructors during static
     * initialisation.
     */
    public static final FavStopInfo INSTANCE = new FavStopInfo();

    public static final Property<FavStop> id = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<FavStop> name = new Property<>(INSTANCE, 1, 2, String.class, "name");

    public static final Property<FavStop> stopId = new Property<>(INSTANCE, 2, 3, long.class, "stopId");

    public static final Property<FavStop> order = new Property<>(INSTANCE, 3, 4, int.class, "order");

    /**
     * Each Property's second constructor argument, 0 to 3, is its position in this array.
     */
    public static final Property<FavStop>[] __ALL_PROPERTIES = new Property[]{id, name, stopId, order};

    public static final Property<FavStop> __ID_PROPERTY = id;

    public static final Class<FavStop> __ENTITY_CLASS = FavStop.class;

    public static final CursorFactory<FavStop> __CURSOR_FACTORY = new FavStopCursor.Factory();

    static final FavStopIdGetter __ID_GETTER = new FavStopIdGetter();

    static final class FavStopIdGetter implements IdGetter<FavStop> {
        @Override
        public long getId(FavStop object) {
            return object.getId();
        }
    }

    @Override
    public String getEntityName() {
        return "FavStop";
    }

    @Override
    public String getDbName() {
        return "FavStop";
    }

    @Override
    public Property<FavStop> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Class<FavStop> getEntityClass() {
        return FavStop.class;
    }

    @Override
    public int getEntityId() {
        // Matches entityBuilderFavStop.id(5, ...) in ModelBuilder; another value would not line up
        // with the model bytes.
        return 5;
    }

    @Override
    public Property<FavStop>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<FavStop> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<FavStop> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

}
