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
    private final boolean[] defined;

    private SynchedEntityData(Entity entity, Object[] values, boolean[] defined) { this.entity = entity; this.values = values; this.defined = defined; }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Integer last = LAST_ID.get(c);
            if (last != null) { id = last + 1; break; }
        }
        LAST_ID.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (key.id() >= values.length || !defined[key.id()]) throw new IllegalArgumentException("Undefined synced data id " + key.id() + " for " + entity);
        return (T) values[key.id()];
    }
    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        Object old = get(key);
        values[key.id()] = value;
        if (force || !java.util.Objects.equals(old, value)) entity.onSyncedDataUpdated(key);
    }
    public boolean hasItem(EntityDataAccessor<?> key) { return key.id() < values.length && defined[key.id()]; }

    public static class Builder {
        private final Entity entity;
        private final List<Object> values = new ArrayList<>();
        private final List<Boolean> defined = new ArrayList<>();
        public Builder(Entity entity) { this.entity = entity; }
        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            while (values.size() <= key.id()) { values.add(null); defined.add(false); }
            values.set(key.id(), value); defined.set(key.id(), true);
            return this;
        }
        public SynchedEntityData build() {
            boolean[] d = new boolean[defined.size()];
            for (int i = 0; i < d.length; i++) d[i] = defined.get(i);
            return new SynchedEntityData(entity, values.toArray(), d);
        }
    }
}
