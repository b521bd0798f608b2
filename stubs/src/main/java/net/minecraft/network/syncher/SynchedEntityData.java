// Stand-in for Minecraft's SynchedEntityData: an entity's synced fields, held in an array by id.
package net.minecraft.network.syncher;

import net.minecraft.world.entity.Entity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private final Entity entity;
    private final Object[] values;
    private final EntityDataAccessor<?>[] keys;

    private SynchedEntityData(Entity entity, Object[] values, EntityDataAccessor<?>[] keys) { this.entity = entity; this.values = values; this.keys = keys; }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Integer last = LAST_ID.get(c);
            if (last != null) { id = last + 1; break; }
        }
        // Ids have no upper bound in this stub, unlike Minecraft, which throws
        // IllegalArgumentException once an id passes 254.
        LAST_ID.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!hasItem(key)) throw new IllegalArgumentException("Undefined synced data id " + key.id() + " for " + entity);
        return (T) values[key.id()];
    }
    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        Object old = get(key);
        values[key.id()] = value;
        if (force || !java.util.Objects.equals(old, value)) entity.onSyncedDataUpdated(key);
    }
    public boolean hasItem(EntityDataAccessor<?> key) { return key.id() < values.length && keys[key.id()] != null; }
    /** The game's entity-data packet: the client's copy of an entity takes each value of the server entity's that differs. */
    public void assignValues(SynchedEntityData from) {
        for (int i = 0; i < keys.length && i < from.values.length; i++) {
            if (keys[i] != null && !java.util.Objects.equals(values[i], from.values[i])) {
                values[i] = from.values[i];
                entity.onSyncedDataUpdated(keys[i]);
            }
        }
    }

    public static class Builder {
        private final Entity entity;
        private final List<Object> values = new ArrayList<>();
        private final List<EntityDataAccessor<?>> keys = new ArrayList<>();
        public Builder(Entity entity) { this.entity = entity; }
        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            while (values.size() <= key.id()) { values.add(null); keys.add(null); }
            // A second define of the same id overwrites the first here, whereas Minecraft's
            // builder throws IllegalArgumentException for a duplicate id.
            values.set(key.id(), value); keys.set(key.id(), key);
            return this;
        }
        public SynchedEntityData build() {
            return new SynchedEntityData(entity, values.toArray(), keys.toArray(new EntityDataAccessor<?>[0]));
        }
    }
}
