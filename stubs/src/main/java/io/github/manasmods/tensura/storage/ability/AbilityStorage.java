// Stand-in for Tensura's AbilityStorage: the presets, active preset and liquid points of one entity, kept in the entity's
// storages under tensura:ability, so they are saved with it.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.storage.api.Storage;
import io.github.manasmods.manascore.storage.api.StorageKey;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class AbilityStorage extends Storage implements IAbility {
    private static final StorageKey<AbilityStorage> KEY = new StorageKey<>(ResourceLocation.fromNamespaceAndPath("tensura", "ability"), AbilityStorage.class);
    public static StorageKey<AbilityStorage> getKey() { return KEY; }

    public static final int PRESETS = 9;
    protected final LivingEntity entity;
    private final List<AbilityPreset> presets = new ArrayList<>();
    private int activePreset, dirtyCount;
    private double waterPoint, lavaPoint;

    public AbilityStorage(LivingEntity entity) {
        super(entity);
        this.entity = entity;
        for (int i = 0; i < PRESETS; i++) presets.add(new AbilityPreset("Preset " + (i + 1)));
    }

    @Override public void save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (AbilityPreset preset : presets) {
            CompoundTag p = new CompoundTag();
            ListTag slots = new ListTag();
            preset.getAbilities().forEach(slot -> slots.add(slot.serialize()));
            p.put("Slots", slots);
            list.add(p);
        }
        tag.put("Presets", list);
        tag.putInt("ActivePreset", activePreset);
        tag.putDouble("WaterPoint", waterPoint);
        tag.putDouble("LavaPoint", lavaPoint);
    }

    @Override public void load(CompoundTag tag) {
        ListTag list = tag.getList("Presets", Tag.TAG_COMPOUND);
        for (int p = 0; p < Math.min(PRESETS, list.size()); p++) {
            ListTag slots = list.getCompound(p).getList("Slots", Tag.TAG_COMPOUND);
            for (int s = 0; s < Math.min(AbilityPreset.SLOTS, slots.size()); s++) presets.get(p).getAbilities().set(s, AbilitySlot.fromNBT(slots.getCompound(s)));
        }
        activePreset = tag.getInt("ActivePreset");
        waterPoint = tag.getDouble("WaterPoint");
        lavaPoint = tag.getDouble("LavaPoint");
    }

    /** A change, synced to the owner's client. */
    @Override public void markDirty() {
        dirtyCount++;
        super.markDirty();
        sync();
    }

    /** The in-process client's player keeps a copy of its server player's presets. */
    public void sync() {
        if (!(entity instanceof ServerPlayer player) || !NetworkRegistry.isClientOf(player)) return;
        IAbility copy = TensuraStorages.getAbilityFrom(NetworkRegistry.clientPlayer);
        copy.setActivePreset(activePreset);
        for (int p = 0; p < PRESETS; p++) for (int s = 0; s < AbilityPreset.SLOTS; s++) copy.setAbilitySlot(p, s, getAbilitySlot(p, s).getSkill(), getAbilitySlot(p, s).getMode());
    }
    public int getDirtyCount() { return dirtyCount; }
    @Override public List<AbilityPreset> getPresets() { return presets; }
    @Override public int getActivePreset() { return activePreset; }
    @Override public void setActivePreset(int preset) { activePreset = preset; }
    @Override public double getWaterPoint() { return waterPoint; }
    @Override public void setWaterPoint(double v) { waterPoint = v; }
    @Override public double getLavaPoint() { return lavaPoint; }
    @Override public void setLavaPoint(double v) { lavaPoint = v; }
}
