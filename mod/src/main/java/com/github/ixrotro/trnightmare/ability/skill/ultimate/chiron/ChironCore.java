/*
 * Shared helpers for the Chiron skill code: reading config with a default fallback, checking
 * whether an entity has the ultimate or one of its toggled extra skills, finding enemies inside a
 * sphere, and dealing skill damage. A static flag marks when a strike is in progress; strike sets
 * it around each hurt call, and other code can read it through striking().
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.chiron;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

public final class ChironCore {
    private ChironCore() {}

    public static NightmareUltSkillConfig.Chiron cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // When the registry has no config, a new default Chiron config is built on each call.
        return root != null && root.Chiron != null ? root.Chiron : new NightmareUltSkillConfig.Chiron();
    }

    /** The Chiron instance, if the entity has it. */
    @Nullable
    public static ManasSkillInstance held(LivingEntity entity) {
        // Negative mastery counts as not having the skill, and so does an unbound holder.
        if (entity == null || !UltimateSkills.CHIRON.isBound()) return null;
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.CHIRON.get())
                .filter(instance -> instance.getMastery() >= 0).orElse(null);
    }

    /**
     * True only if the holder is bound and the entity has the skill with mastery of 0 or more and
     * toggled on.
     */
    public static boolean toggled(LivingEntity entity, DeferredHolder<ManasSkill, ? extends TensuraSkill> holder) {
        if (!holder.isBound()) return false;
        return SkillAPI.getSkillsFrom(entity).getSkill(holder.get())
                .map(instance -> instance.getMastery() >= 0 && instance.isToggled())
                .orElse(false);
    }

    public static boolean resentful(LivingEntity entity) {
        return toggled(entity, ExtraSkills.CHIRON_HEALERS_RESENTMENT);
    }

    public static boolean raging(LivingEntity entity) {
        return toggled(entity, ExtraSkills.CHIRON_PRIMAL_RAGE);
    }

    public static boolean visage(LivingEntity entity) {
        return entity.hasEffect(NightmareMobEffects.CHIRON_VISAGE);
    }

    /**
     * Set only while target.hurt runs inside strike; any strike call made during that hurt call
     * returns false.
     */
    private static boolean striking;

    public static boolean striking() {
        return striking;
    }

    /**
     * Excludes the caster itself, dead targets, spectators, armor stands, invulnerable players,
     * allies and subordinates.
     */
    public static boolean enemy(LivingEntity caster, LivingEntity target) {
        if (target == caster || !target.isAlive() || target.isSpectator()
                || target instanceof ArmorStand) return false;
        if (target instanceof Player player
                && player.getAbilities().invulnerable) return false;
        return !caster.isAlliedTo(target)
                && !SubordinateHelper.isSubordinate(caster, target)
                && !SubordinateHelper.isAlly(caster, target);
    }

    public static List<LivingEntity> around(LivingEntity caster, Vec3 at, double radius) {
        // The cube with side 2r only narrows the search. The exact test measures from the point to
        // the nearest point of each target's box, so a large entity counts if any part of it is
        // within radius.
        AABB area = AABB.ofSize(at, radius * 2, radius * 2, radius * 2);
        return caster.level().getEntitiesOfClass(LivingEntity.class, area,
                target -> enemy(caster, target)
                        && target.getBoundingBox().distanceToSqr(at) <= radius * radius);
    }

    /**
     * Deals skill damage of the given type and mode, resetting the target's
     * invulnerability frames first. Calls made while a strike is in progress
     * are ignored.
     */
    public static boolean strike(ManasSkillInstance instance, LivingEntity caster, LivingEntity target,
                                 ResourceKey<DamageType> type, float amount, int mode) {
        // Returns false without dealing damage for a skill that is not a TensuraSkill, a
        // non-positive amount, or a nested call.
        if (!(instance.getSkill() instanceof TensuraSkill skill) || amount <= 0 || striking) return false;
        DamageSource source = skill.createSource(instance, caster, type, mode);
        striking = true;
        try {
            // Clearing invulnerability frames lets strikes two ticks apart, such as the barrage,
            // all land.
            target.invulnerableTime = 0;
            return target.hurt(source, amount);
        } finally {
            // The flag is cleared even if hurt throws, so later strikes are not blocked.
            striking = false;
        }
    }
}
