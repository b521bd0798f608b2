// Stand-in for Tensura's AbilityStorage: the presets, active preset and liquid points of one entity.
package io.github.manasmods.tensura.storage.ability;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;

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

    @Override public void markDirty() { dirtyCount++; }
    public int getDirtyCount() { return dirtyCount; }
    @Override public List<AbilityPreset> getPresets() { return presets; }
    @Override public int getActivePreset() { return activePreset; }
    @Override public void setActivePreset(int preset) { activePreset = preset; }
    @Override public double getWaterPoint() { return waterPoint; }
    @Override public void setWaterPoint(double v) { waterPoint = v; }
    @Override public double getLavaPoint() { return lavaPoint; }
    @Override public void setLavaPoint(double v) { lavaPoint = v; }
}
