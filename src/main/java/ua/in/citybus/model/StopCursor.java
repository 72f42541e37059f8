package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class StopCursor extends Cursor<Stop> {
	private static final StopInfo.StopIdGetter idProperty = StopInfo.idGetter;
	private static final int trackerIdProperty = StopInfo.trackerIdProperty.id;
	private static final int nameProperty = StopInfo.nameProperty.id;
	private static final int latProperty = StopInfo.latProperty.id;
	private static final int lngProperty = StopInfo.lngProperty.id;
	private static final int routesProperty = StopInfo.routesProperty.id;
	private static final int dirProperty = StopInfo.dirProperty.id;

	public StopCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, StopInfo.INSTANCE, boxStore);
	}

	@Override
	public final long getId(Stop entity) {
		return idProperty.getId(entity);
	}

	@Override
	public final long put(Stop entity) {
		String trackerId = entity.getTrackerId();
		// A property id of 0 makes collect skip that slot, so null strings are left unwritten
		// rather than stored.
		int __id2 = (trackerId != null) ? trackerIdProperty : 0;
		String name = entity.getName();
		int __id3 = (name != null) ? nameProperty : 0;
		String routes = entity.getRoutes();
		int __id5 = (routes != null) ? routesProperty : 0;
		// Each collect call takes only one float slot, so lat and lng need two calls. The first
		// call (flag 1) sends the strings, dir and lat. The second call (flag 2) sends lng,
		// completes the put under the entity id and returns the id, which is newly assigned when
		// the entity id is 0.
		collect313311(cursor, 0L, 1, __id2, trackerId, __id3, name, __id5, routes, 0, null,
				dirProperty, entity.getDirection(), 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0,
				latProperty, entity.getLat(), 0, 0.0);
		long id = collect313311(cursor, entity.getId(), 2, 0, null, 0, null, 0, null, 0, null,
				0, 0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0,
				lngProperty, entity.getLng(), 0, 0.0);
		// The assigned id is written back so that a later put updates the same record instead of
		// inserting a new one.
		entity.setId(id);
		return id;
	}

	static final class Factory implements io.objectbox.internal.CursorFactory<Stop> {
		@Override
		public Cursor<Stop> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
			return new StopCursor(tx, cursor, boxStore);
		}
	}
}
