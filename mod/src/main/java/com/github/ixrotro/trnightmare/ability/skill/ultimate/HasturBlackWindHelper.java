/*
 * Turns sprinting into a stack counter stored in an NBT tag, and turns that counter into movement
 * speed, step height and area damage. Each updateSprintStacks call counts one sprinting tick,
 * raises or clears the stack count, and reapplies attribute modifiers scaled by progress toward
 * the cap. tickTurbulenceEffects then checks that count before it runs the particle trail,
 * collision hits and aura, which share per-target cooldown timestamps kept in sub-compounds of the
 * same tag. The apocalypse flag raises the cap and speed ramp, and at full stacks it turns
 * collisions into lightning bolts and grants concealment through tickApocalypseHeld. clearMovement
 * and resetSprintState undo the modifiers and the tag state.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.lightning.BlackLightningBolt;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class HasturBlackWindHelper {
    /**
     * Holds the current stack count, not raw ticks; it is capped by sprintStackCap and drops to 0
     * when sprinting stops.
     */
    public static final String TAG_SPRINT_TICKS = "hastur_sprint_ticks";
    /**
     * Counts sprinting calls since the last stack was gained, and is reset to 0 on each gain or on
     * any non-sprinting call.
     */
    public static final String TAG_SPRINT_ACCUM = "hastur_sprint_accum";
    /**
     * Stack count as it was before the most recent updateSprintStacks call.
     */
    public static final String TAG_PREV_STACKS = "hastur_prev_stacks";
    public static final String TAG_APOCALYPSE_HELD = "hastur_apocalypse_held";
    public static final String TAG_DEATH_STORM = "hastur_death_storm";

    /**
     * These three keys hold compounds that map a UUID string to the next game time at which that
     * UUID may be hit again.
     */
    public static final String TAG_RAM_CD = "hastur_ram_cd";
    public static final String TAG_AURA_CD = "hastur_aura_cd";
    public static final String TAG_APOCALYPSE_STRIKE_CD = "hastur_apocalypse_strike_cd";
    /**
     * Entity id of a spawned tornado; discardTornado reads 0, the default for a missing key, as
     * "none".
     */
    public static final String TAG_TORNADO_ID = "hastur_tornado_id";

    /**
     * The step modifiers are removed and re-added on every update, so a fixed id keeps them from
     * piling up.
     */
    private static final ResourceLocation STEP_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "hastur_step_boost");

    private static final ResourceLocation STEP_SURGE_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "hastur_step_surge");

    /** Reference movement speed value for the blocks-per-second conversion. */
    private static final double BASE_MOVE_FOR_BPS = 0.1;
    /** logical b/s at {@link #BASE_MOVE_FOR_BPS} */
    private static final double BPS_AT_BASE_MOVE = 4.25;

    private HasturBlackWindHelper() {
    }

    public static NightmareUltSkillConfig.Hastur cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Hastur;
    }

    /**
     * Example: 10 base stacks plus 5 apocalypse extra gives a cap of 15. Math.max keeps the cap at
     * least 1, so the progress division never sees zero and stacks can always grow.
     */
    public static int sprintStackCap(CompoundTag tag) {
        int cap = cfg().turbulenceStacksForBlackWind;
        if (tag.getBoolean(TAG_APOCALYPSE_HELD)) {
            cap += cfg().apocalypseExtraTurbulenceStacks;
        }
        return Math.max(1, cap);
    }

    /**
     * Example with interval 5: if prev is 3 and accum was 4, accum becomes 5, so stacks become 4
     * and accum resets. Four more sprinting calls are then needed for the next stack. Returns the
     * new count.
     */
    public static int updateSprintStacks(LivingEntity entity, CompoundTag tag) {
        int prev = tag.getInt(TAG_SPRINT_TICKS);
        int cap = sprintStackCap(tag);
        int interval = Math.max(1, cfg().sprintTicksPerStack);
        int sprintTicks;

        if (entity.isSprinting()) {
            int accum = tag.getInt(TAG_SPRINT_ACCUM) + 1;
            if (accum >= interval) {
                sprintTicks = Math.min(cap, prev + 1);
                tag.putInt(TAG_SPRINT_ACCUM, 0);
            } else {
                sprintTicks = prev;
                tag.putInt(TAG_SPRINT_ACCUM, accum);
            }
        } else {
            sprintTicks = 0;
            tag.putInt(TAG_SPRINT_ACCUM, 0);
        }

        // The old count is saved before it is overwritten, so one update back can still be
        // compared.
        tag.putInt(TAG_PREV_STACKS, prev);
        tag.putInt(TAG_SPRINT_TICKS, sprintTicks);

        // The howl plays only when a stack is gained on the server, and its pitch rises 0.02 per
        // stack, e.g. 10 stacks gives 1.1.
        if (sprintTicks > prev && sprintTicks > 0 && entity.level() instanceof ServerLevel level) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.DIREWOLF_HOWL.get(), SoundSource.PLAYERS, 0.7F, 0.9F + sprintTicks * 0.02F);
        }

        // Example: 5 stacks out of a cap of 10 gives progress 0.5.
        double progress = cap <= 0 ? 0 : Math.min(1.0, (double) sprintTicks / (double) cap);
        boolean apocalypse = tag.getBoolean(TAG_APOCALYPSE_HELD);
        // With apocalypse, the extra ramp is added and then clamped by apocalypseMaxSpeedRamp,
        // e.g. 0.5 + 0.8 clamped to 1.0.
        double rampMax = apocalypse
                ? cfg().turbulenceSpeedRampMax + cfg().apocalypseExtraSpeedRamp
                : cfg().turbulenceSpeedRampMax;
        if (apocalypse) {
            rampMax = Math.min(rampMax, cfg().apocalypseMaxSpeedRamp);
        }
        // Example: progress 0.5 and rampMax 1.0 give a multiplier of 1.5, which
        // applyMovementModifiers applies as a +0.5 total multiplier.
        double speedMultiplier = 1.0 + progress * rampMax;
        double stepBoost = progress * cfg().stepHeightFromSprintMax;
        applyMovementModifiers(entity, speedMultiplier, stepBoost, rampMax);

        return sprintTicks;
    }

    /**
     * Compares against the base stack threshold, not the raised apocalypse cap, so Black Wind
     * starts before an apocalypse storm reaches full stacks.
     */
    public static boolean hasBlackWind(CompoundTag tag) {
        return tag.getInt(TAG_SPRINT_TICKS) >= cfg().turbulenceStacksForBlackWind;
    }

    /** Apocalypse held at full stacks — collision hits become lightning strikes. */
    public static boolean isApocalypseStorm(CompoundTag tag) {
        return tag.getBoolean(TAG_APOCALYPSE_HELD) && tag.getInt(TAG_SPRINT_TICKS) >= sprintStackCap(tag);
    }

    /**
     * Logical blocks/second at base speed: 4.25 b/s per 0.1 base move speed.
     */
    public static double blocksPerSecond(LivingEntity entity) {
        // Example: movement speed 0.13 gives 1.3 × 4.25 = 5.525 blocks per second.
        double move = entity.getAttributeValue(Attributes.MOVEMENT_SPEED);
        return (move / BASE_MOVE_FOR_BPS) * BPS_AT_BASE_MOVE;
    }

    /**
     * Per-hit wind damage: attack damage + b/s.
     */
    public static float blackWindDamage(LivingEntity entity) {
        // Example: attack 7 with speed 0.13 gives 7 + 5.525 = 12.525 per hit, before the scale
        // factors used by the callers.
        return (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) + blocksPerSecond(entity));
    }

    /**
     * Runs the turbulence effects; clears the tornado when below the ram threshold or without Black Wind
     * and Apocalypse.
     */
    public static void tickTurbulenceEffects(LivingEntity entity, int sprintStacks, CompoundTag tag,
            boolean apocalypseHeld, ManasSkillInstance skillInstance) {
        // Below the ram threshold, or with neither Black Wind nor apocalypse, any stored tornado
        // is removed and nothing else runs. Past both checks, the trail, ram hits and aura run in
        // that order.
        if (sprintStacks < cfg().ramMinSprintTicks) {
            discardTornado(entity, tag);
            return;
        }

        if (!hasBlackWind(tag) && !apocalypseHeld) {
            discardTornado(entity, tag);
            return;
        }

        tickTornadoCyclone(entity, sprintStacks, tag, skillInstance);
        tryRamCollisionHits(entity, sprintStacks, tag, apocalypseHeld, skillInstance);
        tickCycloneAura(entity, sprintStacks, tag, skillInstance);
    }

    private static void tickTornadoCyclone(LivingEntity entity, int stacks, CompoundTag tag,
            ManasSkillInstance skillInstance) {
        // Off the server nothing happens, including no tag change.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        // Any tornado recorded in the tag is discarded on every server call, so this path only
        // shows particles.
        discardTornado(entity, tag);

        spawnVerticalWindTrail(level, entity, stacks);
    }

    private static void spawnVerticalWindTrail(ServerLevel level, LivingEntity entity, int stacks) {
        // Particles spawn only on even ticks.
        if (entity.tickCount % 2 != 0) {
            return;
        }
        double x = entity.getX();
        double z = entity.getZ();
        // Example: 8 stacks give 2 + 2 = 4 columns. The count reaches the limit of 5 at 12 stacks,
        // and each column sits 0.85 blocks above the one below it.
        int columns = Math.min(5, 2 + stacks / 4);
        for (int i = 0; i < columns; i++) {
            double y = entity.getY() + 0.2 + i * 0.85;
            ParticleOptions wave = TensuraParticleUtils.getWhiteAura(0.75F, 2.0F, -0.05F, 20);
            TensuraParticleHelper.spawnServerParticles(level, ParticleTypes.CLOUD, x, y, z);
            TensuraParticleHelper.spawnServerParticles(level, wave, x, y, z);
        }
    }

    private static void discardTornado(LivingEntity entity, CompoundTag tag) {
        // The tag key is removed even when the entity is not found or the call runs client-side.
        int id = tag.getInt(TAG_TORNADO_ID);
        if (id == 0) {
            return;
        }
        if (entity.level() instanceof ServerLevel level) {
            Entity found = level.getEntity(id);
            if (found != null) {
                found.discard();
            }
        }
        tag.remove(TAG_TORNADO_ID);
    }

    private static void tickCycloneAura(LivingEntity entity, int sprintStacks, CompoundTag tag, ManasSkillInstance skillInstance) {
        // Apocalypse alone is not enough here; the aura needs Black Wind stacks.
        if (!hasBlackWind(tag)) {
            return;
        }
        long now = entity.level().getGameTime();
        // The owner's own UUID is the key, so one shared timer makes the aura hit every target
        // together once per blackWindHitIntervalTicks.
        if (!checkAndSetEntityCooldown(tag, TAG_AURA_CD, entity.getUUID(), now, cfg().blackWindHitIntervalTicks)) {
            return;
        }

        float damage = blackWindDamage(entity) * cfg().blackWindAuraDamageScale;
        List<LivingEntity> targets = entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(cfg().blackWindRadius),
                t -> isValidWindTarget(entity, t));

        for (LivingEntity target : targets) {
            dealWindDamage(entity, target, damage, skillInstance);
        }
    }

    /**
     * Passing-through collision damage while sprinting. Apocalypse storm → lightning bolts.
     */
    public static void tryRamCollisionHits(LivingEntity entity, int sprintStacks, CompoundTag tag,
            boolean apocalypseHeld, ManasSkillInstance skillInstance) {
        // The same checks as in tickTurbulenceEffects are repeated here, so this method can also
        // be called on its own.
        if (sprintStacks < cfg().ramMinSprintTicks) {
            return;
        }
        if (!hasBlackWind(tag) && !apocalypseHeld) {
            return;
        }

        // The filter leaves out the owner, dead entities and allies.
        List<LivingEntity> nearby = entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(cfg().ramSearchInflate),
                candidate -> isValidWindTarget(entity, candidate));

        long now = entity.level().getGameTime();
        float baseDamage = blackWindDamage(entity);
        boolean storm = isApocalypseStorm(tag);
        // The storm state switches both the cooldown length and the compound used, so ram timers
        // and strike timers stay separate.
        long strikeCd = storm ? cfg().apocalypseStrikeCooldownTicks : cfg().perTargetCollisionCooldownTicks;
        String cdKey = storm ? TAG_APOCALYPSE_STRIKE_CD : TAG_RAM_CD;

        for (LivingEntity target : nearby) {
            // The target's timer is stamped here, before either damage branch is chosen.
            if (!checkAndSetEntityCooldown(tag, cdKey, target.getUUID(), now, strikeCd)) {
                continue;
            }

            // In a storm, each target gets a bolt at mid-height that deals the scaled base damage,
            // and the skill is attached only when one was passed in.
            if (storm && entity.level() instanceof ServerLevel level) {
                BlackLightningBolt bolt = new BlackLightningBolt(level, entity);
                bolt.setTensuraDamage(baseDamage * cfg().apocalypseCollisionDamageScale);
                if (skillInstance != null) {
                    bolt.setSkill(skillInstance);
                }
                bolt.setPos(target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ());
                level.addFreshEntity(bolt);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SOUL_FIRE_FLAME, 0.6);
                continue;
            }

            // With apocalypse held below the cap and no Black Wind, neither branch deals damage.
            if (hasBlackWind(tag)) {
                float hitDamage = baseDamage * cfg().blackWindCollisionDamageScale;
                dealWindDamage(entity, target, hitDamage, skillInstance);
            }
        }
    }

    public static void dealWindDamage(LivingEntity attacker, LivingEntity target, float amount,
            ManasSkillInstance skillInstance) {
        // Non-positive amounts and dead targets are ignored.
        if (amount <= 0 || !target.isAlive()) {
            return;
        }
        // Clearing the hurt-immunity window lets hits land on back-to-back ticks; the tag
        // cooldowns decide how often hits happen instead.
        target.invulnerableTime = 0;

        // The damage uses the wind-breath type and is credited to the attacker.
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(
                attacker.level(),
                TensuraDamageTypes.WIND_BREATH,
                attacker);
        target.hurt(source, amount);
    }

    /** Apocalypse storm: invisibility, presence concealment and dark particles. */
    public static void tickApocalypseHeld(LivingEntity entity, CompoundTag tag) {
        if (!tag.getBoolean(TAG_APOCALYPSE_HELD)) {
            return;
        }
        if (isApocalypseStorm(tag)) {
            // Effects last 25 ticks and are refreshed on each call while the storm holds, with
            // particles and icons hidden. A concealment level of 1 maps to amplifier 0.
            entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 25, 0, false, false, false));
            int amp = Math.max(0, cfg().apocalypsePresenceConcealmentLevel - 1);
            entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                    25, amp, false, false, false));
            // The dark particles are shown every other tick.
            if (entity.tickCount % 2 == 0) {
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SQUID_INK, 0.35);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SOUL_FIRE_FLAME, 0.25);
            }
        }
    }

    public static boolean isValidWindTarget(LivingEntity owner, LivingEntity target) {
        return target != owner && target.isAlive() && !SubordinateHelper.isAlly(owner, target);
    }

    private static boolean checkAndSetEntityCooldown(CompoundTag root, String key, UUID id, long now,
            long cooldownTicks) {
        // A missing compound or entry reads as 0, so a first hit passes for any non-negative game
        // time. Example: a hit at time 100 with a cooldown of 20 stores 120, so a check at 119 is
        // refused and one at 120 passes.
        CompoundTag cd = root.getCompound(key);
        String k = id.toString();
        long next = cd.getLong(k);
        if (next > now) {
            return false;
        }
        cd.putLong(k, now + cooldownTicks);
        // The compound is put back because getCompound may return a new compound that is not yet
        // attached to the root.
        root.put(key, cd);
        return true;
    }

    private static void applyMovementModifiers(LivingEntity entity, double speedMultiplier, double stepBoost,
            double rampMax) {
        NightmareUltSkillConfig.Hastur c = cfg();
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // The old modifier is always removed first and is re-added only for a positive delta,
            // so at 0 stacks no speed bonus remains.
            speed.removeModifier(c.speedModifierId);
            double delta = speedMultiplier - 1.0;
            if (delta > 0.0) {
                speed.addTransientModifier(new AttributeModifier(c.speedModifierId, delta,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }

        AttributeInstance step = entity.getAttribute(Attributes.STEP_HEIGHT);
        if (step != null) {
            step.removeModifier(STEP_MODIFIER_ID);
            step.removeModifier(STEP_SURGE_MODIFIER_ID);
            if (stepBoost > 0.0) {
                step.addTransientModifier(new AttributeModifier(STEP_MODIFIER_ID, stepBoost,
                        AttributeModifier.Operation.ADD_VALUE));
            }
            // Example: threshold 1.5, max multiplier 2.0 and current 1.75 give t = 0.5, so surge
            // is stepSurgeMin plus half of stepSurgeExtra. The check maxM > thr keeps the divisor
            // positive.
            double thr = c.highSpeedThreshold;
            double maxM = 1.0 + rampMax;
            if (speedMultiplier >= thr && maxM > thr) {
                double t = Mth.clamp((speedMultiplier - thr) / (maxM - thr), 0.0, 1.0);
                double surge = c.stepSurgeMin + t * c.stepSurgeExtra;
                step.addTransientModifier(new AttributeModifier(STEP_SURGE_MODIFIER_ID, surge,
                        AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    /**
     * Removes the same modifier ids that applyMovementModifiers adds, whatever the current stacks
     * are.
     */
    public static void clearMovement(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(cfg().speedModifierId);
        }
        AttributeInstance step = entity.getAttribute(Attributes.STEP_HEIGHT);
        if (step != null) {
            step.removeModifier(STEP_MODIFIER_ID);
            step.removeModifier(STEP_SURGE_MODIFIER_ID);
        }
    }

    /**
     * Zeroes the counters and drops all cooldown maps, so the next hits are allowed at once. The
     * apocalypse flag is left as it is.
     */
    public static void resetSprintState(LivingEntity entity, CompoundTag tag) {
        tag.putInt(TAG_SPRINT_TICKS, 0);
        tag.putInt(TAG_SPRINT_ACCUM, 0);
        tag.putInt(TAG_PREV_STACKS, 0);
        tag.putBoolean(TAG_DEATH_STORM, false);
        tag.remove(TAG_RAM_CD);
        tag.remove(TAG_AURA_CD);
        tag.remove(TAG_APOCALYPSE_STRIKE_CD);
        discardTornado(entity, tag);
    }
}
