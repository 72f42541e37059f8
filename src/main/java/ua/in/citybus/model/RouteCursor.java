/*
 * Writes Route entities into ObjectBox. Column ids are read once from RouteEntityInfo into static
 * fields. put groups the properties by kind over three native calls, then writes the stored id
 * back into the entity. Only fields with a column here reach the store.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * ObjectBox cursor for Route.
 */
public final class RouteCursor extends Cursor<Route> {

    private final static RouteEntityInfo.RouteIdGetter idGetter =
            RouteEntityInfo.idGetter;

    private final static int trackerIdColumn = RouteEntityInfo.trackerId.id;

    private final static int typeColumn = RouteEntityInfo.type.id;

    private final static int nameColumn = RouteEntityInfo.name.id;

    private final static int nameNumericColumn = RouteEntityInfo.nameNumeric.id;

    private final static int priceColumn = RouteEntityInfo.price.id;

    private final static int intervalMinColumn = RouteEntityInfo.intervalMin.id;

    private final static int intervalMaxColumn = RouteEntityInfo.intervalMax.id;

    /**
     * Filled from getDirectionSplit, the getter for midpoint.
     */
    private final static int midpointColumn = RouteEntityInfo.midpoint.id;

    private final static int pointsColumn = RouteEntityInfo.points.id;

    private final static int stopsForwardColumn =
            RouteEntityInfo.stopsForward.id;

    private final static int stopsBackwardColumn =
            RouteEntityInfo.stopsBackward.id;

    /**
     * The float columns are split: the two lengths and avgSpeed go in the last batch, price in the
     * middle one.
     */
    private final static int lengthForwardColumn =
            RouteEntityInfo.lengthForward.id;

    private final static int lengthBackwardColumn =
            RouteEntityInfo.lengthBackward.id;

    private final static int workStartColumn = RouteEntityInfo.workStart.id;

    private final static int workEndColumn = RouteEntityInfo.workEnd.id;

    private final static int descriptionColumn =
            RouteEntityInfo.description.id;

    private final static int avgSpeedColumn = RouteEntityInfo.avgSpeed.id;

    /**
     * The boolean is sent as 1 or 0.
     */
    private final static int disabledColumn = RouteEntityInfo.disabled.id;

    public RouteCursor(Transaction transaction, long cursor, BoxStore boxStore) {
        super(transaction, cursor, RouteEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(Route entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(Route entity) {
        String name = entity.getName();

        // Each string goes with its column id only when it is non-null; a null one is sent under
        // column 0. The same rule holds for the strings read further down.
        int nameSlot = name != null ? nameColumn : 0;

        String points = entity.getPoints();

        int pointsSlot = points != null ? pointsColumn : 0;

        String stopsForward = entity.getStopsForward();

        int stopsForwardSlot = stopsForward != null ? stopsForwardColumn : 0;

        String stopsBackward = entity.getStopsBackward();

        int stopsBackwardSlot = stopsBackward != null ? stopsBackwardColumn : 0;

        // Properties are written in several native batches; only the last one returns the id
        collect400000(cursor, 0, 1, nameSlot, name, pointsSlot, points, stopsForwardSlot,
                stopsForward, stopsBackwardSlot, stopsBackward);

        String workStart = entity.getWorkStart();

        int workStartSlot = workStart != null ? workStartColumn : 0;

        String workEnd = entity.getWorkEnd();

        int workEndSlot = workEnd != null ? workEndColumn : 0;

        String description = entity.getDescription();

        int descriptionSlot = description != null ? descriptionColumn : 0;

        // Middle batch: the three remaining strings, the six int fields and price. Like the first
        // batch it passes id 0, so the entity's own id reaches the store only in the last call.
        collect313311(cursor, 0, 0, workStartSlot, workStart, workEndSlot, workEnd, descriptionSlot,
                description, 0, null,
                trackerIdColumn, entity.getTrackerId(),
                typeColumn, entity.getType(),
                nameNumericColumn, entity.getNameNumeric(),
                intervalMinColumn, entity.getIntervalMin(),
                intervalMaxColumn, entity.getIntervalMax(),
                midpointColumn, entity.getDirectionSplit(), priceColumn,
                entity.getPrice(), 0, 0.0);

        // The final batch passes the entity's id and 2, writes disabled, the two lengths and avgSpeed, and
        // returns the stored id; color, selected, count and the cached shapes are never written.
        long id = collect002033(cursor, entity.getId(), 2,
                disabledColumn, entity.isDisabled() ? 1 : 0, 0,
                0, lengthForwardColumn, entity.getForwardLength(),
                lengthBackwardColumn, entity.getBackwardLength(),
                avgSpeedColumn, entity.getAvgSpeed(),
                0, 0, 0, 0, 0, 0);

        // With the stored id written back, the next put of this object updates the same record; a
        // new route with id 0 gets its first id here.
        entity.setId(id);

        return id;
    }

    /**
     * Lets ObjectBox open a RouteCursor for a given transaction and native cursor handle.
     */
    static final class RouteCursorFactory implements io.objectbox.internal.CursorFactory<Route> {

        @Override
        public Cursor<Route> createCursor(Transaction transaction, long c, BoxStore boxStore) {
            return new RouteCursor(transaction, c, boxStore);
        }
    }
}
