package com.github.ixrotro.trnightmare.ability.magic.misc.takeover;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTakeOverMagicConfig;
import com.github.ixrotro.trnightmare.registry.magic.TakeOverMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * The three soul tiers of Take Over. Each tier has its own skill, its own config section in
 * {@code NightmareTakeOverMagicConfig} and its own stored soul list (see {@link TakeOverSouls}).
 */
public enum TakeOverTier {
    /**
     * Ordinals are stored as the focus tier, and ids are storage keys. Reordering or renaming
     * constants changes which saved data they read.
     */
    ANIMAL("animal", 0xE8B060),
    BEAST("beast", 0xC8402A),
    SATAN("satan", 0x8A2ED8);

    private final String id;
    private final int color;

    TakeOverTier(String id, int color) {
        this.id = id;
        this.color = color;
    }

    /** The tier's id, also the key of its soul list in storage. */
    public String id() {
        return id;
    }

    public int color() {
        return color;
    }

    private static final TakeOverTier[] VALUES = values();

    public static TakeOverTier of(int index) {
        // floorMod wraps out-of-range values: of(3) gives ANIMAL and of(-1) gives SATAN.
        return VALUES[Math.floorMod(index, VALUES.length)];
    }

    @Nullable
    public static TakeOverTier byId(String id) {
        for (TakeOverTier tier : VALUES) if (tier.id.equals(id)) return tier;
        return null;
    }

    public NightmareTakeOverMagicConfig.Tier config() {
        NightmareTakeOverMagicConfig cfg = NightmareTakeOverMagicConfig.get();
        return switch (this) {
            case ANIMAL -> cfg.AnimalSoul;
            case BEAST -> cfg.BeastSoul;
            case SATAN -> cfg.SatanSoul;
        };
    }

    public DeferredHolder<ManasSkill, ? extends ManasSkill> holder() {
        return switch (this) {
            case ANIMAL -> TakeOverMagics.ANIMAL_SOUL;
            case BEAST -> TakeOverMagics.BEAST_SOUL;
            case SATAN -> TakeOverMagics.SATAN_SOUL;
        };
    }

    /** The entity's instance of this tier's skill, if present. */
    public Optional<ManasSkillInstance> instance(LivingEntity entity) {
        var holder = holder();
        // An unbound holder yields empty, so known() is false for every entity until the skill is
        // registered.
        if (!holder.isBound()) return Optional.empty();
        return SkillAPI.getSkillsFrom(entity).getSkill(holder.get());
    }

    /** True when the entity has this tier's skill. */
    public boolean known(LivingEntity entity) {
        return instance(entity).isPresent();
    }

    public static boolean knowsAny(LivingEntity entity) {
        for (TakeOverTier tier : VALUES) {
            if (tier.known(entity)) return true;
        }
        return false;
    }
}
