// Stand-in for Tensura's AbilityStorage: the presets, active preset and liquid points of one entity.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class AbilityStorage implements IAbility {
    public static final int PRESETS = 9;
    protected final LivingEntity entity;
    private final List<AbilityPreset> presets = new ArrayList<>();
    private int activePreset, dirtyCount;
    private double waterPoint, lavaPoint;

    public AbilityStorage(LivingEntity entity) {
        this.entity = entity;
        for (int i = 0; i < PRESETS; i++) presets.add(new AbilityPreset("Preset " + (i + 1)));
    }

    /** A change, synced to the owner's client: the in-process client's player keeps a copy of its server player's presets. */
    @Override public void markDirty() {
        dirtyCount++;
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
