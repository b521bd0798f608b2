/*
 * A record of one absorbed soul that can be copied with a new lock state, merged with a fresh
 * absorption of the same kind, and written to or read from NBT under long key names.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.takeover;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * An absorbed soul: the entity type, its translation key, EP, colours, traits,
 * family, lock state and the game time it was taken.
 */
public record TakeOverSoul(String type, String name, double ep, int[] colors, boolean curated,
                           int traits, int family, boolean locked, long stamp) {

    /**
     * Every soul carries this many colours, and both palette parsing and load size their arrays by
     * it.
     */
    public static final int COLORS = 3;

    @Nullable
    public EntityType<?> entityType() {
        // Returns null for an id that doesn't parse or isn't registered.
        ResourceLocation id = ResourceLocation.tryParse(this.type);
        return id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
    }

    public Component displayName() {
        return Component.translatable(this.name);
    }

    /** Satan-tier souls are named as satan forms. */
    public Component formName(TakeOverTier tier) {
        return tier == TakeOverTier.SATAN
                ? Component.translatable("trnightmare.magic.take_over.satan_form", displayName())
                : displayName();
    }

    /**
     * Copies every field except the lock.
     */
    public TakeOverSoul withLocked(boolean lock) {
        return new TakeOverSoul(this.type, this.name, this.ep, this.colors, this.curated, this.traits,
                this.family, lock, this.stamp);
    }

    /** Takes the fresh data but keeps the higher EP and the lock. */
    public TakeOverSoul refreshed(TakeOverSoul fresh) {
        // The type comes from this soul. For example, a stored soul with EP 500 refreshed by one
        // with EP 300 keeps 500 and its lock, but takes the new name, colours, traits, family and
        // stamp.
        return new TakeOverSoul(this.type, fresh.name, Math.max(this.ep, fresh.ep), fresh.colors,
                fresh.curated, fresh.traits, fresh.family, this.locked, fresh.stamp);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", this.type);
        tag.putString("name", this.name);
        tag.putDouble("ep", this.ep);
        tag.putIntArray("colors", this.colors);
        tag.putBoolean("curated", this.curated);
        tag.putInt("traits", this.traits);
        tag.putInt("family", this.family);
        tag.putBoolean("locked", this.locked);
        tag.putLong("stamp", this.stamp);
        return tag;
    }

    public static TakeOverSoul load(CompoundTag tag) {
        // Missing keys read as the CompoundTag defaults, such as empty strings, zero and false.
        int[] colors = tag.getIntArray("colors");
        // A short or missing colour array is padded with grey.
        int[] fixed = new int[COLORS];
        // Stored colours are also masked to 24 bits.
        for (int i = 0; i < COLORS; i++) fixed[i] = i < colors.length ? colors[i] & 0xFFFFFF : 0x808080;
        return new TakeOverSoul(tag.getString("id"), tag.getString("name"), tag.getDouble("ep"),
                fixed, tag.getBoolean("curated"), tag.getInt("traits"),
                tag.getInt("family"), tag.getBoolean("locked"), tag.getLong("stamp"));
    }
}
