// Stand-in for ObjectBox's ModelBuilder (no ObjectBox native for Arm Linux is served): writes the entity model that BoxStore checks the EntityInfo classes against.
package io.objectbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelBuilder {
    /** Model flags of a property, as ObjectBox's PropertyFlags. */
    static final int FLAG_ID = 1;
    static final int FLAG_NOT_NULL = 4;
    static final int FLAG_ID_SELF_ASSIGNABLE = 128;

    private final List<EntityBuilder> entities = new ArrayList<>();
    private int lastEntityId;
    private int lastIndexId;
    private int lastRelationId;

    public ModelBuilder lastEntityId(int id, long uid) {
        // The uid is dropped here, as in every id method of this builder; ObjectBox's model keeps
        // the UIDs.
        lastEntityId = id;
        return this;
    }

    public ModelBuilder lastIndexId(int id, long uid) {
        lastIndexId = id;
        return this;
    }

    public ModelBuilder lastRelationId(int id, long uid) {
        lastRelationId = id;
        return this;
    }

    public EntityBuilder entity(String name) {
        EntityBuilder entity = new EntityBuilder(this, name);
        entities.add(entity);
        return entity;
    }

    /**
     * The model as bytes: per entity its name, id, flags and properties (name, type, id, flags).
     */
    public byte[] build() {
        // Writes a DataOutputStream layout rather than ObjectBox's FlatBuffers model, so only
        // read() below understands these bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(lastEntityId);
            out.writeInt(lastIndexId);
            out.writeInt(lastRelationId);
            out.writeInt(entities.size());
            for (EntityBuilder entity : entities) {
                out.writeUTF(entity.name);
                out.writeInt(entity.id);
                out.writeInt(entity.flags);
                out.writeInt(entity.lastPropertyId);
                out.writeInt(entity.properties.size());
                for (PropertyBuilder property : entity.properties) {
                    out.writeUTF(property.name);
                    out.writeInt(property.type);
                    out.writeInt(property.id);
                    out.writeInt(property.flags);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads what build() wrote: entity name → property name → {property id, flags}.
     */
    static Map<String, Map<String, int[]>> read(byte[] model) {
        Map<String, Map<String, int[]>> entities = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(model))) {
            int lastEntityId = in.readInt();
            in.readInt();
            in.readInt();
            int entityCount = in.readInt();
            for (int i = 0; i < entityCount; i++) {
                String entityName = in.readUTF();
                int entityId = in.readInt();
                in.readInt();
                if (entityId > lastEntityId) {
                    throw new IllegalStateException("Entity " + entityName + " has ID " + entityId
                            + ", above the last entity ID " + lastEntityId);
                }
                int lastPropertyId = in.readInt();
                Map<String, int[]> properties = new HashMap<>();
                int propertyCount = in.readInt();
                for (int j = 0; j < propertyCount; j++) {
                    String name = in.readUTF();
                    in.readInt();
                    int id = in.readInt();
                    int flags = in.readInt();
                    if (id > lastPropertyId) {
                        throw new IllegalStateException("Property " + entityName + "." + name + " has ID " + id
                                + ", above the entity's last property ID " + lastPropertyId);
                    }
                    properties.put(name, new int[]{id, flags});
                }
                entities.put(entityName, properties);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a model built by ModelBuilder", e);
        }
        return entities;
    }

    public static class EntityBuilder {
        private final ModelBuilder model;
        final String name;
        final List<PropertyBuilder> properties = new ArrayList<>();
        int id;
        int flags;
        int lastPropertyId;

        EntityBuilder(ModelBuilder model, String name) {
            this.model = model;
            this.name = name;
        }

        public EntityBuilder id(int id, long uid) {
            this.id = id;
            return this;
        }

        public EntityBuilder lastPropertyId(int id, long uid) {
            lastPropertyId = id;
            return this;
        }

        public EntityBuilder flags(int flags) {
            this.flags = flags;
            return this;
        }

        public PropertyBuilder property(String name, int type) {
            PropertyBuilder property = new PropertyBuilder(name, type);
            properties.add(property);
            return property;
        }

        public ModelBuilder entityDone() {
            return model;
        }
    }

    /**
     * Lacks ObjectBox's indexId and relationTarget, so indexes and relations cannot be declared in
     * this model.
     */
    public static class PropertyBuilder {
        final String name;
        final int type;
        int id;
        int flags;

        PropertyBuilder(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public PropertyBuilder id(int id, long uid) {
            this.id = id;
            return this;
        }

        public PropertyBuilder flags(int flags) {
            this.flags = flags;
            return this;
        }
    }
}
