/*
 * Writes FavRoute entities to the ObjectBox store of the transaction it was opened in. Column ids
 * are read once from FavRouteInfo into static fields. put sends name, the routes string, the names
 * JSON and order in one native call, then puts the returned id back into the entity. routeIDs and
 * routesList are not written.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * ObjectBox cursor for FavRoute.
 */
public final class FavRouteCursor extends Cursor<FavRoute> {

    private final static FavRouteInfo.FavRouteIdGetter idGetter =
            FavRouteInfo.__ID_GETTER;

    private final static int nameColumn = FavRouteInfo.name.id;

    private final static int routesColumn = FavRouteInfo.routes.id;

    private final static int routeNamesJSONColumn =
            FavRouteInfo.routeNamesJson.id;

    private final static int orderColumn = FavRouteInfo.order.id;

    public FavRouteCursor(Transaction transaction, long cursor, BoxStore boxStore) {
        super(transaction, cursor, FavRouteInfo.INSTANCE, boxStore);
    }

    @Override
    public final long getId(FavRoute entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(FavRoute entity) {
        String name = entity.getName();

        // Each string goes with its column id only when it is non-null; a null one is sent under
        // column 0.
        int nameSlot = name != null ? nameColumn : 0;

        String routes = entity.getRoutes();

        int routesSlot = routes != null ? routesColumn : 0;

        String routeNamesJSON = entity.getRouteNamesJSON();

        int routeNamesJSONSlot = routeNamesJSON != null ? routeNamesJSONColumn : 0;

        // Native write of all properties; returns the stored id
        long id = collect313311(cursor, entity.getId(), 3,
                nameSlot, name, routesSlot, routes, routeNamesJSONSlot, routeNamesJSON, 0, null,
                orderColumn, entity.getOrder(), 0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);

        // With the stored id written back, a later put of the same object updates this record
        // instead of adding a new one.
        entity.setId(id);

        return id;
    }

    /**
     * Lets ObjectBox build a FavRouteCursor for each transaction that needs one.
     */
    static final class Factory implements io.objectbox.internal.CursorFactory<FavRoute> {

        @Override
        public Cursor<FavRoute> createCursor(Transaction transaction, long c, BoxStore boxStore) {
            return new FavRouteCursor(transaction, c, boxStore);
        }
    }
}
