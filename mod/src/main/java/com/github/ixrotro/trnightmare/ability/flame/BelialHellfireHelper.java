package com.github.ixrotro.trnightmare.ability.flame;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Shared Belial helpers: white Hellfire textures and ownership checks. */
public final class BelialHellfireHelper {
    /**
     * Only a path is stored here; the texture file must exist under this namespace to render.
     */
    public static final ResourceLocation WHITE_HELLFIRE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/entity/field/hell_flare/white_hellfire.png");

    public static final ResourceLocation WHITE_HELL_FLARE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/entity/field/hell_flare/white_hell_flare.png");

    /** Shared Hellfire field cast cooldown. */
    public static final int HELLFIRE_COOLDOWN_SECONDS = 10;

    /** Cast with no charge time. */
    public static final int INSTANT_CAST_TICKS = 1;

    private BelialHellfireHelper() {
    }

    /**
     * Counts only with mastery of zero or more; an absent skill or a negative mastery yields
     * false.
     */
    public static boolean hasBelial(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.BELIAL.get())
                .map(inst -> inst.getMastery() >= 0.0)
                .orElse(false);
    }

    /** White Hellfire for any field cast from a Belial owner. */
    public static boolean useWhiteHellfire(Entity owner) {
        // A non-living owner, including null, never gets white Hellfire.
        return owner instanceof LivingEntity le && hasBelial(le);
    }
}
