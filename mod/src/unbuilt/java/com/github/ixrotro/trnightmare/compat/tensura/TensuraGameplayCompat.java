/*
 * Gathers helpers for Tensura entity tags, player spirit form, magicule cost, effect application,
 * mob targeting and skill learning. Most of them are thin calls into Tensura capabilities and
 * skill storage. The targeting search is the only part with its own logic: it picks the living
 * entity nearest the user's line of sight.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.ITensuraPlayerCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class TensuraGameplayCompat {
    public static final TagKey<EntityType<?>> NO_POSSESSION = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "no_possession"));
    public static final TagKey<EntityType<?>> NO_MIND_CONTROL = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "no_mind_control"));

    private TensuraGameplayCompat() {}

    public static boolean hasNoPossessionTag(LivingEntity target) {
        return target.getType().is(NO_POSSESSION);
    }

    public static boolean allowsMindControl(LivingEntity target) {
        return !target.getType().is(NO_MIND_CONTROL);
    }

    /**
     * Only players can count, and a player without the capability counts as not spiritual.
     */
    public static boolean isSpiritualLifeForm(LivingEntity entity) {
        if (entity instanceof Player player) {
            return TensuraPlayerCapability.getFrom(player)
                    .map(ITensuraPlayerCapability::isSpiritualForm)
                    .orElse(false);
        }
        return false;
    }

    /**
     * Returns the entity within range whose eye lies closest to the user's view direction, limited
     * to a 15-degree cone, or null when none qualifies.
     */
    public static LivingEntity getTargetingEntity(LivingEntity user, double range, boolean mustSee) {
        Vec3 eye = user.getEyePosition(1.0F);
        Vec3 look = user.getViewVector(1.0F).normalize();
        double reachSq = range * range;
        // Starting at cos 15°, about 0.966, means only targets inside the cone can win: 10° off
        // gives 0.985 and is taken, while 20° gives 0.940 and is not. The strict comparison also
        // keeps the first of two equal candidates.
        double bestDot = Math.cos(Math.toRadians(15.0));
        LivingEntity best = null;

        for (LivingEntity e : user.level().getEntitiesOfClass(
                LivingEntity.class,
                user.getBoundingBox().inflate(range),
                ent -> ent != user && ent.isAlive() && (!mustSee || user.hasLineOfSight(ent)))) {
            Vec3 to = e.getEyePosition().subtract(eye);
            // The inflated box is a cube, so its corners reach beyond the range. This squared
            // eye-to-eye check trims the search to a sphere without taking a square root.
            if (to.lengthSqr() > reachSq) {
                continue;
            }
            Vec3 dir = to.normalize();
            double dot = dir.dot(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = e;
            }
        }
        return best;
    }

    public static boolean outOfMagicule(LivingEntity entity, double cost) {
        // EP exactly equal to the cost is enough, so this returns false.
        double ep = TensuraEPCapability.getEP(entity);
        return ep < cost;
    }

    public static void checkThenAddEffectSource(LivingEntity target, LivingEntity source, Holder<MobEffect> effect,
                                                int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon, boolean trustedSource) {
        // Zero or negative durations add nothing.
        if (duration <= 0) {
            return;
        }
        MobEffectInstance inst = new MobEffectInstance(effect, duration, amplifier, ambient, visible, showIcon);
        target.addEffect(inst, source);
    }

    public static void removeTarget(Mob mob) {
        mob.setTarget(null);
    }

    public static boolean learnSkill(Player to, ManasSkillInstance copy) {
        return SkillAPI.getSkillsFrom(to).learnSkill(copy);
    }
}
