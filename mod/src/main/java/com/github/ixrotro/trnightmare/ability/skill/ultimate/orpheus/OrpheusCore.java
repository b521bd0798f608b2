/*
 * Static helpers shared by the Orpheus skills. They read the config with a fallback to defaults,
 * resolve a holder's skill instances (a negative mastery counts as not holding the skill), decide
 * who counts as an enemy, and run the two damage paths. The class also breaks barriers and traces
 * beams. It keeps no state of its own; every call reads the entity and its registries afresh.
 * Barrier breaking is gated by `shatters`. `strike` calls `shatter` before it deals damage, so a
 * barrier is already gone when the hit is worked out.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.OrpheusFxPacket;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/** Shared state and barrier interaction for the whole Orpheus skillline. */
public final class OrpheusCore {
    private OrpheusCore() {}

    /** The live Orpheus skillline config; defaults when no config is loaded. */
    public static NightmareUltSkillConfig.Orpheus cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // When no config is loaded, each call builds a new default object, so any change made to
        // the returned value is lost on the next call.
        return (root != null && root.Orpheus != null) ? root.Orpheus : new NightmareUltSkillConfig.Orpheus();
    }

    /** The holder's Orpheus instance with non-negative mastery, or null without it. */
    @Nullable
    public static ManasSkillInstance held(LivingEntity entity) {
        // Checking `isBound` first means `get()` is never called on a holder that has no
        // registered skill yet.
        if (entity == null || !UltimateSkills.ORPHEUS.isBound()) {
            return null;
        }
        // Mastery of zero or more counts as holding the skill. An instance at mastery -1 is
        // filtered out, so the result is null, just as for an entity without the skill.
        return SkillAPI.getSkillsFrom(entity)
                .getSkill(UltimateSkills.ORPHEUS.get())
                .filter(i -> i.getMastery() >= 0)
                .orElse(null);
    }

    /** The holder's instance of the given skill with non-negative mastery, or null without it. */
    @Nullable
    public static ManasSkillInstance passive(LivingEntity entity,
                                             DeferredHolder<ManasSkill, ? extends TensuraSkill> holder) {
        if (entity == null || !holder.isBound()) {
            return null;
        }
        return SkillAPI.getSkillsFrom(entity).getSkill(holder.get())
                .filter(i -> i.getMastery() >= 0)
                .orElse(null);
    }

    /** Whether the holder's instance of the given Orpheus passive is toggled on. */
    public static boolean toggled(LivingEntity entity, DeferredHolder<ManasSkill, ? extends TensuraSkill> holder) {
        ManasSkillInstance instance = passive(entity, holder);
        return instance != null && instance.isToggled();
    }

    /**
     * Whether sound attacks shatter barriers for this holder — Orpheus mastered and
     * Barrier Shatter in a slot.
     */
    public static boolean shatters(LivingEntity entity) {
        // Both conditions must hold: Orpheus is mastered and the Barrier Shatter passive sits in a
        // slot. Owning the passive without slotting it is not enough.
        ManasSkillInstance orpheus = held(entity);
        if (orpheus == null || !orpheus.isMastered(entity)) {
            return false;
        }
        ManasSkillInstance shatter = passive(entity, ExtraSkills.ORPHEUS_BARRIER_SHATTER);
        return shatter != null && shatter.getSkill() instanceof TensuraSkill skill && skill.isInSlot(entity, shatter);
    }

    /** A victim eligible for Orpheus damage — alive, not self, not allied or subordinate. */
    public static boolean enemy(LivingEntity caster, LivingEntity target) {
        // Self, dead entities, spectators, armor stands and players with invulnerable abilities
        // are ruled out before any alliance check runs.
        if (target == caster || !target.isAlive() || target.isSpectator() || target instanceof ArmorStand) {
            return false;
        }
        if (target instanceof Player player && player.getAbilities().invulnerable) {
            return false;
        }
        return !caster.isAlliedTo(target)
                && !SubordinateHelper.isSubordinate(caster, target)
                && !SubordinateHelper.isAlly(caster, target);
    }

    /** {@link #enemy} targets in a cube of the given width centered on the caster. */
    public static List<LivingEntity> around(LivingEntity caster, double width) {
        // `width` is the full edge length, centred at the caster's mid-height. A width of 10
        // therefore reaches 5 blocks each way. Entities are picked when their boxes intersect this
        // cube, so corners farther than 5 blocks also count.
        AABB area = AABB.ofSize(caster.position().add(0.0, caster.getBbHeight() * 0.5, 0.0), width, width, width);
        return caster.level().getEntitiesOfClass(LivingEntity.class, area, target -> enemy(caster, target));
    }

    /**
     * The shared damage path: barrier shatter → source → invulnerability reset → hurt.
     * Returns whether damage landed.
     */
    public static boolean strike(ManasSkillInstance instance, LivingEntity caster, LivingEntity target,
                                 ResourceKey<DamageType> type, float amount, int mode) {
        // Returning on zero or negative damage comes before `shatter`, so a zero-damage hit never
        // strips barriers.
        if (!(instance.getSkill() instanceof TensuraSkill skill) || amount <= 0) {
            return false;
        }
        shatter(caster, target);
        DamageSource source = skill.createSource(instance, caster, type, mode);
        // Resetting the invulnerability timer lets several Orpheus hits land on the same target
        // within its usual hit-immunity window.
        target.invulnerableTime = 0;
        return target.hurt(source, amount);
    }

    /** The spiritual damage path, with a skill-created source. */
    public static void spiritual(ManasSkillInstance instance, LivingEntity caster, LivingEntity target,
                                 ResourceKey<DamageType> type, float amount, int mode) {
        // Unlike `strike`, this path does not shatter barriers, skips dead targets and reports
        // nothing back.
        if (!(instance.getSkill() instanceof TensuraSkill skill) || amount <= 0 || !target.isAlive()) {
            return;
        }
        target.invulnerableTime = 0;
        TensuraDamageHelper.directSpiritualHurt(
                target, caster, skill.createSource(instance, caster, type, mode), amount);
    }

    /** A sound attack shatters the target's barriers (physical/magic/multilayer). */
    public static void shatter(LivingEntity attacker, LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level) || attacker == target || !shatters(attacker)) {
            return;
        }
        boolean broke = false;
        AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier != null && barrier.getValue() > 0) {
            // Clearing every modifier on the multilayer barrier attribute is what drops it. This
            // only happens when the attribute currently has a value above zero.
            barrier.removeModifiers();
            broke = true;
        }
        // `removeEffect` returns whether the effect was present. Collecting the results into
        // `broke` means feedback plays once, even when several barriers fall together.
        if (target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PHYSICAL_BARRIER))) {
            broke = true;
        }
        if (target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_BARRIER))) {
            broke = true;
        }
        if (broke) {
            shatterFeedback(level, target.position(), target.getBbHeight());
        }
    }

    /** Sound attacks shatter barrier entities inside the area. */
    public static void shatterBarriers(LivingEntity attacker, AABB area) {
        if (!(attacker.level() instanceof ServerLevel level) || !shatters(attacker)) {
            return;
        }
        for (BarrierEntity barrier : level.getEntitiesOfClass(BarrierEntity.class, area)) {
            // Position and height are read before `discard`, so the feedback is placed where the
            // barrier stood.
            Vec3 at = barrier.position();
            double height = barrier.getBoundingBox().getYsize();
            barrier.discard();
            shatterFeedback(level, at, height);
        }
    }

    private static void shatterFeedback(ServerLevel level, Vec3 at, double height) {
        level.playSound(null, at.x, at.y, at.z, TensuraSoundEvents.BARRIER_BREAK.get(),
                SoundSource.PLAYERS, 1.2F, 1.2F);
        // The size is clamped to at least 1.0, so a very small target still gets a visible effect.
        OrpheusFxPacket.send(level, -1, 6, 18, at, at, (float) Math.max(1.0, height), 1.0F);
    }

    /** Where a straight beam ends — first block hit, else the full reach. */
    public static Vec3 beamEnd(LivingEntity caster, double range) {
        Vec3 from = caster.getEyePosition();
        Vec3 to = from.add(caster.getLookAngle().scale(range));
        // The trace stops at block colliders, passes through fluids and ignores the caster. On a
        // miss the beam runs the full `range` along the look direction.
        HitResult hit = caster.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }
}
