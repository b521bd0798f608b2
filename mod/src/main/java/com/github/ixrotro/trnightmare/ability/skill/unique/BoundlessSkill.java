package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.entity.boundless.BoundlessAkaEntity;
import com.github.ixrotro.trnightmare.entity.boundless.BoundlessAoEntity;
import com.github.ixrotro.trnightmare.entity.boundless.InfinityFieldHandler;
import com.github.ixrotro.trnightmare.entity.boundless.LimitlessHelper;
import com.github.ixrotro.trnightmare.entity.boundless.LimitlessVfxEntity;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Limitless - Never Zero, Ao, Ao-Shift and Aka bound into one skill.
 *
 * <p><b>Never Zero</b> (mode 0) is the passive barrier: while active, {@code onBeingDamaged}
 * blocks incoming damage at a magicule cost per point blocked, with a ripple sound on the
 * attacker's side. Attackers whose EP reaches a fraction of the user's EP get through. Holding
 * the key while mastered drains magicule every tick and strengthens the barrier.
 *
 * <p><b>Murasaki</b>: {@link #tryFormMurasaki} pays the Murasaki cost and puts Ao and Aka on
 * cooldown.
 *
 * <p>Modes:
 * <ul>
 *   <li>0 - Never Zero.</li>
 *   <li>1 - Ao: hold to charge a pulling sphere; release fires it once it has formed.</li>
 *   <li>2 - Ao-Shift: blink to the targeted entity or the looked-at spot, or (sneaking) to
 *       your Ao orb.</li>
 *   <li>3 - Aka: hold to charge a repelling projectile; release fires it; sneak places a
 *       stationary orb, sneak again to explode it.</li>
 * </ul>
 * Uses {@code ManasSkillInstance.getOrCreateTag} to track live orb entity ids per instance.
 *
 * <p>All balance numbers (costs, charge times, cooldowns, ranges) live in
 * {@link NightmareUniqueSkillConfig.Boundless}.
 */
public class BoundlessSkill extends Skill {

    // === Modes ===
    public static final int MODE_NEVER_ZERO = 0;
    public static final int MODE_AO = 1;
    public static final int MODE_AO_SHIFT = 2;
    public static final int MODE_AKA = 3;

    // Attacker EP, as a multiple of the user's EP, at which attacks pass through Never Zero.
    private static final double NEVER_ZERO_BYPASS_RATIO = 0.75;
    private static final double NEVER_ZERO_HELD_BYPASS_RATIO = 2.0;

    // Ticks an Ao must be held before it has formed and can be released.
    private static final int FORM_TICKS = 20;

    /**
     * Keys in the instance tag. Renaming one leaves values already stored under the old key
     * unread.
     */
    private static final String TAG_AO = "boundless.ao";
    private static final String TAG_AKA = "boundless.aka";
    private static final String TAG_STATIONARY_AKA = "boundless.aka_stationary";
    private static final String TAG_NEVER_ZERO_HELD = "boundless.never_zero_held";
    private static final String TAG_CHANT = "boundless.chant";
    private static final String TAG_CHANT_STALLED = "boundless.chant_stalled";

    public BoundlessSkill() {
        super(SkillType.UNIQUE);
    }

    private static NightmareUniqueSkillConfig.Boundless cfg() {
        return LimitlessHelper.cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/infinity.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().epAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Must match the mode constants and the modulo in nextMode.
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Adding 4 keeps the sum non-negative before the modulo: reversing from 0 gives (0 - 1 +
        // 4) % 4 = 3.
        return (currentMode + (reverse ? -1 : 1) + 4) % 4;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_NEVER_ZERO -> "boundless.never_zero";
            case MODE_AO -> "boundless.ao";
            case MODE_AO_SHIFT -> "boundless.ao_shift";
            case MODE_AKA -> "boundless.aka";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_NEVER_ZERO -> Component.translatable("trnightmare.skill.mode.boundless.never_zero");
            case MODE_AO -> Component.translatable("trnightmare.skill.mode.boundless.ao");
            case MODE_AO_SHIFT -> Component.translatable("trnightmare.skill.mode.boundless.ao_shift");
            case MODE_AKA -> Component.translatable("trnightmare.skill.mode.boundless.aka");
            default -> Component.empty();
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_AO -> cfg().aoMagiculeCost;
            case MODE_AKA -> cfg().akaMagiculeCost;
            case MODE_AO_SHIFT -> cfg().aoShiftMagiculeCost;
            default -> 0; // Never Zero pays per damage point blocked
        };
    }


    // ===============================================================
    //  Input
    // ===============================================================

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        switch (mode) {
            case MODE_AO -> beginAo(instance, entity, level);
            case MODE_AO_SHIFT -> aoShift(instance, entity, level);
            case MODE_AKA -> beginAka(instance, entity, level);
            default -> {
                // Never Zero has no press action - it is passive or held
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        return switch (mode) {
            case MODE_AO -> chargeAo(instance, entity, level, heldTicks);
            case MODE_AKA -> chargeAka(instance, entity, level, heldTicks);
            case MODE_NEVER_ZERO -> holdNeverZero(instance, entity, level);
            default -> false;
        };
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (mode == MODE_AO) {
            BoundlessAoEntity ao = tracked(level, instance, TAG_AO, BoundlessAoEntity.class);
            if (ao != null && ao.isCharging()) {
                // Released before it formed, the Ao is removed with no cooldown set.
                if (heldTicks < FORM_TICKS) {
                    ao.discard();
                    message(entity, "trnightmare.skill.boundless.ao_fizzled", ChatFormatting.GRAY);
                } else {
                    ao.release(entity);
                    instance.setCoolDown(2, mode);
                }
            }
        } else if (mode == MODE_AKA) {
            BoundlessAkaEntity aka = tracked(level, instance, TAG_AKA, BoundlessAkaEntity.class);
            if (aka != null && !aka.isStationary()) {
                aka.fire(entity);
                // The Aka tag is dropped once fired, so the next press may charge a new orb. The
                // Ao tag is kept after release so a sneaking Ao-Shift can still find the released
                // orb.
                instance.getOrCreateTag().remove(TAG_AKA);
                instance.setCoolDown(3, mode);
            }
        }
        // Clear chant progress for this hold; it restarts if the key is held again.
        instance.getOrCreateTag().remove(TAG_CHANT);
        instance.getOrCreateTag().remove(TAG_CHANT_STALLED);
        instance.markDirty();
    }


    // ===============================================================
    //  Ao - pulling sphere
    // ===============================================================

    private void beginAo(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        // Re-pressing while an Ao is still charging does nothing; the charge continues.
        BoundlessAoEntity existing = tracked(level, instance, TAG_AO, BoundlessAoEntity.class);
        // Only a charging Ao blocks a new press; a released one still in flight does not. This
        // check runs before the cooldown and energy checks, so a re-press never reaches them.
        if (existing != null && existing.isCharging()) return;

        if (instance.onCoolDown(MODE_AO) || EnergyHelper.isOutOfEnergy(entity, instance, MODE_AO)) return;

        // Sneaking while mastered summons a larger, orbiting Ao.
        boolean orbit = entity.isShiftKeyDown() && instance.isMastered(entity);
        // Orbiting Ao starts at twice the normal size.
        float startSize = orbit ? 3.2f : 1.6f;
        BoundlessAoEntity ao = new BoundlessAoEntity(level, entity, startSize, orbit);
        level.addFreshEntity(ao);
        track(instance, TAG_AO, ao);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0f, 1.8f);
        addMasteryPoint(instance, entity);
    }

    private boolean chargeAo(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, int heldTicks) {
        BoundlessAoEntity ao = tracked(level, instance, TAG_AO, BoundlessAoEntity.class);
        if (ao == null || !ao.isCharging()) return false;

        // Six Eyes uses its own tick count to reach full power.
        int full = LimitlessHelper.hasSixEyes(entity) ? cfg().sixEyesChantTicks : cfg().chantTicks;
        // Size grows with the hold: 10 ticks gives 0.5, and 20 ticks gives 1. Only power is
        // clamped below.
        float sizeCharge = heldTicks / (float) FORM_TICKS; // reaches 1 once the Ao has formed
        // Power starts at 0 once the Ao has formed and reaches 1 at the full chant time. Example:
        // full 60, held 40 gives 20 / 40 = 0.5. Math.max(1, ...) keeps the divisor positive; if
        // full is 20 or less, power jumps to 1 on the first tick after forming.
        float powerCharge = Mth.clamp((heldTicks - FORM_TICKS) / (float) Math.max(1, full - FORM_TICKS), 0f, 1f);
        powerCharge = chant(instance, entity, powerCharge, "ao");
        ao.updateCharge(sizeCharge, powerCharge);

        // Fires only on exactly tick 20, so the forming sound plays once per hold.
        if (heldTicks == FORM_TICKS) {
            level.playSound(null, ao.getX(), ao.getY(), ao.getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2f, 1.8f);
        }
        return true;
    }


    // ===============================================================
    //  Ao-Shift - blink
    // ===============================================================

    /**
     * Blink destinations, chosen by held state:
     * <ul>
     *   <li>Sneaking + owned Ao alive -> blink next to the orb, keeping its size plus two
     *       blocks of distance, facing it.</li>
     *   <li>Not sneaking -> blink behind the targeted entity, if any; else to the
     *       block-raycast point up to range.</li>
     * </ul>
     * Every destination is scanned until a free box is found so you can't materialize
     * inside a block, liquid, or entity.
     */
    private void aoShift(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        if (instance.onCoolDown(MODE_AO_SHIFT)) return;

        Vec3 from = entity.position();
        Vec3 dest;
        Vec3 lookAt = null; // where to turn the entity's head after the blink

        if (entity.isShiftKeyDown()) {
            BoundlessAoEntity ao = tracked(level, instance, TAG_AO, BoundlessAoEntity.class);
            if (ao == null) {
                message(entity, "trnightmare.skill.boundless.no_ao", ChatFormatting.RED);
                return;
            }
            Vec3 toAo = ao.position().subtract(entity.position()).multiply(1, 0, 1);
            // When standing over the orb, the horizontal offset is near zero, so the look
            // direction is used instead. Without it, the destination would collapse onto the orb.
            if (toAo.lengthSqr() < 0.0001) toAo = entity.getLookAngle().multiply(1, 0, 1);
            toAo = toAo.normalize();
            // Puts the caster on their own side of the orb, its size plus 2 blocks away. A 1.6 orb
            // gives 3.6. Half the body height is subtracted so the body centre lines up with the
            // orb.
            dest = ao.position()
                    .subtract(toAo.scale(ao.getSize() + 2.0))
                    .subtract(0, entity.getBbHeight() * 0.5, 0);
            lookAt = ao.position();
        } else {
            double range = instance.isMastered(entity) ? cfg().aoShiftRangeMastered : cfg().aoShiftRange;
            LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, range, false);
            if (target != null) {
                // Blink behind the target rather than onto it.
                Vec3 side = target.getLookAngle().multiply(1, 0, 1);
                if (side.lengthSqr() < 0.0001) side = entity.getLookAngle().multiply(1, 0, 1);
                dest = target.position().subtract(side.normalize().scale(target.getBbWidth() * 0.5 + 1.2));
                lookAt = target.getBoundingBox().getCenter();
            } else {
                Vec3 eye = entity.getEyePosition();
                Vec3 look = entity.getLookAngle();
                Vec3 end = eye.add(look.scale(range));
                BlockHitResult hit = level.clip(new ClipContext(eye, end,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
                Vec3 eyeDest = hit.getType() == HitResult.Type.MISS
                        ? end
                        : hit.getLocation().subtract(look.scale(0.8)); // stand just short of the wall
                // The ray ends at eye height; this converts it back to a feet position.
                dest = eyeDest.subtract(0, entity.getEyeHeight(), 0);
            }
        }

        // The free-space scan runs before any energy is charged, so a blocked blink costs nothing.
        Vec3 safe = findSafeSpot(level, entity, dest, from);
        if (safe == null) {
            message(entity, "trnightmare.skill.boundless.no_space", ChatFormatting.RED);
            return;
        }
        dest = safe;

        // Energy charged only after we know the blink is possible.
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_AO_SHIFT)) return;

        LimitlessVfxEntity.spawn(level, 1,
                from.add(0, entity.getBbHeight() * 0.5, 0), Vec3.ZERO, 1.2f, 0, 8);
        entity.teleportTo(dest.x, dest.y, dest.z);
        entity.resetFallDistance();
        if (lookAt != null) {
            Vec3 delta = lookAt.subtract(entity.getEyePosition());
            // Minecraft yaw 0 faces +Z, hence atan2(z, x) minus 90 degrees. Only yaw and head yaw
            // turn; pitch stays as it was.
            float yaw = (float) (Mth.atan2(delta.z, delta.x) * Mth.RAD_TO_DEG) - 90f;
            entity.setYRot(yaw);
            entity.setYHeadRot(yaw);
        }
        LimitlessVfxEntity.spawn(level, 0,
                entity.getEyePosition(), entity.getLookAngle(), 1.6f, 0, 10);

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.6f);
        instance.setCoolDown(1, MODE_AO_SHIFT);
        addMasteryPoint(instance, entity);
    }

    /**
     * True if the entity's box fits at {@code feet} without touching blocks, liquids, or
     * solid entities — the blink must never materialize someone inside geometry.
     */
    private static boolean isFree(ServerLevel level, LivingEntity entity, Vec3 feet) {
        // Uses the entity's current pose, so a crouching or swimming box is tested at its own
        // size.
        var box = entity.getDimensions(entity.getPose()).makeBoundingBox(feet);
        if (!level.noCollision(entity, box) || level.containsAnyLiquid(box)) return false;
        return level.getEntities(entity, box,
                other -> other.isAlive() && !other.isSpectator()
                        && (other instanceof LivingEntity || other.canBeCollidedWith())).isEmpty();
    }

    /**
     * Scans for a free spot starting at the intended destination and stepping back toward the
     * caster in half-block steps, trying vertical and sideways offsets at each step. Null if
     * nothing fits.
     */
    private static Vec3 findSafeSpot(ServerLevel level, LivingEntity entity, Vec3 intended, Vec3 from) {
        Vec3 towardCaster = from.subtract(intended);
        Vec3 backStep = new Vec3(towardCaster.x, 0, towardCaster.z);
        // A zero horizontal distance gives a zero step, and then side is zero too, so only the
        // vertical lifts vary.
        Vec3 step = backStep.lengthSqr() < 0.0001 ? Vec3.ZERO : backStep.normalize().scale(0.5);
        // Perpendicular to the step and the same 0.5 length, so side offsets of 1 and 2 mean 0.5
        // and 1 block.
        Vec3 side = new Vec3(-step.z, 0, step.x);
        // The unshifted spot is tried first, then up before down, and near before far.
        double[] lifts = {0, 1, -1, 2, -2};
        double[] sides = {0, 1, -1, 2, -2};
        // Number of back-steps along the line to the caster, capped at 41. Example: 10 blocks
        // gives 21 positions with up to 25 candidates each. Beyond 20 blocks, the scan never steps
        // all the way back to the caster.
        int spots = (int) Math.min(40, towardCaster.length() / 0.5) + 1;
        for (int i = 0; i < spots; i++) {
            Vec3 base = intended.add(step.scale(i));
            // The first free candidate wins, so the earlier offsets in these arrays are preferred.
            for (double lift : lifts) for (double s : sides) {
                Vec3 spot = base.add(0, lift, 0).add(side.scale(s));
                if (isFree(level, entity, spot)) return spot;
            }
        }
        return null;
    }


    // ===============================================================
    //  Aka - repelling projectile
    // ===============================================================

    private void beginAka(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        // The requirement gates every Aka press, including detonating an orb already placed.
        if (!LimitlessHelper.meetsAkaRequirements(entity)) {
            message(entity, "trnightmare.skill.boundless.aka_locked", ChatFormatting.RED);
            return;
        }

        // Sneak-press with a stationary orb placed -> explode it.
        if (entity.isShiftKeyDown()) {
            BoundlessAkaEntity placed = tracked(level, instance, TAG_STATIONARY_AKA, BoundlessAkaEntity.class);
            // Detonating a placed orb skips the cooldown and energy checks.
            if (placed != null) {
                placed.explode(entity);
                instance.getOrCreateTag().remove(TAG_STATIONARY_AKA);
                instance.markDirty();
                return;
            }
            // Sneak-press without one = place a stationary orb.
            if (instance.onCoolDown(MODE_AKA) || EnergyHelper.isOutOfEnergy(entity, instance, MODE_AKA)) return;
            BoundlessAkaEntity stationary = new BoundlessAkaEntity(level, entity, true);
            stationary.setPower(0.5f); // placed orbs use a fixed mid-strength
            level.addFreshEntity(stationary);
            track(instance, TAG_STATIONARY_AKA, stationary);
            level.playSound(null, stationary.getX(), stationary.getY(), stationary.getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0f, 0.6f);
            addMasteryPoint(instance, entity);
            return;
        }

        // The stationary orb uses its own tag, so a placed orb and a charging Aka can exist
        // together.
        BoundlessAkaEntity existing = tracked(level, instance, TAG_AKA, BoundlessAkaEntity.class);
        if (existing != null) return; // one orb at a time
        if (instance.onCoolDown(MODE_AKA) || EnergyHelper.isOutOfEnergy(entity, instance, MODE_AKA)) return;

        BoundlessAkaEntity aka = new BoundlessAkaEntity(level, entity, false);
        level.addFreshEntity(aka);
        track(instance, TAG_AKA, aka);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0f, 0.7f);
        addMasteryPoint(instance, entity);
    }

    private boolean chargeAka(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, int heldTicks) {
        BoundlessAkaEntity aka = tracked(level, instance, TAG_AKA, BoundlessAkaEntity.class);
        if (aka == null || aka.isStationary()) return false;
        // Aka has no forming delay and always uses chantTicks, even with Six Eyes. Example:
        // chantTicks 60, held 30 gives 0.5.
        float charge = Mth.clamp(heldTicks / (float) Math.max(1, cfg().chantTicks), 0f, 1f);
        charge = chant(instance, entity, charge, "aka");
        aka.updateCharge(charge);
        return true;
    }


    // ===============================================================
    //  Never Zero
    // ===============================================================

    /** Holding Never Zero (mastered only) drains magicule every tick while it stays held. */
    private boolean holdNeverZero(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        if (!instance.isMastered(entity) || !isNeverZeroActive(instance, entity)) return false;
        // Upkeep: held Never Zero drains a flat rate every server tick, even with no damage pending.
        double perTick = cfg().neverZeroHeldDrainPerSecond / 20.0;
        // If the pool can't cover one tick, the hold stops refreshing TAG_NEVER_ZERO_HELD, and the
        // held state lapses within two ticks.
        if (TensuraStorages.getExistenceFrom(entity).getMagicule() < perTick) {
            message(entity, "tensura.skill.lack_magicule", ChatFormatting.RED);
            return false;
        }
        LegacySkillHelper.outOfMagiculeStillConsume(entity, perTick);
        // Marks the barrier as held for the next couple of ticks.
        instance.getOrCreateTag().putLong(TAG_NEVER_ZERO_HELD, level.getGameTime() + 2);
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || !isNeverZeroActive(instance, entity)) return;
        // Apply the repulsion field around the caster while Never Zero is on; stronger while held.
        InfinityFieldHandler.apply(entity, isNeverZeroHeld(instance, entity)
                ? NEVER_ZERO_HELD_BYPASS_RATIO : NEVER_ZERO_BYPASS_RATIO);
    }

    /** Never Zero is up while the skill is in slot 0, or with Six Eyes + Absolute toggled. */
    private boolean isNeverZeroActive(ManasSkillInstance instance, LivingEntity entity) {
        return isInSlot(entity, instance, MODE_NEVER_ZERO)
                || (LimitlessHelper.hasSixEyes(entity) && LimitlessHelper.isAbsoluteToggled(entity));
    }

    /** Mastered and Never Zero was held within the last couple of ticks. */
    private boolean isNeverZeroHeld(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity)
                && instance.getOrCreateTag().getLong(TAG_NEVER_ZERO_HELD) >= entity.level().getGameTime();
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity,
                                  DamageSource source, float damage) {
        // Returning true lets the damage proceed and false cancels it. Client-side calls and an
        // inactive barrier always let it through.
        if (entity.level().isClientSide() || !isNeverZeroActive(instance, entity)) return true;
        // Damage that bypasses invulnerability is never blocked.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;

        // Self-inflicted damage counts as having no attacker, so it can never pass by the EP
        // check.
        LivingEntity attacker = source.getEntity() instanceof LivingEntity le && le != entity ? le : null;
        double selfEp = LimitlessHelper.ep(entity);

        if (isNeverZeroHeld(instance, entity)) {
            // Held barrier blocks for free; only attackers reaching the held bypass ratio get through.
            if (attacker != null && LimitlessHelper.ep(attacker) >= selfEp * NEVER_ZERO_HELD_BYPASS_RATIO) {
                return true;
            }
            ripple(entity, source);
            return false;
        }

        // Passive barrier: attackers reaching the bypass ratio get through.
        if (attacker != null && LimitlessHelper.ep(attacker) >= selfEp * NEVER_ZERO_BYPASS_RATIO) {
            return true;
        }

        // All-or-nothing: if the block can't be afforded, the damage hits normally.
        double cost = damage * cfg().blockCostMultiplier;
        if (TensuraStorages.getExistenceFrom(entity).getMagicule() < cost) return true;
        LegacySkillHelper.outOfMagiculeStillConsume(entity, cost);
        ripple(entity, source);
        return false;
    }

    /** While held, damage that still gets through is reduced. */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity,
                                 DamageSource source, Changeable<Float> damage) {
        if (isNeverZeroActive(instance, entity) && isNeverZeroHeld(instance, entity)) {
            // masteredDamageReduction is the fraction kept: 0.5 turns 10 damage into 5. Only
            // damage that got past onBeingDamaged reaches here.
            damage.set((float) (damage.get() * cfg().masteredDamageReduction));
        }
        return true;
    }

    /** Plays a resonance sound at the barrier surface so a blocked hit is noticeable. */
    private void ripple(LivingEntity entity, DamageSource source) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        Vec3 c = entity.getBoundingBox().getCenter();
        // Place the sound at the barrier surface, on the attacker's side.
        Vec3 src = source.getSourcePosition() != null ? source.getSourcePosition() : c.add(entity.getLookAngle());
        Vec3 dir = src.subtract(c);
        if (dir.lengthSqr() < 0.0001) dir = entity.getLookAngle();
        dir = dir.normalize();
        Vec3 pos = c.add(dir.scale(entity.getBbWidth() * 0.5 + 0.6));
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.8f, 1.8f);
    }


    // ===============================================================
    //  Chanting - gated verse thresholds (invocation)
    // ===============================================================

    /**
     * Latches the four chant verses as the hold crosses its thresholds, costing magicule to
     * "invoke" verses I-III. Returns the (possibly reduced) power that may be committed this tick:
     * if a verse can't be paid yet, power is kept just below that verse's threshold and the verse
     * latches later once the pool recovers. {@code aoOrAka} selects the Ao or Aka verse costs.
     */
    private float chant(ManasSkillInstance instance, LivingEntity entity, float requestedPower, String aoOrAka) {
        boolean ao = aoOrAka.equals("ao");
        // Truncates power into a verse stage: 0.6 * 4 = 2.4 gives stage 2, and only a full 1.0
        // reaches stage 4.
        int stage = requestedPower >= 1f ? 4 : (int) (requestedPower * 4f); // 0..4 verse thresholds
        CompoundTag tag = instance.getOrCreateTag();
        int chanted = tag.getInt(TAG_CHANT);
        int target = stage;
        while (chanted < target) {
            int next = chanted + 1;
            if (next <= 3) { // verse cost applies to verses I-III, not full charge
                double cost = verseCost(ao, next) - verseCost(ao, next - 1);
                if (!canAfford(entity, cost)) {
                    // Stall on the current verse (keep power below the next threshold) instead of
                    // snapping to full — warn once per hold; the held ticks keep re-calling this
                    // until the magicule recovers or the key is released.
                    if (entity instanceof Player p && !tag.getBoolean(TAG_CHANT_STALLED)) {
                        p.displayClientMessage(Component.translatable("tensura.skill.lack_magicule").withStyle(ChatFormatting.RED), true);
                    }
                    tag.putBoolean(TAG_CHANT_STALLED, true);
                    instance.markDirty();
                    float tierPower = next / 4f;
                    // Holds power just under the unpaid verse's threshold, so the stage stays put
                    // next tick. Example: verse II unpaid gives 2/4 - 0.001 = 0.499, which
                    // truncates back to stage 1.
                    return Math.min(requestedPower, tierPower - 0.001f);
                }
                pay(entity, cost);
            }
            chanted = next;
            tag.putInt(TAG_CHANT, chanted);
            instance.markDirty();
            ChatFormatting color = ao ? ChatFormatting.AQUA : ChatFormatting.RED;
            if (entity instanceof Player p) {
                // trnightmare.skill.boundless.chant.{ao,aka}.{1..4}
                p.displayClientMessage(Component.translatable(
                        "trnightmare.skill.boundless.chant." + aoOrAka + "." + chanted).withStyle(color), true);
            }
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_CLUSTER_STEP, SoundSource.PLAYERS, 1.0f, 0.6f + chanted * 0.2f);
        }
        return requestedPower;
    }

    private static double verseCost(boolean ao, int verse) {
        NightmareUniqueSkillConfig.Boundless c = cfg();
        return switch (verse) {
            case 1 -> ao ? c.aoVerse1Cost : c.akaVerse1Cost;
            case 2 -> ao ? c.aoVerse2Cost : c.akaVerse2Cost;
            case 3 -> ao ? c.aoVerse3Cost : c.akaVerse3Cost;
            default -> ao ? c.aoMagiculeCost : c.akaMagiculeCost; // full-charge declaration
        };
    }

    /** True if the caster can currently afford {@code cost} (creative players always can). */
    public static boolean canAfford(LivingEntity entity, double cost) {
        // Creative players pass every check, and zero or negative costs are always affordable.
        if (cost <= 0) return true;
        if (entity instanceof Player player && player.getAbilities().instabuild) return true;
        return TensuraStorages.getExistenceFrom(entity).getMagicule() >= cost;
    }

    /**
     * Deducts {@code cost} magicule (no-op for creative). Does <b>not</b> check affordability —
     * gate the ability on {@link #canAfford} first.
     */
    public static void pay(LivingEntity entity, double cost) {
        // Mirrors canAfford: zero cost and creative players spend nothing.
        if (cost <= 0) return;
        if (entity instanceof Player player && player.getAbilities().instabuild) return;
        LegacySkillHelper.outOfMagiculeStillConsume(entity, cost);
    }


    // ===============================================================
    //  Murasaki
    // ===============================================================

    /**
     * Pays {@code murasakiMagiculeCost} from the caster's own pool and puts Ao and Aka on the
     * Murasaki cooldown. Returns false, with a warning, if the caster can't afford it.
     */
    public static boolean tryFormMurasaki(LivingEntity caster) {
        // The instance may be absent; the cost is still paid, and only the cooldowns are skipped.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(caster)
                .getSkill(UniqueSkills.BOUNDLESS.get()).orElse(null);
        double cost = cfg().murasakiMagiculeCost;
        if (!canAfford(caster, cost)) {
            if (caster instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        pay(caster, cost);
        if (instance != null) {
            instance.setCoolDown(cfg().murasakiCooldown, MODE_AO);
            instance.setCoolDown(cfg().murasakiCooldown, MODE_AKA);
            instance.markDirty();
        }
        return true;
    }


    // ===============================================================
    //  Live entity tracking (via ManasSkillInstance tag)
    // ===============================================================

    private void track(ManasSkillInstance instance, String key, Entity entity) {
        instance.getOrCreateTag().putInt(key, entity.getId());
        instance.markDirty();
    }

    /** Looks up this instance's live orb by entity id; clears the reference if it's gone stale. */
    @Nullable
    private <T extends Entity> T tracked(ServerLevel level, ManasSkillInstance instance,
                                         String key, Class<T> type) {
        CompoundTag tag = instance.getOrCreateTag();
        // The value is a runtime entity id, looked up fresh on every call.
        if (!tag.contains(key)) return null;
        Entity entity = level.getEntity(tag.getInt(key));
        // isInstance is false for null, so a missing entity and one of the wrong type are both
        // cleared here.
        if (!type.isInstance(entity) || !entity.isAlive()) {
            // Orb discarded/missing - clear the stale reference so the next press summons fresh.
            tag.remove(key);
            instance.markDirty();
            return null;
        }
        return type.cast(entity);
    }

    private void message(LivingEntity entity, String key, ChatFormatting color) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(color), true);
        }
    }
}
