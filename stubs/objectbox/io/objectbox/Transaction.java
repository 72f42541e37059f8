// Stand-in for ObjectBox's Transaction (no ObjectBox native for Arm Linux is served): only a type for the cursors' signatures; the in-memory boxes open none.
package io.objectbox;

/**
 * Nothing can create one, and it has no commit, abort or close, unlike ObjectBox's Transaction.
 */
public class Transaction {
    private Transaction() {
    }
}
