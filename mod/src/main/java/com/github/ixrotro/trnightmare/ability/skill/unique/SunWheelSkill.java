/*
 * Runs a three-mode unique skill whose state for each instance lives in the skill's NBT tag: an
 * ignition percentage, the chosen Sun form and the chosen Moon form, read through small static
 * accessors. onPressed dispatches by mode to ignition adjustment, to a form swap when sneaking, or
 * to one of four SunWheelHelper techniques, whose damage is scaled by ignition through
 * scaledDamage. onHeld and onRelease keep Red Sun firing while the key is held and then start its
 * cooldown. onTouchEntity turns direct physical hits into a sweep around the target, and
 * onDamageEntity cuts the user's fire damage while Burned Out lasts.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.flame.SunWheelHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Sun Wheel. Three switchable modes:
 * <ul>
 *   <li><b>Sun Cycle:</b> Sun Circle on press, or Red Sun which keeps firing while held.
 *   Shift+press swaps between the two forms.</li>
 *   <li><b>Moon Cycle:</b> Fire Moon, or Red Moon which strikes a target and inflicts Burned Out.
 *   Shift+press swaps between the two forms.</li>
 *   <li><b>Ignition Control:</b> adjusts the flames' power in steps of 5%. Going above the
 *   configured default up to 100% needs mastery.</li>
 * </ul>
 */
public class SunWheelSkill extends Skill {
    /**
     * Mode indices; getModes returns 3 and nextMode wraps modulo 3, so these must stay 0, 1 and 2.
     */
    public static final int MODE_SUN_CYCLE = 0;
    public static final int MODE_MOON_CYCLE = 1;
    public static final int MODE_IGNITION = 2;

    /**
     * Keys inside the skill instance's own tag; they persist with the instance once markDirty is
     * called.
     */
    private static final String TAG_IGNITION = "ignition";
    private static final String TAG_SUN_FORM = "sun_form";
    private static final String TAG_MOON_FORM = "moon_form";

    /**
     * Form values; a missing key reads as 0 through getInt, so a fresh instance starts in Sun
     * Circle and Fire Moon.
     */
    private static final int SUN_CIRCLE = 0;
    private static final int RED_SUN = 1;
    private static final int FIRE_MOON = 0;
    private static final int RED_MOON = 1;

    /**
     * Ignition moves in steps of 5 percentage points and is never clamped below 5.
     */
    private static final int IGNITION_STEP = 5;
    private static final int IGNITION_MIN = 5;

    /**
     * Config instance used whenever the registry has no config or no sunWheel section.
     */
    private static final NightmareUniqueSkillConfig.SunWheel FALLBACK = new NightmareUniqueSkillConfig.SunWheel();

    /** Keeps sweep hits from triggering further sweeps. */
    private static boolean sweeping;

