// Stand-in for ObjectBox's Box (no ObjectBox native for Arm Linux is served): keeps each object's property values in memory, by ID.
package io.objectbox;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import io.objectbox.query.QueryBuilder;
import io.objectbox.query.QueryFilter;

public class Box<T> {
    /** The stored objects of one entity: ID → property values, at each property's ordinal. */
    static final class Table {
        TreeMap<Long, Object[]> rows = new TreeMap<>();
        /** The highest ID given out or put so far; new objects get the next one. */
        long lastId;
    }

    private final BoxStore store;
    private final EntityInfo<T> info;
    private final Table table;
    private final boolean selfAssignedIds;
    private final Field[] fields;
    private final Field idField;
    private final int idOrdinal;
    private final Constructor<T> constructor;

    Box(BoxStore store, EntityInfo<T> info, Table table, boolean selfAssignedIds) {
        this.store = store;
        this.info = info;
        this.table = table;
        this.selfAssignedIds = selfAssignedIds;
        Class<T> entityClass = info.getEntityClass();
        Property<T>[] properties = info.getAllProperties();
        fields = new Field[properties.length];
        for (Property<T> property : properties) {
            fields[property.ordinal] = field(entityClass, property.name);
        }
        idOrdinal = info.getIdProperty().ordinal;
        idField = fields[idOrdinal];
        try {
            // Only a no-arg constructor works here; ObjectBox can also build entities through an
            // all-properties constructor.
            constructor = entityClass.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(entityClass + " has no no-arg constructor", e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalStateException("No field " + name + " in " + type);
    }

    public T get(long id) {
        Object[] row;
        synchronized (table) {
            store.checkOpen();
            row = table.rows.get(id);
        }
        return row == null ? null : toEntity(row);
    }

    /**
     * The objects found, in the order of the IDs; IDs not found are skipped.
     */
    public List<T> get(long[] ids) {
        List<Object[]> rows = new ArrayList<>(ids.length);
        synchronized (table) {
            store.checkOpen();
            for (long id : ids) {
                Object[] row = table.rows.get(id);
                if (row != null) {
                    rows.add(row);
                }
            }
        }
        return toEntities(rows);
    }

    public List<T> getAll() {
        List<Object[]> rows;
        synchronized (table) {
            store.checkOpen();
            rows = new ArrayList<>(table.rows.values());
        }
        return toEntities(rows);
    }

    /**
     * Stores a copy of the object's property values. An object with ID 0 is new: it gets the next ID,
     * which is also set on the object.
     */
    public long put(T entity) {
        synchronized (table) {
            store.checkOpen();
            return putRow(entity);
        }
    }

    /**
     * Puts all or, if one fails, none.
     */
    public void put(Collection<T> entities) {
        synchronized (table) {
            store.checkOpen();
            TreeMap<Long, Object[]> rows = new TreeMap<>(table.rows);
            long lastId = table.lastId;
            try {
                for (T entity : entities) {
                    putRow(entity);
                }
            } catch (RuntimeException e) {
                table.rows = rows;
                table.lastId = lastId;
                throw e;
            }
        }
    }

    private long putRow(T entity) {
        long id = info.getIdGetter().getId(entity);
        if (id == 0) {
            id = table.lastId + 1;
            setField(idField, entity, id);
        } else if (id < 0) {
            throw new IllegalArgumentException("ID may not be negative: " + id);
        } else if (!selfAssignedIds && id > table.lastId) {
            throw new IllegalArgumentException("ID is higher or equal to internal ID sequence: " + id + " (vs. "
                    + (table.lastId + 1) + "). Use ID 0 (zero) to insert new objects.");
        }
        table.lastId = Math.max(table.lastId, id);
        Object[] row = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            try {
                // Values are kept by reference, so a stored byte[] or other mutable value changed
                // later changes the row, and every read hands out that same value; ObjectBox
                // writes a copy into its database.
                row[i] = fields[i].get(entity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        table.rows.put(id, row);
        return id;
    }

    public boolean remove(long id) {
        synchronized (table) {
            store.checkOpen();
            return table.rows.remove(id) != null;
        }
    }

    public boolean remove(T entity) {
        return remove(info.getIdGetter().getId(entity));
    }

    public void removeByIds(Collection<Long> ids) {
        synchronized (table) {
            store.checkOpen();
            for (Long id : ids) {
                table.rows.remove(id);
            }
        }
    }

    public void removeAll() {
        synchronized (table) {
            store.checkOpen();
            table.rows.clear();
        }
    }

    public QueryBuilder<T> query() {
        store.checkOpen();
        return new QueryBuilder<>(this);
    }

    /**
     * For the stand-in's queries: the stored objects whose values match, sorted by the comparator
     * (then by ID), then passed through the filter if there is one.
     */
    public List<T> internalFind(Predicate<Object[]> condition, Comparator<Object[]> order, QueryFilter<T> filter) {
        List<T> found = toEntities(internalRows(condition, order));
        if (filter != null) {
            List<T> kept = new ArrayList<>(found.size());
            for (T entity : found) {
                if (filter.keep(entity)) {
                    kept.add(entity);
                }
            }
            return kept;
        }
        return found;
    }

    /**
     * For the stand-in's queries: the IDs of the stored objects whose values match, in the
     * comparator's order (then by ID).
     */
    public long[] internalFindIds(Predicate<Object[]> condition, Comparator<Object[]> order) {
        List<Object[]> rows = internalRows(condition, order);
        long[] ids = new long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Number) rows.get(i)[idOrdinal]).longValue();
        }
        return ids;
    }

    private List<Object[]> internalRows(Predicate<Object[]> condition, Comparator<Object[]> order) {
        List<Object[]> rows = new ArrayList<>();
        synchronized (table) {
            store.checkOpen();
            for (Map.Entry<Long, Object[]> entry : table.rows.entrySet()) {
                if (condition.test(entry.getValue())) {
                    rows.add(entry.getValue());
                }
            }
        }
        if (order != null) {
            // A stable sort: rows that compare equal stay in ID order.
            rows.sort(order);
        }
        return rows;
    }

    private List<T> toEntities(List<Object[]> rows) {
        List<T> entities = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            entities.add(toEntity(row));
        }
        return entities;
    }

    /**
     * A new object made with the no-arg constructor, with the stored values set on its property
     * fields; other fields keep what the constructor gives them, and so do those whose value is null.
     */
    private T toEntity(Object[] row) {
        try {
            T entity = constructor.newInstance();
            for (int i = 0; i < fields.length; i++) {
                if (row[i] != null) {
                    fields[i].set(entity, row[i]);
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create " + info.getEntityClass(), e);
        }
    }

    private static void setField(Field field, Object entity, long id) {
        try {
            if (field.getType() == Long.class) {
                field.set(entity, id);
            } else {
                field.setLong(entity, id);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
