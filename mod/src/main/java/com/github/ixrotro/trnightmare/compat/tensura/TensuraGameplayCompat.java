package com.github.ixrotro.trnightmare.compat.tensura;

import com.github.ixrotro.trnightmare.ability.battlewill.BattleModeSkill;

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

/**
 * Helpers for Tensura gameplay behaviour: tags, targeting, magicule checks and effects.
 */
public final class TensuraGameplayCompat {

    private TensuraGameplayCompat() {}

    /** Tensura entity-type tag for "do not attempt to possess". */
    public static final TagKey<EntityType<?>> NO_POSSESSION =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "no_possession"));

    /** Tensura entity-type tag for "do not control mind". */
    public static final TagKey<EntityType<?>> NO_MIND_CONTROL =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "no_mind_control"));

    /** True when {@code entity.getType()} carries Tensura's {@code no_possession} tag. */
    public static boolean hasNoPossessionTag(LivingEntity entity) {
        return entity.getType().is(NO_POSSESSION);
    }

    /** True when {@code entity.getType()} does NOT carry Tensura's {@code no_mind_control} tag. */
    public static boolean allowsMindControl(LivingEntity entity) {
        return !entity.getType().is(NO_MIND_CONTROL);
    }

    /**
     * True when the player is in their spiritual form — the {@code isSpiritualForm} flag on
     * {@link ITensuraPlayerCapability}.
     */
    public static boolean isSpiritualLifeForm(LivingEntity player) {
        // Non-players are never in spiritual form.
        if (player instanceof Player p) {
            return TensuraPlayerCapability.getFrom(p).map(ITensuraPlayerCapability::isSpiritualForm).orElse(false);
        }
        return false;
    }

    /**
     * Returns the target locked via {@link BattleModeSkill#lockedTarget} if there is one; otherwise the
     * entity inside a 15° cone in the direction the owner is looking, within {@code maxDistance}, that is
     * closest to the view direction.
     *
     * @param mustSee when false, line-of-sight is not checked.
     */
    public static LivingEntity getTargetingEntity(LivingEntity owner, double maxDistance, boolean mustSee) {
        // A locked target wins outright and skips the cone and distance checks below.
        LivingEntity locked = BattleModeSkill.lockedTarget(owner, maxDistance, mustSee);
        if (locked != null) {
            return locked;
        }
        Vec3 eye = owner.getEyePosition(1.0F);
        Vec3 look = owner.getViewVector(1.0F).normalize();
        double maxSq = maxDistance * maxDistance;
        // Starting at cos 15° (about 0.966) admits only candidates within 15° of the look
        // direction; each better one raises the bar.
        double bestDot = Math.cos(Math.toRadians(15.0));
        LivingEntity best = null;

        // The inflated box is a cube, so corner entities are trimmed by the distance check below.
        for (LivingEntity candidate : owner.level().getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(maxDistance),
                target -> target != owner && target.isAlive() && (!mustSee || owner.hasLineOfSight(target)))) {
            Vec3 toTarget = candidate.getEyePosition().subtract(eye);
            // Squared lengths avoid a square root, e.g. maxDistance 10 compares against 100.
            if (toTarget.lengthSqr() > maxSq) {
                continue;
            }
            Vec3 direction = toTarget.normalize();
            double dot = direction.dot(look);
            // Picks the smallest angle to the view, not the nearest entity; on a tie the first one
            // found is kept.
            if (dot > bestDot) {
                bestDot = dot;
                best = candidate;
            }
        }

        // Null when nothing is locked and no candidate lies inside the cone.
        return best;
    }

    /**
     * Returns true when the entity's EP is below the required amount.
     */
    public static boolean outOfMagicule(LivingEntity entity, double requiredAmount) {
        double ep = TensuraEPCapability.getEP(entity);
        // EP exactly equal to the requirement counts as enough.
        return ep < requiredAmount;
    }

    public static void checkThenAddEffectSource(LivingEntity entity, LivingEntity source, Holder<MobEffect> effect,
                                                int duration, int amplifier, boolean ambient, boolean visible,
                                                boolean showIcon, boolean trustedSource) {
        // A zero or negative duration adds no effect.
        if (duration <= 0) {
            return;
        }

        MobEffectInstance instance = new MobEffectInstance(effect, duration, amplifier, ambient, visible, showIcon);
        entity.addEffect(instance, source);
    }

    public static void removeTarget(Mob mob) {
        mob.setTarget(null);
    }

    public static boolean learnSkill(Player player, ManasSkillInstance instance) {
        return SkillAPI.getSkillsFrom(player).learnSkill(instance);
    }
}
