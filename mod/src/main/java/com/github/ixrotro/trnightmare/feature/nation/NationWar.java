/*
 * Holds one war between two nations: the two nation UUIDs, an objective, a start game time, an
 * optional target position, a progress counter and the time of the last alert. save and load turn
 * a war into an NBT compound and back. alertedAt is not written, so a loaded war starts as if no
 * alert had gone out. Truce is a separate record with its own NBT form.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One open war between an attacking and a defending nation.
 */
public final class NationWar {
    /** The attacking side's goal; unknown keys and indices fall back to {@link #BANNER}. */
    public enum Objective {
        BANNER, BORDER, PYLON;

        /**
         * Lower-casing with Locale.ROOT keeps keys the same under any default locale; PYLON gives
         * "pylon", which is both the saved value and the translation-key suffix.
         */
        public String key() { return name().toLowerCase(Locale.ROOT); }
        public Component displayName() {
            return Component.translatable("trnightmare.nation.war.objective." + key());
        }
        /**
         * Matching ignores case, so "Pylon" gives PYLON; a null or unknown key falls through to
         * BANNER.
         */
        public static Objective byKey(String key) {
            for (Objective objective : values()) {
                if (objective.key().equalsIgnoreCase(key)) return objective;
            }
            return BANNER;
        }
        /**
         * Out-of-range input such as -1 or 3 falls back to BANNER instead of throwing.
         */
        public static Objective byIndex(int index) {
            return index >= 0 && index < values().length ? values()[index] : BANNER;
        }
    }

    public final UUID attacker;
    public final UUID defender;
    public Objective objective;
    public final long started;
    /**
     * Null means the war has no target position; save then writes no target keys.
     */
    public @Nullable GlobalPos target;

    public int progress;
    /** Game time of the last alert; {@link Long#MIN_VALUE} when none has gone out yet. */
    public long alertedAt = Long.MIN_VALUE;

    public NationWar(UUID attacker, UUID defender, Objective objective, long started,
                     @Nullable GlobalPos target) {
        this.attacker = attacker;
        this.defender = defender;
        this.objective = objective;
        this.started = started;
        this.target = target;
    }

    /**
     * The order of the arguments does not matter: between(defender, attacker) is also true.
     */
    public boolean between(UUID a, UUID b) {
        return (attacker.equals(a) && defender.equals(b)) || (attacker.equals(b) && defender.equals(a));
    }

    public boolean involves(UUID nation) {
        return attacker.equals(nation) || defender.equals(nation);
    }

    /** A truce between two nations, lasting until the given game time. */
    public record Truce(UUID a, UUID b, long until) {
        /**
         * Like the war's between, this ignores which nation is passed first.
         */
        public boolean between(UUID x, UUID y) {
            return (a.equals(x) && b.equals(y)) || (a.equals(y) && b.equals(x));
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("a", a);
            tag.putUUID("b", b);
            tag.putLong("until", until);
            return tag;
        }

        static Truce load(CompoundTag tag) {
            return new Truce(tag.getUUID("a"), tag.getUUID("b"), tag.getLong("until"));
        }
    }

    // ───────────────────────────── persistence ─────────────────────────────

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("attacker", attacker);
        tag.putUUID("defender", defender);
        tag.putString("objective", objective.key());
        tag.putLong("started", started);
        tag.putInt("progress", progress);
        if (target != null) {
            // The dimension is saved as its resource-location string and the block position is
            // packed into one long.
            tag.putString("target_dim", target.dimension().location().toString());
            tag.putLong("target_pos", target.pos().asLong());
        }
        return tag;
    }

    static NationWar load(CompoundTag tag) {
        GlobalPos target = null;
        // If target_dim is missing or fails to parse, target stays null and target_pos is never
        // read.
        var dim = tag.contains("target_dim")
                ? ResourceLocation.tryParse(tag.getString("target_dim")) : null;
        if (dim != null) {
            target = GlobalPos.of(ResourceKey.create(
                            Registries.DIMENSION, dim),
                    BlockPos.of(tag.getLong("target_pos")));
        }
        // The objective goes through byKey, so an unreadable saved string loads as BANNER.
        NationWar war = new NationWar(tag.getUUID("attacker"), tag.getUUID("defender"),
                Objective.byKey(tag.getString("objective")), tag.getLong("started"), target);
        war.progress = tag.getInt("progress");
        return war;
    }
}
