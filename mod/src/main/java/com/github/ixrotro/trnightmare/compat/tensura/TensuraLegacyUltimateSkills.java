/*
 * Exposes six Tensura unique skills under other constant names, each typed as a plain ManasSkill
 * supplier. It also offers two checks for whether an entity holds both the shadow striker and body
 * double skills. The constants are bound when the class initializes, and touch() forces that to
 * happen.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.Objects;

import net.minecraft.world.entity.LivingEntity;

@SuppressWarnings("unchecked")
public final class TensuraLegacyUltimateSkills {
    private TensuraLegacyUltimateSkills() {}

    /**
     * Returns the same supplier object with a wider type. The cast through a wildcard is allowed
     * because generic types are erased, and get() still returns the registered skill, which is a
     * ManasSkill because T is bounded by it.
     */
    private static <T extends ManasSkill> RegistrySupplier<ManasSkill> alias(RegistrySupplier<T> skill) {
        return (RegistrySupplier<ManasSkill>) (RegistrySupplier<?>) skill;
    }

    public static final RegistrySupplier<ManasSkill> SATANAEL = alias(UniqueSkills.WRATH);
    public static final RegistrySupplier<ManasSkill> SUSANOO = alias(UniqueSkills.COOK);
    public static final RegistrySupplier<ManasSkill> URIEL = alias(UniqueSkills.INFINITY_PRISON);
    public static final RegistrySupplier<ManasSkill> APOLLO = alias(UniqueSkills.MUSICIAN);
    public static final RegistrySupplier<ManasSkill> BELPHEGOR = alias(UniqueSkills.SLOTH);
    public static final RegistrySupplier<ManasSkill> TSUKUYOMI = alias(UniqueSkills.SHADOW_STRIKER);

    public static boolean hasTsukuyomiFully(LivingEntity entity) {
        return SkillUtils.hasSkillFully(entity, UniqueSkills.SHADOW_STRIKER.get())
                && SkillUtils.hasSkillFully(entity, ExtraSkills.BODY_DOUBLE.get());
    }

    public static boolean hasTsukuyomi(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, UniqueSkills.SHADOW_STRIKER.get())
                && SkillUtils.hasSkill(entity, ExtraSkills.BODY_DOUBLE.get());
    }

    /**
     * Calling this initializes the class, and each line throws NullPointerException if its
     * supplier has no id.
     */
    public static void touch() {
        Objects.requireNonNull(SATANAEL.getId());
        Objects.requireNonNull(SUSANOO.getId());
        Objects.requireNonNull(URIEL.getId());
        Objects.requireNonNull(APOLLO.getId());
        Objects.requireNonNull(BELPHEGOR.getId());
        Objects.requireNonNull(TSUKUYOMI.getId());
    }
}
