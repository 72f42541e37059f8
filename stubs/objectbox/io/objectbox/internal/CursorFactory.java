// Stand-in for ObjectBox's CursorFactory (no ObjectBox native for Arm Linux is served): the stand-in's boxes never ask it for a cursor.
package io.objectbox.internal;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public interface CursorFactory<T> {
    Cursor<T> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore);
}
