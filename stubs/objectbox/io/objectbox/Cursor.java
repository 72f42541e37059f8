// Stand-in for ObjectBox's Cursor (no ObjectBox native for Arm Linux is served): the base of the generated-style cursors, which the in-memory boxes never create.
package io.objectbox;

public abstract class Cursor<T> {
    protected final Transaction tx;
    /** The native cursor's handle. */
    protected final long cursor;
    protected final EntityInfo<T> entityInfo;
    protected final BoxStore boxStoreForEntities;

    /**
     * Only keeps its arguments; nothing native is opened through the handle, which ObjectBox's
     * cursor uses for every read and write.
     */
    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.tx = tx;
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStoreForEntities = boxStore;
    }

    protected abstract long getId(T entity);

    public abstract long put(T entity);

    // The native writers of a put. The in-memory boxes put by reflection and never create a cursor,
    // so reaching one of these means a cursor was built by hand: fail loudly rather than drop the data.

    protected static long collect313311(long cursor, long keyIfComplete, int flags,
                                        int idStr1, String valueStr1, int idStr2, String valueStr2,
                                        int idStr3, String valueStr3, int idBA1, byte[] valueBA1,
                                        int idLong1, long valueLong1, int idLong2, long valueLong2,
                                        int idLong3, long valueLong3,
                                        int idInt1, int valueInt1, int idInt2, int valueInt2,
                                        int idInt3, int valueInt3,
                                        int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
        throw noNative();
    }

    protected static long collect400000(long cursor, long keyIfComplete, int flags,
                                        int idStr1, String valueStr1, int idStr2, String valueStr2,
                                        int idStr3, String valueStr3, int idStr4, String valueStr4) {
        throw noNative();
    }

    protected static long collect002033(long cursor, long keyIfComplete, int flags,
                                        int idLong1, long valueLong1, int idLong2, long valueLong2,
                                        int idFloat1, float valueFloat1, int idFloat2, float valueFloat2,
                                        int idFloat3, float valueFloat3,
                                        int idDouble1, double valueDouble1, int idDouble2, double valueDouble2,
                                        int idDouble3, double valueDouble3) {
        throw noNative();
    }

    private static UnsupportedOperationException noNative() {
        return new UnsupportedOperationException("The in-memory ObjectBox stand-in has no native cursor: use Box");
    }
}
