/*
 * Writes Stop entities into an ObjectBox store, using the property ids that StopInfo holds. Each
 * put makes two collect313311 calls. The first carries the three strings, dir and lat. The second
 * passes the entity id and lng, and returns the stored id. That id is written back into the
 * entity. The nested factory builds a new cursor for a given transaction.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class StopCursor extends Cursor<Stop> {
	private static final StopInfo.StopIdGetter idGetter = StopInfo.idGetter;
	private static final int trackerIdColumn = StopInfo.trackerIdProperty.id;
	private static final int nameColumn = StopInfo.nameProperty.id;
	private static final int latColumn = StopInfo.latProperty.id;
	private static final int lngColumn = StopInfo.lngProperty.id;
	private static final int routesColumn = StopInfo.routesProperty.id;
	private static final int dirColumn = StopInfo.dirProperty.id;

	public StopCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, StopInfo.INSTANCE, boxStore);
	}

	@Override
	public final long getId(Stop entity) {
		return idGetter.getId(entity);
	}

	@Override
	public final long put(Stop entity) {
		String trackerId = entity.getTrackerId();
		// A null string passes slot 0, so that property is left out of the write. The same rule
		// holds for name and routes.
		int trackerIdSlot = (trackerId != null) ? trackerIdColumn : 0;
		String name = entity.getName();
		int nameSlot = (name != null) ? nameColumn : 0;
		String routes = entity.getRoutes();
		int routesSlot = (routes != null) ? routesColumn : 0;
		collect313311(cursor, 0L, 1, trackerIdSlot, trackerId, nameSlot, name, routesSlot, routes, 0, null,
				dirColumn, entity.getDirection(), 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0,
				latColumn, entity.getLat(), 0, 0.0);
		// This call's return value is the id the store uses, so the entity takes its id from here.
		long id = collect313311(cursor, entity.getId(), 2, 0, null, 0, null, 0, null, 0, null,
				0, 0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0,
				lngColumn, entity.getLng(), 0, 0.0);
		entity.setId(id);
		return id;
	}

	/**
	 * Lets ObjectBox create a StopCursor for each transaction and native cursor handle.
	 */
	static final class Factory implements io.objectbox.internal.CursorFactory<Stop> {
		@Override
		public Cursor<Stop> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
			return new StopCursor(tx, cursor, boxStore);
		}
	}
}
