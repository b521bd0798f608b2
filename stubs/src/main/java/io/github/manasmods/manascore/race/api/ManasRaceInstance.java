// Stand-in for ManasCore's ManasRaceInstance: an entity's race with its own tag, saved as NBT.
package io.github.manasmods.manascore.race.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class ManasRaceInstance {
    protected final ManasRace race;
    private CompoundTag tag;
    private boolean dirty;

    public ManasRaceInstance(ManasRace race) { this.race = race; }

    public ManasRace getRace() { return race; }
    public ResourceLocation getRaceId() { return race.getRegistryName(); }
    public MutableComponent getDisplayName() { return race.getName(); }
    public boolean is(TagKey<ManasRace> tag) { return RaceAPI.getRaceRegistry().registry().wrapAsHolder(race).is(tag); }

    public java.util.List<io.github.manasmods.manascore.skill.api.ManasSkill> getIntrinsicSkills(net.minecraft.world.entity.LivingEntity entity) { return race.getIntrinsicSkills(this, entity); }
    public java.util.List<ManasRace> getNextEvolutions(net.minecraft.world.entity.LivingEntity entity) { return race.getNextEvolutions(this, entity); }
    public java.util.List<ManasRace> getPreviousEvolutions(net.minecraft.world.entity.LivingEntity entity) { return race.getPreviousEvolutions(this, entity); }

    public CompoundTag getTag() { return tag; }
    public void setTag(CompoundTag tag) { this.tag = tag; markDirty(); }
    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void resetDirty() { dirty = false; }

    public ManasRaceInstance copy() {
        ManasRaceInstance c = race.createDefaultInstance();
        if (tag != null) c.tag = tag.copy();
        return c;
    }

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation id = getRaceId();
        nbt.putString("race", id == null ? "" : id.toString());
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }

    public static ManasRaceInstance fromNBT(CompoundTag nbt) {
        ManasRace race = RaceAPI.getRaceRegistry().get(ResourceLocation.tryParse(nbt.getString("race")));
        if (race == null) throw new IllegalArgumentException("Unknown race " + nbt.getString("race"));
        ManasRaceInstance instance = race.createDefaultInstance();
        if (nbt.contains("tag")) instance.tag = nbt.getCompound("tag").copy();
        return instance;
    }

    @Override public String toString() { return "ManasRaceInstance[" + getRaceId() + "]"; }
}
