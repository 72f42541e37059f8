// Stand-in for ObjectBox's BoxStoreBuilder (no ObjectBox native for Arm Linux is served): opens an in-memory BoxStore named like the real store's folder.
package io.objectbox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BoxStoreBuilder {
    private static final String DEFAULT_NAME = "objectbox";

    private final byte[] model;
    private final List<EntityInfo<?>> entityInfoList = new ArrayList<>();
    private Object context;
    private String name;

    public BoxStoreBuilder(byte[] model) {
        if (model == null) {
            throw new IllegalArgumentException("Model may not be null");
        }
        this.model = model;
    }

    public void entity(EntityInfo<?> entityInfo) {
        entityInfoList.add(entityInfo);
    }

    public BoxStoreBuilder androidContext(Object context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        this.context = context;
        return this;
    }

    public BoxStoreBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * The store is kept in memory under the folder the real store would use: files/objectbox/NAME of
     * the Android context, or ./NAME without one.
     */
    public BoxStore build() {
        String dbName = name != null ? name : DEFAULT_NAME;
        File directory;
        if (context != null) {
            File baseDir = new File(filesDir(context), "objectbox");
            directory = new File(baseDir, dbName);
        } else {
            directory = new File(dbName);
        }
        // No folder is created here; ObjectBox's build() creates it and writes the database files
        // into it.
        return new BoxStore(directory.getAbsolutePath(), ModelBuilder.read(model), entityInfoList);
    }

    private static File filesDir(Object context) {
        if (!(context instanceof android.content.Context)) {
            throw new IllegalArgumentException("Not an Android context: " + context);
        }
        return ((android.content.Context) context).getFilesDir();
    }
}
