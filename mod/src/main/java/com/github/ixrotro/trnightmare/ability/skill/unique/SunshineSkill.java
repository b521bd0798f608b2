/*
 * Implements a toggleable skill whose passive bonuses follow the time of day and whose four modes
 * cast fire attacks. Toggling on reads the current sun phase, installs attribute modifiers under
 * SUNSHINE_ID and stores the phase name in the instance tag. Each tick after that reapplies the
 * modifiers, refreshes hidden glowing and fire-resistance effects and sends an aura packet.
 * onPressed picks the attack by mode: two projectiles, a fire storm cloud that must first be
 * learned through repeated presses, and a flare circle at the caster. While toggled and slotted,
 * physical, light, fire and heat damage dealt is scaled up. Toggle-off and forgetting strip the
 * modifiers and the matching effects.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.SolarFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareTools;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.barrier.FlareCircleEntity;
import io.github.manasmods.tensura.entity.magic.field.cloud.FireStormCloud;
import io.github.manasmods.tensura.entity.projectile.magic.FlameOrbProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.SolarGrenadeProjectile;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SunshineSkill extends Skill {
    /**
     * Default-constructed settings that cfg() returns when the registry has no config or no
     * Sunshine section, so every cfg() field read has a value.
     */
    private static final NightmareUniqueSkillConfig.Sunshine FALLBACK_CONFIG = new NightmareUniqueSkillConfig.Sunshine();

    /**
     * Used as the attribute modifier id on all four boosted attributes, so one removeModifier call
     * per attribute clears this skill's bonus.
     */
    public static final ResourceLocation SUNSHINE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sunshine");

    /**
     * Instance-tag key holding the enum name of the phase last applied; it is written on toggle-on
     * and phase change, and removed on toggle-off.
     */
    private static final String LAST_PHASE_TAG = "sunshine_last_phase";

    /**
     * Phase boundaries in ticks of the day cycle (day time mod 24000), read by getPhase; SUNRISE
     * wraps midnight, covering 23000–23999 and 0–399.
     */
    private static final long SUNRISE_START = 23000;
    private static final long DAY_START = 400;
    private static final long NOON_START = 5500;
    private static final long AFTERNOON_START = 6500;
    private static final long MOONRISE_START = 11001;
    private static final long NIGHT_START = 14000;

    public SunshineSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare",
                "textures/ability/skill/unique/sunshine.png"
        );
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().epAcquirement;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "sunshine.roar";
            case 1 -> "sunshine.sun";
            case 2 -> "sunshine.stroke";
            case 3 -> "sunshine.spiral";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles through the four modes with wraparound: going back from 0 gives 3, and going
        // forward from 3 gives 0.
        if (reverse) {
            return mode == 0 ? this.getModes(instance) - 1 : mode - 1;
        } else {
            return mode == this.getModes(instance) - 1 ? 0 : mode + 1;
        }
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is allowed whenever mastery is not negative.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Modifiers, tag and effects are changed only on the server; the client call returns at
        // once.
        if (entity.level().isClientSide()) return;

        SunPhase phase = getPhase(entity.level());

        applyPhaseModifiers(entity, phase);

        // Recording the phase lets onTick tell when the day cycle has moved into a new phase.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putString(LAST_PHASE_TAG, phase.name());
        instance.markDirty();

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.5F, 0.75F);

        sendAura(entity, phase);

        if (hasRhitta(entity)) {
            // Amplifier 0 with ambient, particles and icon all off is the signature
            // removeOwnEffect looks for when it later removes this effect.
            entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, cfg().rhittaFireResistDuration, 0,
                    false, false, false));
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        // Clears the bonus on all four attributes whatever phase was last applied.
        removeAllSunshineModifiers(entity);

        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(LAST_PHASE_TAG);
        instance.markDirty();

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 1.2F);

        // Sends effect kind 1 at the caster with zero direction, size and extras.
        SolarFxPacket.send(entity, 1, entity.position(),
                Vec3.ZERO, 0, 0.0F, 0);

        removeSunshineEffects(entity);
    }

    private static void removeSunshineEffects(LivingEntity entity) {
        // Takes the larger of the two durations because fire resistance may have been granted with
        // either the toggle-on duration or the per-tick refresh duration.
        removeOwnEffect(entity, MobEffects.FIRE_RESISTANCE,
                Math.max(cfg().rhittaFireResistDuration, cfg().rhittaFireResistRefresh));
        removeOwnEffect(entity, MobEffects.GLOWING, cfg().glowingDuration);
    }

    /**
     * Removes an effect only if it matches what this skill applies: amplifier 0, hidden in every
     * way, finite, and no longer than maxDuration. A potion's visible fire resistance, or a longer
     * or stronger effect, is left in place.
     */
    private static void removeOwnEffect(LivingEntity entity, Holder<MobEffect> effect, int maxDuration) {
        MobEffectInstance active = entity.getEffect(effect);
        if (active == null) return;
        if (active.getAmplifier() != 0) return;
        if (active.isAmbient() || active.isVisible() || active.showIcon()) return;
        if (active.isInfiniteDuration()) return;
        if (active.getDuration() > maxDuration) return;
        entity.removeEffect(effect);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking runs only while the skill is toggled on.
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        CompoundTag tag = instance.getOrCreateTag();
        SunPhase phase = getPhase(entity.level());

        String currentPhase = phase.name();
        // When the phase differs from the stored name, the tag is updated and marked dirty so the
        // new phase is saved.
        if (!currentPhase.equals(tag.getString(LAST_PHASE_TAG))) {
            applyPhaseModifiers(entity, phase);
            tag.putString(LAST_PHASE_TAG, currentPhase);
            instance.markDirty();
        }

        // Reapplied on every tick, so the modifiers return if something else removes them, and a
        // change in config values takes effect within a tick.
        applyPhaseModifiers(entity, phase);

        if (hasRhitta(entity)) {
            entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, cfg().rhittaFireResistRefresh, 0,
                    false, false, false));
        }

        // Glowing is renewed each tick with a short duration, so it fades soon after ticking stops
        // even if toggle-off cleanup does not run.
        entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, cfg().glowingDuration, 0,
                false, false, false));

        sendAura(entity, phase);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Energy cost per mode; an unknown mode costs nothing.
        return switch (mode) {
            case 0 -> cfg().Roar.magiculeCost;
            case 1 -> cfg().Sun.magiculeCost;
            case 2 -> cfg().FireStorm.magiculeCost;
            case 3 -> cfg().Spiral.magiculeCost;
            default -> 0.0D;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        Level level = entity.level();
        if (level.isClientSide()) return;

        CompoundTag tag = instance.getOrCreateTag();

        switch (mode) {
            case 0 -> {
                // The energy check comes first, so a failed cast grants no mastery, spawns nothing
                // and sets no cooldown.
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

                addMasteryPoint(instance, entity);

                SolarGrenadeProjectile ball = new SolarGrenadeProjectile(level, entity);
                ball.setDamage(cfg().Roar.damage);
                // The mode's scalar setting is used as the explosion radius.
                ball.setExplosionRadius(cfg().Roar.scalar);
                // Without gravity the projectile keeps the straight line along the caster's look
                // direction set by setPosAndShoot.
                ball.setNoGravity(true);
                ball.setPosAndShoot(entity);
                level.addFreshEntity(ball);

                // Flare size 0.8 marks this mode, against 1.1 for the Sun mode.
                sendFlare(entity, 0.8f);

                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);

                instance.setCoolDown(cfg().Roar.cooldownTicks, mode);
            }

            case 1 -> {
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

                addMasteryPoint(instance, entity);

                FlameOrbProjectile ball = new FlameOrbProjectile(level, entity);
                ball.setDamage(cfg().Sun.damage);
                ball.setExplosionRadius(cfg().Sun.scalar);
                ball.setNoGravity(true);
                ball.setPosAndShoot(entity);
                level.addFreshEntity(ball);

                sendFlare(entity, 1.1f);

                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);

                instance.setCoolDown(cfg().Sun.cooldownTicks, mode);
            }

            case 2 -> {
                // The "FireStorm" tag counter tracks learning. Below stormLearnThreshold, a press
                // spends energy and adds points but casts nothing. For example, with threshold 3
                // and an increment of 1, presses one and two show the green points message and
                // start a cooldown, and press three reaches 3 and shows the gold acquired message.
                int learnPoint = tag.getInt("FireStorm");
                if (learnPoint < cfg().stormLearnThreshold) {
                    if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

                    tag.putInt("FireStorm", learnPoint + this.getDefaultMasteryIncrement(instance, entity, mode));
                    instance.markDirty();

                    if (entity instanceof Player player) {
                        if (tag.getInt("FireStorm") >= cfg().stormLearnThreshold) {
                            player.displayClientMessage(Component.translatable(
                                    "tensura.skill.acquire_learning", this.getModeName(instance, mode)
                            ).withStyle(ChatFormatting.GOLD), false);
                        } else {
                            // The cooldown during learning is set only for players, and not on the
                            // press that completes learning, so the first real cast is available
                            // right away.
                            instance.setCoolDown(cfg().FireStorm.cooldownTicks, mode);
                            player.displayClientMessage(Component.translatable(
                                    "tensura.skill.learn_points.added", this.getModeName(instance, mode)
                            ).withStyle(ChatFormatting.GREEN), true);
                        }
                        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                    return;
                }

                // Targets a looked-at entity within stormRange first; failing that, it uses the
                // block the view ray hits, and a miss leaves the target null.
                Entity lookTarget = ObjectSelectionHelper.getTargetingEntity(entity, cfg().stormRange, false, true);
                Vec3 targetPos = null;
                if (lookTarget != null) {
                    targetPos = lookTarget.position();
                } else {
                    BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity,
                            ClipContext.Fluid.NONE, cfg().stormRange);
                    if (hit.getType() != HitResult.Type.MISS) {
                        targetPos = hit.getLocation();
                    }
                }

                // Compares squared distances from the eyes to avoid a square root; with stormRange
                // 30, a target more than 900 squared blocks away fails.
                if (targetPos == null || entity.getEyePosition().distanceToSqr(targetPos) > cfg().stormRange * cfg().stormRange) {
                    if (entity instanceof Player player) {
                        player.displayClientMessage(Component.translatable(
                                "tensura.ability.activation_failed.location"
                        ).withStyle(ChatFormatting.RED), true);
                    }
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                            TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                    return;
                }

                // Energy is checked only after a valid location is found, so a failed location
                // costs no energy.
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

                // The same counter keeps rising past the learn threshold toward
                // stormMasteryThreshold. The gold mastery message shows once, on the press that
                // crosses it, and the counter stops growing after that.
                int masteryPoint = tag.getInt("FireStorm");
                if (masteryPoint < cfg().stormMasteryThreshold) {
                    tag.putInt("FireStorm", masteryPoint + this.getDefaultMasteryIncrement(instance, entity, mode));
                    instance.markDirty();
                    if (tag.getInt("FireStorm") >= cfg().stormMasteryThreshold) {
                        if (entity instanceof Player player) {
                            player.displayClientMessage(Component.translatable(
                                    "tensura.skill.mastery", this.getModeName(instance, mode)
                            ).withStyle(ChatFormatting.GOLD), false);
                        }
                    }
                }

                // Drops the target point to the nearest ground, searching 3 blocks beyond
                // stormRange.
                Vec3 groundPos = ObjectSelectionHelper.getNearestGround(targetPos, level, cfg().stormRange + 3.0, entity);

                FireStormCloud cloud = new FireStormCloud(level, entity);
                cloud.setSize(cfg().FireStorm.scalar);
                cloud.setHeight(cfg().FireStorm.scalar2);
                cloud.setLife(cfg().FireStorm.durationTicks);
                cloud.setTickEachHit(cfg().stormHitInterval);
                cloud.setTickEachSurge(cfg().stormSurgeInterval);
                cloud.setDamage(cfg().FireStorm.damage);
                cloud.setSecondaryDamage(cfg().stormMagicDamage);
                cloud.setSurgeDamage(cfg().stormFireSurgeDamage);
                cloud.setSecondarySurgeDamage(cfg().stormMagicSurgeDamage);
                cloud.setBurnTicks(cfg().stormBurnTicks);
                // Links the cloud to the caster, this instance and the mode.
                cloud.setSkill(entity, instance, this, mode);
                cloud.setPos(groundPos);
                level.addFreshEntity(cloud);

                // Effect kind 9 at the ground point, its size being the cloud size clamped to
                // 2–12; a scalar of 20 sends 12.
                SolarFxPacket.send(entity, 9, groundPos, Vec3.ZERO, 0,
                        (float) Mth.clamp(cfg().FireStorm.scalar, 2.0, 12.0), 0);

                // This mastery point is separate from the "FireStorm" tag counter.
                addMasteryPoint(instance, entity);

                entity.swing(InteractionHand.MAIN_HAND, true);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        TensuraSoundEvents.CAST_FIRE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

                instance.setCoolDown(cfg().FireStorm.cooldownTicks, mode);
            }

            case 3 -> {
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

                FlareCircleEntity barrier = new FlareCircleEntity(level, entity);
                barrier.setDamage(cfg().Spiral.damage);
                barrier.setSize(cfg().Spiral.scalar);
                barrier.setHeight(cfg().spiralHeight);
                barrier.setSkill(instance);
                // The barrier is centred on the caster's feet, not on a targeted point.
                barrier.setPos(entity.getX(), entity.getY(), entity.getZ());
                level.addFreshEntity(barrier);

                // Effect kind 10 with barrier height clamped to 1–16 in the vector's y and size
                // clamped to 1–12.
                SolarFxPacket.send(entity, 10, entity.position(),
                        new Vec3(0.0, Mth.clamp(cfg().spiralHeight, 1.0, 16.0), 0.0), 0,
                        (float) Mth.clamp(cfg().Spiral.scalar, 1.0, 12.0), 0);

                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);

                instance.setCoolDown(cfg().Spiral.cooldownTicks, mode);
            }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Every path returns true; the hook changes only the damage amount.
        if (!instance.isToggled()) return true;

        // The boost needs the skill both toggled on and held in a slot.
        if (!isInSlot(owner, instance)) return true;

        if (TensuraDamageHelper.isPhysicalAttack(source) ||
                TensuraDamageHelper.isLightDamage(source) ||
                TensuraDamageHelper.isFireDamage(source) ||
                TensuraDamageHelper.isHeat(source)) {
            // Bonus percent depends on whether Rhitta is in either hand; with 50 percent, 12
            // damage becomes 12 × 1.5 = 18, and a negative percent lowers damage.
            int percent = hasRhitta(owner)
                    ? cfg().hasRhittaDamagePercentage
                    : cfg().noRhittaDamagePercentage;
            float multiplier = 1.0F + percent / 100.0F;
            amount.set(amount.get() * multiplier);
        }

        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Base-class cleanup runs first, then this skill's modifiers and hidden effects are
        // removed so none outlive the skill.
        super.onForgetSkill(instance, entity);
        removeAllSunshineModifiers(entity);
        removeSunshineEffects(entity);
    }

    /**
     * Six phases of the day cycle, chosen in getPhase and mapped to heat values and per-phase
     * config bonuses.
     */
    private enum SunPhase { SUNRISE, DAY, NOON, AFTERNOON, MOONRISE, NIGHT }

    private static SunPhase getPhase(Level level) {
        // Dimensions with fixed time or no sky light always count as NIGHT, whatever their day
        // time.
        if (level.dimensionType().hasFixedTime() || !level.dimensionType().hasSkyLight()) {
            return SunPhase.NIGHT;
        }

        // Day time keeps growing across days, so the modulo brings it back into a single 0–23999
        // cycle.
        long t = level.getDayTime() % 24000;

        if (t >= SUNRISE_START || t < DAY_START) return SunPhase.SUNRISE;
        if (t < NOON_START) return SunPhase.DAY;
        // The +1 makes NOON span 5500 through 6500 inclusive; t = 6500 is NOON, and t = 6501
        // begins AFTERNOON.
        if (t < AFTERNOON_START + 1) return SunPhase.NOON;
        if (t < MOONRISE_START) return SunPhase.AFTERNOON;
        if (t < NIGHT_START) return SunPhase.MOONRISE;
        return SunPhase.NIGHT;
    }

    /**
     * Heat intensity sent with the aura packet, peaking at noon and lowest at night.
     */
    private static float heat(SunPhase phase) {
        return switch (phase) {
            case SUNRISE -> 0.55f;
            case DAY -> 0.80f;
            case NOON -> 1.00f;
            case AFTERNOON -> 0.75f;
            case MOONRISE -> 0.40f;
            case NIGHT -> 0.20f;
        };
    }

    private static void sendAura(LivingEntity entity, SunPhase phase) {
        // Effect kind 0 at the caster with 110 and the phase heat as arguments.
        SolarFxPacket.send(entity, 0, entity.position(),
                Vec3.ZERO, 110, heat(phase), 0);
    }

    private static void sendFlare(LivingEntity entity, float size) {
        Vec3 look = entity.getLookAngle();
        // The flare starts 0.8 blocks ahead along the look direction and 0.3 blocks below eye
        // level.
        Vec3 palm = entity.getEyePosition().add(look.scale(0.8)).add(0.0, -0.3, 0.0);
        SolarFxPacket.send(entity, 4, palm, look, 0, size, 0);
    }

    /**
     * True for the four phases from SUNRISE to AFTERNOON, so dimensions forced to NIGHT are never
     * daytime.
     */
    private static boolean isDaytime(Level level) {
        SunPhase p = getPhase(level);
        return p == SunPhase.SUNRISE || p == SunPhase.DAY || p == SunPhase.NOON || p == SunPhase.AFTERNOON;
    }

    private static void applyPhaseModifiers(LivingEntity entity, SunPhase phase) {
        // Config is read once so all four bonuses come from the same snapshot.
        NightmareUniqueSkillConfig.Sunshine c = cfg();

        double attackBonus = switch (phase) {
            case SUNRISE -> c.attackBonusSunrise;
            case DAY -> c.attackBonusDay;
            case NOON -> c.attackBonusNoon;
            case AFTERNOON -> c.attackBonusAfternoon;
            case MOONRISE -> c.attackBonusMoonrise;
            case NIGHT -> c.attackBonusNight;
        };

        double speedBonus = switch (phase) {
            case SUNRISE -> c.speedBonusSunrise;
            case DAY -> c.speedBonusDay;
            case NOON -> c.speedBonusNoon;
            case AFTERNOON -> c.speedBonusAfternoon;
            case MOONRISE -> c.speedBonusMoonrise;
            case NIGHT -> c.speedBonusNight;
        };

        double healthBonus = switch (phase) {
            case SUNRISE -> c.healthBonusSunrise;
            case DAY -> c.healthBonusDay;
            case NOON -> c.healthBonusNoon;
            case AFTERNOON -> c.healthBonusAfternoon;
            case MOONRISE -> c.healthBonusMoonrise;
            case NIGHT -> c.healthBonusNight;
        };

        double armorBonus = switch (phase) {
            case SUNRISE -> c.armorBonusSunrise;
            case DAY -> c.armorBonusDay;
            case NOON -> c.armorBonusNoon;
            case AFTERNOON -> c.armorBonusAfternoon;
            case MOONRISE -> c.armorBonusMoonrise;
            case NIGHT -> c.armorBonusNight;
        };

        applyMod(entity, Attributes.ATTACK_DAMAGE, SUNSHINE_ID, attackBonus,
                AttributeModifier.Operation.ADD_VALUE);
        // Speed uses ADD_MULTIPLIED_TOTAL, so its bonus is a fraction (0.2 adds 20% of total
        // speed); the other three add flat amounts.
        applyMod(entity, Attributes.MOVEMENT_SPEED, SUNSHINE_ID, speedBonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        applyMod(entity, Attributes.MAX_HEALTH, SUNSHINE_ID, healthBonus,
                AttributeModifier.Operation.ADD_VALUE);
        applyMod(entity, Attributes.ARMOR, SUNSHINE_ID, armorBonus,
                AttributeModifier.Operation.ADD_VALUE);
    }

    private static void applyMod(LivingEntity entity,
                                 Holder<Attribute> attribute,
                                 ResourceLocation id,
                                 double amount,
                                 AttributeModifier.Operation op) {
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst == null) return;

        // Removing before adding keeps at most one modifier per attribute under this id; an amount
        // of 0 leaves the attribute with no modifier from this skill.
        inst.removeModifier(id);
        if (amount != 0.0) {
            inst.addOrReplacePermanentModifier(new AttributeModifier(id, amount, op));
        }
    }

    private static void removeAllSunshineModifiers(LivingEntity entity) {
        // The same four attributes applyPhaseModifiers changes; a missing attribute on an entity
        // is skipped.
        for (Holder<Attribute> attr : new Holder[]{
                Attributes.ATTACK_DAMAGE,
                Attributes.MOVEMENT_SPEED,
                Attributes.MAX_HEALTH,
                Attributes.ARMOR
        }) {
            AttributeInstance inst = entity.getAttribute(attr);
            if (inst != null) inst.removeModifier(SUNSHINE_ID);
        }
    }

    private static boolean hasRhitta(LivingEntity entity) {
        ItemStack mainHand = entity.getMainHandItem();
        ItemStack offHand = entity.getOffhandItem();
        // Rhitta counts in either the main hand or the off hand.
        return mainHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get()
                || offHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get();
    }

    private static NightmareUniqueSkillConfig.Sunshine cfg() {
        NightmareUniqueSkillConfig root =
                ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        // Falls back when the config registry has nothing loaded or the Sunshine section is null.
        return root == null || root.Sunshine == null ? FALLBACK_CONFIG : root.Sunshine;
    }
}
