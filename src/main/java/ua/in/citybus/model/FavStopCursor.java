/*
 * Writes FavStop entities to ObjectBox in one native call per put. name, stopId and order go under
 * their column ids, and the returned id is put back into the entity.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * ObjectBox cursor for FavStop.
 */
public final class FavStopCursor extends Cursor<FavStop> {

    private final static FavStopInfo.FavStopIdGetter idGetter =
            FavStopInfo.__ID_GETTER;

    private final static int nameColumn = FavStopInfo.name.id;

    private final static int stopIdColumn = FavStopInfo.stopId.id;

    private final static int orderColumn = FavStopInfo.order.id;

    public FavStopCursor(Transaction transaction, long cursor, BoxStore boxStore) {
        super(transaction, cursor, FavStopInfo.INSTANCE, boxStore);
    }

    @Override
    public final long getId(FavStop entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(FavStop entity) {
        String name = entity.getName();

        // The name goes with its column id only when it is non-null; a null name is sent under
        // column 0.
        int nameSlot = name != null ? nameColumn : 0;

        // Native write of all properties; returns the stored id
        long id = collect313311(cursor, entity.getId(), 3,
                nameSlot, name, 0, null, 0, null, 0, null,
                stopIdColumn, entity.getStopId(), orderColumn,
                entity.getOrder(), 0, 0L,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);

        // Without this, the object keeps its old id, and a second put of a new stop would store it
        // again as another record.
        entity.setId(id);

        return id;
    }

    /**
     * Called by ObjectBox to make a cursor for each transaction.
     */
    static final class Factory implements io.objectbox.internal.CursorFactory<FavStop> {

        @Override
        public Cursor<FavStop> createCursor(Transaction transaction, long c, BoxStore boxStore) {
            return new FavStopCursor(transaction, c, boxStore);
        }
    }
}
