// Stand-in for ObjectBox's BoxStore (no ObjectBox native for Arm Linux is served): keeps boxes in memory.
package io.objectbox;

import java.io.Closeable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has none of ObjectBox's transaction methods such as runInTx; each Box locks only its own table,
 * so puts to several boxes are not atomic together.
 */
public class BoxStore implements Closeable {
    /**
     * Stored objects of every store opened in this JVM, by folder and entity, so that a store opened
     * again sees what was put before it was closed.
     */
    private static final Map<String, Map<String, Box.Table>> DATA = new HashMap<>();
    private static final Set<String> OPEN = new HashSet<>();

    private final String directory;
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();
    private volatile boolean closed;

    BoxStore(String directory, Map<String, Map<String, int[]>> model, List<EntityInfo<?>> entityInfos) {
        this.directory = directory;
        Map<String, Boolean> selfAssignedIds = new HashMap<>();
        for (EntityInfo<?> info : entityInfos) {
            selfAssignedIds.put(info.getDbName(), checkModel(model, info));
        }
        synchronized (DATA) {
            if (!OPEN.add(directory)) {
                throw new IllegalStateException("Cannot open store: another BoxStore is still open for this directory: "
                        + directory);
            }
            // Nothing reaches disk: the data lives only as long as this JVM, whereas ObjectBox
            // keeps it in files in this folder.
            Map<String, Box.Table> tables = DATA.get(directory);
            if (tables == null) {
                tables = new HashMap<>();
                DATA.put(directory, tables);
            }
            for (EntityInfo<?> info : entityInfos) {
                Box.Table table = tables.get(info.getDbName());
                if (table == null) {
                    table = new Box.Table();
                    tables.put(info.getDbName(), table);
                }
                boxes.put(info.getEntityClass(), newBox(info, table, selfAssignedIds.get(info.getDbName())));
            }
        }
    }

    private <T> Box<T> newBox(EntityInfo<T> info, Box.Table table, boolean selfAssignedIds) {
        return new Box<>(this, info, table, selfAssignedIds);
    }

    /**
     * Fails as opening the real store does when the EntityInfo names an entity or property that the
     * model lacks, or when the ID property's flags are ones the native rejects.
     *
     * @return whether the entity's IDs may be set by the app (ID_SELF_ASSIGNABLE)
     */
    private static boolean checkModel(Map<String, Map<String, int[]>> model, EntityInfo<?> info) {
        Map<String, int[]> properties = model.get(info.getDbName());
        if (properties == null) {
            throw new IllegalStateException("No entity found: " + info.getDbName());
        }
        for (Property<?> property : info.getAllProperties()) {
            int[] idAndFlags = properties.get(property.dbName);
            if (idAndFlags == null) {
                throw new IllegalStateException("No property found: " + property.dbName);
            }
            if (idAndFlags[0] != property.id) {
                throw new IllegalStateException("Property " + info.getDbName() + "." + property.dbName + " has ID "
                        + property.id + " in its EntityInfo but " + idAndFlags[0] + " in the model");
            }
        }
        int[] idProperty = properties.get(info.getIdProperty().dbName);
        int flags = idProperty[1];
        if ((flags & ModelBuilder.FLAG_ID) == 0) {
            throw new IllegalStateException("ID property " + info.getDbName() + "." + info.getIdProperty().dbName
                    + " lacks the ID flag");
        }
        if ((flags & ModelBuilder.FLAG_NOT_NULL) != 0) {
            throw new IllegalStateException("Incompatible flags for ID property " + info.getDbName() + "."
                    + info.getIdProperty().dbName + ": " + ModelBuilder.FLAG_NOT_NULL);
        }
        return (flags & ModelBuilder.FLAG_ID_SELF_ASSIGNABLE) != 0;
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) {
            throw new IllegalArgumentException(entityClass + " is not a known entity");
        }
        return box;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            synchronized (DATA) {
                OPEN.remove(directory);
            }
        }
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Store is closed");
        }
    }
}