    public SunWheelSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    /**
     * Static so the static helpers ignitionCap and ignition can reach it; instance methods also
     * call it through this.
     */
    static NightmareUniqueSkillConfig.SunWheel cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.sunWheel != null ? root.sunWheel : FALLBACK;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return this.cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        return this.cfg().maxMastery;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Adding 2 steps back by one without a negative remainder, e.g. mode 0 reversed gives (0 +
        // 2) % 3 = 2, Ignition Control.
        return reverse ? (currentMode + 2) % 3 : (currentMode + 1) % 3;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SUN_CYCLE -> "sun_wheel.sun_cycle";
            case MODE_MOON_CYCLE -> "sun_wheel.moon_cycle";
            case MODE_IGNITION -> "sun_wheel.ignition_control";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SUN_CYCLE -> Component.translatable("trnightmare.skill.mode.sun_wheel.sun_cycle");
            case MODE_MOON_CYCLE -> Component.translatable("trnightmare.skill.mode.sun_wheel.moon_cycle");
            case MODE_IGNITION -> Component.translatable("trnightmare.skill.mode.sun_wheel.ignition_control");
            default -> Component.empty();
        };
    }

    /**
     * Cost follows the currently stored form of the mode, and Ignition Control is free.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instanceSkill, int mode) {
        if (mode == MODE_SUN_CYCLE) {
            return sunForm(instanceSkill) == RED_SUN ? this.cfg().magiculeCostRedSun : this.cfg().magiculeCostSunCircle;
        } else if (mode == MODE_MOON_CYCLE) {
            return moonForm(instanceSkill) == RED_MOON ? this.cfg().magiculeCostRedMoon : this.cfg().magiculeCostFireMoon;
        } else {
            return 0.0D;
        }
    }

    /** Scroll the mouse wheel in Ignition Control mode to nudge flame intensity. */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == MODE_IGNITION;
    }

    /**
     * Applies only on the server; the scroll's sign picks the direction, and its size is ignored,
     * so one event moves exactly one step.
     */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double scroll, int mode) {
        if (!entity.level().isClientSide() && scroll != 0.0D && mode == MODE_IGNITION) {
            adjustIgnition(instance, entity, scroll > 0.0D ? IGNITION_STEP : -IGNITION_STEP);
        }
    }

    /**
     * Reads the already clamped ignition, adds the step and clamps again to [5, cap], then always
     * writes the result back, even when it is unchanged. An out-of-range stored value is corrected
     * the same way, e.g. a stored 100 after mastery is lost.
     */
    private static void adjustIgnition(ManasSkillInstance instance, LivingEntity entity, int delta) {
        int cap = ignitionCap(instance, entity);
        int current = ignition(instance, entity);
        int next = Mth.clamp(current + delta, IGNITION_MIN, cap);
        instance.getOrCreateTag().putInt(TAG_IGNITION, next);
        instance.markDirty();
        if (entity instanceof Player player) {
            // The red capped warning shows only when increasing into a cap below 100, i.e. the
            // unmastered limit; reaching 100 is shown in aqua instead.
            boolean atCap = next == cap && delta > 0 && cap < 100;
            Component msg = atCap
                    ? Component.translatable("trnightmare.skill.sun_wheel.ignition_capped", next)
                    .withStyle(ChatFormatting.RED)
                    : Component.translatable("trnightmare.skill.sun_wheel.ignition", next)
                    .withStyle(next >= 100 ? ChatFormatting.AQUA : ChatFormatting.GOLD);
            player.displayClientMessage(msg, true);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        // Everything below runs only on the server; client presses return at once.
        if (!(entity.level() instanceof ServerLevel server)) return;

        // ---- Ignition Control: shift cycles down, otherwise up ----
        if (mode == MODE_IGNITION) {
            adjustIgnition(instance, entity, entity.isShiftKeyDown()
                    ? -IGNITION_STEP : IGNITION_STEP);
            return;
        }

        // ---- Sneaking swaps the form of the current mode ----
        if (entity.isShiftKeyDown()) {
            swapForm(instance, entity, mode);
            return;
        }

        // Checked after ignition changes and form swaps, so those still work during cooldown.
        if (instance.onCoolDown(mode)) return;
        // Ignition of 100 needs a cap of 100, which mastery gives; it switches every technique to
        // its superHot variant.
        boolean superHot = ignition(instance, entity) >= 100;

        if (mode == MODE_SUN_CYCLE) {
            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
            entity.swing(InteractionHand.MAIN_HAND, true);
            if (sunForm(instance) == SUN_CIRCLE) {
                SunWheelHelper.startSunCircle(entity,
                        scaledDamage(this.cfg().sunCircleMaxDamage, instance, entity), superHot);
                // Only Sun Circle sets a cooldown here; Red Sun's cooldown starts in onRelease.
                instance.setCoolDown(3, mode);
            } else {
                // Red Sun: opening shot; holding the key continues it in onHeld.
                SunWheelHelper.fireRedSun(server, entity,
                        scaledDamage(this.cfg().redSunMaxDamage, instance, entity), true, superHot, 0);
            }
            // One mastery point per successful press, in either Sun form.
            this.addMasteryPoint(instance, entity);
        } else if (mode == MODE_MOON_CYCLE) {
            if (moonForm(instance) == FIRE_MOON) {
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
                entity.swing(InteractionHand.MAIN_HAND, true);
                SunWheelHelper.startFireMoon(entity,
                        scaledDamage(this.cfg().fireMoonMaxDamage, instance, entity),
                        (float) this.cfg().fireWallDamage, superHot);
                instance.setCoolDown(6, mode);
                this.addMasteryPoint(instance, entity);
            } else {
                // Red Moon: strike a target within range, then burn out.
                LivingEntity target = SunWheelHelper.findTarget(entity, 24.0D);
                if (target == null) {
                    if (entity instanceof Player player) {
                        player.displayClientMessage(Component.translatable("trnightmare.skill.sun_wheel.no_target")
                                .withStyle(ChatFormatting.RED), true);
                    }
                    return;
                }
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
                SunWheelHelper.redMoonStrike(server, entity, target,
                        scaledDamage(this.cfg().redMoonMaxDamage, instance, entity), superHot);
                // Burned Out is applied to the user, not the target, for burnedOutTicks;
                // onDamageEntity then reduces the user's fire damage while it lasts.
                entity.addEffect(new MobEffectInstance(NightmareMobEffects.BURNED_OUT,
                        this.cfg().burnedOutTicks, 0, false, false, true));
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.sun_wheel.burned_out")
                            .withStyle(ChatFormatting.DARK_RED), true);
                }
                // Red Moon's cooldown of 30 is the longest of the techniques.
                instance.setCoolDown(30, mode);
                this.addMasteryPoint(instance, entity);
            }
        }
    }

    /** Holding the key in Red Sun form keeps firing. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        // Returning false stops the hold: wrong mode or form, sneaking, client side or cooldown
        // all end it.
        if (mode != MODE_SUN_CYCLE || sunForm(instance) != RED_SUN || entity.isShiftKeyDown()) return false;
        if (!(entity.level() instanceof ServerLevel server) || instance.onCoolDown(mode)) return false;

        // Energy is checked every 20 ticks; every 10th tick is flagged to the helper.
        if (ticksHeld > 0 && ticksHeld % 20 == 0
                && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return false;
        }
        // Fires each held tick, passing true on ticks 0, 10, 20 and so on, plus the held tick
        // count.
        SunWheelHelper.fireRedSun(server, entity,
                scaledDamage(this.cfg().redSunMaxDamage, instance, entity),
                ticksHeld % 10 == 0, ignition(instance, entity) >= 100, ticksHeld);
        return true;
    }

    /** Releasing Red Sun (without sneaking) starts a short cooldown. */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int key, int mode) {
        // No cooldown is set when sneaking or when one is already running, so a release can't
        // restart an existing cooldown.
        if (mode != MODE_SUN_CYCLE || sunForm(instance) != RED_SUN || entity.isShiftKeyDown()
                || instance.onCoolDown(mode)) return;
        instance.setCoolDown(2, mode);
    }

    /** Direct physical hits while the skill is in a slot sweep nearby enemies. */
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity tickingEntity,
                                 LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Each hurt call in the loop below re-enters this method; the static flag makes those
        // nested calls return at once. It is shared by every instance of the skill.
        if (sweeping || tickingEntity.level().isClientSide()) return true;
        // Only hits dealt directly by the user count, not hits from projectiles or other entities
        // it owns.
        if (source.getDirectEntity() != tickingEntity) return true;
        if (!isInSlot(tickingEntity)) return true;
        if (!TensuraDamageHelper.isPhysicalAttack(source)) return true;

        // Each neighbour takes a fixed share of the hit, e.g. 10 damage with handSwordSweepRatio
        // 0.5 deals 5 to each.
        float sweep = (float) (amount.get() * this.cfg().handSwordSweepRatio);
        if (sweep <= 0.0F || !(tickingEntity.level() instanceof ServerLevel server)) return true;

        sweeping = true;
        try {
            // Neighbours must be inside the target's box grown by 1 block sideways and 0.25 up and
            // down, be enemies, and lie within 4 blocks of the user (16 is that distance squared).
            AABB area = target.getBoundingBox().inflate(1.0D, 0.25D, 1.0D);
            for (LivingEntity other : server.getEntitiesOfClass(LivingEntity.class, area,
                    e -> e != target && SunWheelHelper.isEnemy(tickingEntity, e)
                            && tickingEntity.distanceToSqr(e) < 16.0D)) {
                // Knockback uses the user's yaw, so neighbours are pushed away in the direction
                // the user faces.
                other.knockback(0.4D, Mth.sin(tickingEntity.getYRot() * Mth.DEG_TO_RAD),
                        -Mth.cos(tickingEntity.getYRot() * Mth.DEG_TO_RAD));
                other.hurt(source, sweep);
            }
        } finally {
            sweeping = false;
        }
        // (-sin yaw, cos yaw) is the facing vector, so the sweep particle appears one block in
        // front at half body height.
        float yaw = tickingEntity.getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        // Particle and sound play even when no neighbour was found.
        server.sendParticles(ParticleTypes.SWEEP_ATTACK, tickingEntity.getX() + fx,
                tickingEntity.getY(0.5D), tickingEntity.getZ() + fz, 0, fx, 0.0D, fz, 0.0D);
        server.playSound(null, tickingEntity.getX(), tickingEntity.getY(), tickingEntity.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    /** 80% reduction to fire damage dealt while Burned Out remains active. */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity tickingEntity,
                                  LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Fire damage is cut to a fifth, e.g. 10 becomes 2; other damage passes through unchanged.
        if (tickingEntity.hasEffect(NightmareMobEffects.BURNED_OUT)
                && source.is(DamageTypeTags.IS_FIRE)) {
            amount.set(amount.get() * 0.2F);
        }
        return true;
    }

    /**
     * Flips between the two forms of the given mode; any mode other than Sun Cycle is treated as
     * Moon Cycle, which works because Ignition Control returns before this is called.
     */
    private void swapForm(ManasSkillInstance instance, LivingEntity entity, int mode) {
        CompoundTag data = instance.getOrCreateTag();
        Component label;
        if (mode == MODE_SUN_CYCLE) {
            int next = sunForm(instance) == SUN_CIRCLE ? RED_SUN : SUN_CIRCLE;
            data.putInt(TAG_SUN_FORM, next);
            label = Component.translatable(next == SUN_CIRCLE
                    ? "trnightmare.skill.sun_wheel.sun_circle" : "trnightmare.skill.sun_wheel.red_sun");
        } else {
            int next = moonForm(instance) == FIRE_MOON ? RED_MOON : FIRE_MOON;
            data.putInt(TAG_MOON_FORM, next);
            label = Component.translatable(next == FIRE_MOON
                    ? "trnightmare.skill.sun_wheel.fire_moon" : "trnightmare.skill.sun_wheel.red_moon");
        }
        instance.markDirty();
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.skill.sun_wheel.form_changed", label).withStyle(ChatFormatting.GOLD), true);
        }
    }

    private static int sunForm(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_SUN_FORM);
    }

    private static int moonForm(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_MOON_FORM);
    }

    /** Unmastered users are capped at the configured default ignition. */
    private static int ignitionCap(ManasSkillInstance instance, LivingEntity entity) {
        // Mastered users may reach 100; otherwise the cap is the configured defaultIgnition.
        return instance.isMastered(entity) ? 100 : cfg().defaultIgnition;
    }

    private static int ignition(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // With no stored value the configured default is used, then clamped to the current cap, so
        // lost mastery lowers the effective value at once.
        int stored = tag.contains(TAG_IGNITION) ? tag.getInt(TAG_IGNITION) : cfg().defaultIgnition;
        return Mth.clamp(stored, IGNITION_MIN, ignitionCap(instance, entity));
    }

    /** Scales a technique's max damage by the ignition percentage, never below maxDamage/100. */
    private static float scaledDamage(double maxDamage, ManasSkillInstance instance, LivingEntity entity) {
        // Damage is maxDamage times ignition percent, e.g. maxDamage 40 at ignition 50 gives 20;
        // the floor is maxDamage / 100, i.e. 0.4 here.
        double floor = maxDamage / 100.0D;
        return (float) Math.max(floor, maxDamage * ignition(instance, entity) / 100.0D);
    }
}
