/*
 * Implements the Galatine ultimate skill, whose stats and attacks scale with the sun phase.
 * Learning is gated by config and gamerules, and the skill is acquired only by evolving Sunshine.
 * Each server tick a passive sets three attribute modifiers for the current phase, and four modes
 * are dispatched from press, hold and release. All per-entity state lives in the skill instance's
 * NBT tag: last applied phase, solar charge, a phase override with its expiry, and the UUID of the
 * last entity hit. Every phase lookup goes through effectivePhase, so an override set by Solar
 * Charged changes the passive and every attack until it expires.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GalatineHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.UltimateSkillHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.projectile.magic.FireBallProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.FlameOrbProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Galatine ultimate skill whose power follows the sun phase. Modes: Sun Cleaver, Cruel Sun, Solar Charged, Crazy Prominence. */
public class GalatineSkill extends UltimateSkill {
    /**
     * Mode indices run 0 to 3 so they match the count of 4 from getModes and the wraparound in
     * nextMode.
     */
    public static final int MODE_SUN_CLEAVER = 0;
    public static final int MODE_CRUEL_SUN = 1;
    public static final int MODE_SOLAR_CHARGED = 2;
    public static final int MODE_CRAZY_PROMINENCE = 3;

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/ultimate/galatine.png");
    /** Id of the Pinnacle of Divinity modifiers. Fixed so they can be found and replaced. */
    private static final ResourceLocation PINNACLE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "galatine_pinnacle");

    /**
     * Holds the name of the phase last applied by onTick; it is compared against the current phase
     * to detect a change.
     */
    private static final String TAG_LAST_PHASE = "galatine_last_phase";
    /**
     * Solar charge, raised by one per held tick in daylight, capped at solarMaxCharge and reset to
     * 0 whenever an override is set.
     */
    private static final String TAG_SOLAR_CHARGE = "galatine_solar_charge";
    /**
     * Name of the overriding phase; effectivePhase uses it only while the game time is below the
     * TAG_OVERRIDE_UNTIL value.
     */
    private static final String TAG_OVERRIDE_PHASE = "galatine_override_phase";
    private static final String TAG_OVERRIDE_UNTIL = "galatine_override_until";
    /**
     * UUID of the last entity this user damaged, written by onDamageEntity and Sun Cleaver and
     * read by lastHitTarget for Crazy Prominence homing.
     */
    private static final String TAG_LAST_HIT = "galatine_last_hit";

    /** The six canonical sun phases. */
    public enum SunPhase { SUNRISE, DAY, NOON, AFTERNOON, SUNSET, NIGHT }

    public GalatineSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() { return GalatineHelper.cfg(); }

    /**
     * Returns the typed Galatine config from GalatineHelper on every call, so config values are
     * read fresh at each use.
     */
    private static NightmareUltSkillConfig.Galatine cfg() {
        return GalatineHelper.cfg();
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        // When mastery is negative the method returns true before the one-ultimate check, so that
        // check applies only to instances with mastery of 0 or more.
        if (instance.getMastery() < 0) return true;
        return !UltimateSkillHelper.hasOtherUltimate(entity, UltimateSkills.GALATINE.getId());
    }

    /**
     * Galatine is only reachable by evolving Sunshine. On acquisition, if the Sunshine-to-Galatine
     * condition holds, evolve Sunshine away.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Automatic acquisition needs the evolution gamerule, no existing Galatine, the config
        // switch, the ultimates gamerule and no other ultimate, checked in this order.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (UltimateSkillHelper.hasOtherUltimate(entity, UltimateSkills.GALATINE.getId())) return false;
        // The condition object is null-checked before use, and acquisition succeeds only when
        // every Sunshine-to-Galatine condition passes.
        if (EvolutionConditions.SUNSHINE_TO_GALATINE != null
                && EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.SUNSHINE_TO_GALATINE)) {
            // The result comes from tryEvolveFromUnique, which is given the target ultimate, the
            // condition, a gold announcement and Sunshine as the unique skill to evolve from.
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.GALATINE.get(),
                    EvolutionConditions.SUNSHINE_TO_GALATINE, Component.translatable("trnightmare.evolution.galatine").withStyle(ChatFormatting.GOLD), UniqueSkills.SUNSHINE.get());
        }
        return false;
    }

    // ---------- Modes ----------

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = getModes(instance) - 1;
        // Cycles with wraparound: with max 3, mode 3 forward gives 0 and mode 0 reversed gives 3.
        return reverse ? (mode == 0 ? max : mode - 1) : (mode == max ? 0 : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SUN_CLEAVER -> Component.translatable("trnightmare.skill.mode.galatine.sun_cleaver");
            case MODE_CRUEL_SUN -> Component.translatable("trnightmare.skill.mode.galatine.cruel_sun");
            case MODE_SOLAR_CHARGED -> Component.translatable("trnightmare.skill.mode.galatine.solar_charged");
            case MODE_CRAZY_PROMINENCE -> Component.translatable("trnightmare.skill.mode.galatine.crazy_prominence");
            // Any index outside 0 to 3 gets an empty name.
            default -> Component.empty();
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SUN_CLEAVER -> cfg().cleaverMpCost;
            case MODE_CRUEL_SUN -> cfg().cruelSunMpCost;
            case MODE_CRAZY_PROMINENCE -> cfg().prominenceMpCost;
            // Solar Charged falls to the default and costs no magicules, and its code path never
            // calls isOutOfEnergy.
            default -> 0;
        };
    }

    // ---------- Passive: The Pinnacle of Divinity (progressive stat extremes) ----------

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // The passive only runs for instances with mastery of 0 or more.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Modifiers are applied on the server only.
        if (entity.level().isClientSide()) return;
        // tag.getString returns an empty string when the key is absent, so the first tick always
        // counts as a phase change.
        CompoundTag tag = instance.getOrCreateTag();
        SunPhase phase = effectivePhase(instance, entity.level());
        // Reapplies on a phase change and also once every 20 ticks, which restores the modifiers
        // if something removed them; applyMod skips any attribute whose amount already matches.
        boolean dirty = !phase.name().equals(tag.getString(TAG_LAST_PHASE)) || entity.tickCount % 20 == 0;
        if (dirty) {
            applyPinnacle(entity, phase);
            // The stored phase is rewritten and the instance marked dirty only on a real change,
            // not on the once-a-second refresh.
            if (!phase.name().equals(tag.getString(TAG_LAST_PHASE))) {
                tag.putString(TAG_LAST_PHASE, phase.name());
                instance.markDirty();
            }
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Removes the modifiers when the skill is forgotten, since onTick no longer runs to
        // maintain them.
        removePinnacle(entity);
    }

    private static void applyPinnacle(LivingEntity entity, SunPhase phase) {
        NightmareUltSkillConfig.Galatine c = cfg();
        // Each stat bonus is the config value for the phase, chosen by pick.
        double attack = pick(phase, c.attackSunrise, c.attackDay, c.attackNoon, c.attackAfternoon, c.attackSunset, c.attackNight);
        double health = pick(phase, c.healthSunrise, c.healthDay, c.healthNoon, c.healthAfternoon, c.healthSunset, c.healthNight);
        double armor = pick(phase, c.armorSunrise, c.armorDay, c.armorNoon, c.armorAfternoon, c.armorSunset, c.armorNight);
        applyMod(entity, Attributes.ATTACK_DAMAGE, attack);
        applyMod(entity, Attributes.MAX_HEALTH, health);
        applyMod(entity, Attributes.ARMOR, armor);
        // Clamps current health after max health may have dropped; for example health 40 with a
        // new max of 30 becomes 30.
        if (entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
    }

    private static void applyMod(LivingEntity entity, Holder<Attribute> attribute, double amount) {
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst == null) return;
        AttributeModifier existing = inst.getModifier(PINNACLE_ID);
        // An unchanged amount leaves the modifier alone, so the once-a-second refresh does no work
        // in a steady phase.
        if (existing != null && existing.amount() == amount) return; // already correct, avoid refresh churn
        // The old modifier is removed first, so a phase whose amount is 0 ends with no modifier at
        // all.
        inst.removeModifier(PINNACLE_ID);
        // A zero amount adds nothing, which keeps an inert modifier off the attribute.
        if (amount != 0) {
            inst.addOrReplacePermanentModifier(new AttributeModifier(PINNACLE_ID, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void removePinnacle(LivingEntity entity) {
        // Covers the same three attributes that applyPinnacle sets, all under the single
        // PINNACLE_ID.
        for (Holder<Attribute> attribute : List.of(Attributes.ATTACK_DAMAGE, Attributes.MAX_HEALTH, Attributes.ARMOR)) {
            AttributeInstance inst = entity.getAttribute(attribute);
            if (inst != null) inst.removeModifier(PINNACLE_ID);
        }
    }

    // ---------- Press / Hold / Release dispatch ----------

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Cruel Sun has no press action because it fires on release, and Solar Charged's press
        // only spends a full stored charge.
        switch (mode) {
            case MODE_SUN_CLEAVER -> sunCleaver(instance, entity, mode);
            case MODE_SOLAR_CHARGED -> releaseStoredDaylight(instance, entity);
            case MODE_CRAZY_PROMINENCE -> crazyProminence(instance, entity, mode);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the client the hold is reported as continuing; the server decides the real outcome.
        if (entity.level().isClientSide()) return true;
        // Dispatch uses the active mode from SkillInstanceCompat, not the mode argument.
        int active = SkillInstanceCompat.getActiveMode(entity, instance);
        if (active == MODE_CRUEL_SUN) {
            // charging inferno
            if (heldTicks % 5 == 0) {
                // Flame particles every 5 held ticks show the charge building.
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLAME, 1.5, 6);
            }
            // The sound plays once, on the exact tick the hold reaches full charge.
            if (heldTicks == cfg().cruelSunChargeTicks) {
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2f, 0.6f);
            }
            return true;
        }
        if (active == MODE_SOLAR_CHARGED) {
            return tickSolarCharge(instance, entity, heldTicks);
        }
        // Any other active mode returns false, ending the hold.
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        int active = SkillInstanceCompat.getActiveMode(entity, instance);
        // Only Cruel Sun acts on key release; its strength depends on heldTicks.
        if (active == MODE_CRUEL_SUN) {
            cruelSun(instance, entity, heldTicks);
        }
        // Solar Charged releases from Press, not from key release.
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        // Hits on other entities are recorded on the server only; self-damage is ignored.
        if (!entity.level().isClientSide() && target != entity) {
            instance.getOrCreateTag().putUUID(TAG_LAST_HIT, target.getUUID());
        }
        return true;
    }

    // ---------- Sun Cleaver: melee strike scaled by sun phase ----------

    private void sunCleaver(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Reach is the entity interaction range plus one block.
        double reach = entity.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) + 1.0;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, reach, false);
        // With no target the player gets a red action-bar message, and no energy, cooldown or
        // mastery is spent.
        if (target == null) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.galatine.no_target").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // Energy is checked only after a target is found.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        NightmareUltSkillConfig.Galatine c = cfg();
        SunPhase phase = effectivePhase(instance, entity.level());
        double multiplier = pick(phase, c.cleaverSunrise, c.cleaverDay, c.cleaverNoon, c.cleaverAfternoon, c.cleaverSunset, c.cleaverNight);
        // Damage is the attack attribute, which already includes the Pinnacle bonus, times the
        // phase multiplier; for example attack 20 with multiplier 1.5 deals 30.
        float damage = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier);
        DamageSource source = createSource(instance, entity, DamageTypes.PLAYER_ATTACK, mode);
        // Recording the hit, knockback and flame particles happen only if hurt returns true.
        if (target.hurt(source, damage)) {
            instance.getOrCreateTag().putUUID(TAG_LAST_HIT, target.getUUID());
            SkillHelper.knockBack(entity, target, 2.0f);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLAME, 1.5, 20);
        }
        // The swing, sound, mastery point and cooldown apply whether or not the hit landed.
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.0f, 1.2f);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.cleaverCooldown, mode);
    }

    // ---------- Cruel Sun: Flame Orb quasi-nuke ----------

    private void cruelSun(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        NightmareUltSkillConfig.Galatine c = cfg();
        // Charge is heldTicks over the configured charge ticks, capped at 1; Math.max keeps a
        // config of 0 from dividing by zero. With 40 charge ticks, holding 10 gives 0.25.
        float charge = Math.min(1.0f, (float) heldTicks / Math.max(1, c.cruelSunChargeTicks));
        // Below a quarter charge nothing fires and no energy is spent; with 40 charge ticks,
        // holding 9 gives 0.225 and returns here.
        if (charge < 0.25f) return; // needs a minimal charge to fire
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_CRUEL_SUN)) return;
        SunPhase phase = effectivePhase(instance, entity.level());
        // Noon and Night have their own power scales, and all other phases share the default.
        int powerScale = switch (phase) {
            case NOON -> c.cruelSunPowerScaleNoon;
            case NIGHT -> c.cruelSunPowerScaleNight;
            default -> c.cruelSunPowerScale;
        };
        Level level = entity.level();
        FlameOrbProjectile sun = new FlameOrbProjectile(level, entity);
        // Damage, explosion radius and size all scale with powerScale times charge; for example
        // scale 10 at charge 0.5 gives radius 3.5 and size 1.5.
        sun.setDamage(c.cruelSunDamagePerScale * powerScale * charge);
        sun.setExplosionRadius(2.0f + powerScale * 0.3f * charge);
        sun.setSize(1.0f + powerScale * 0.1f * charge);
        sun.setPosAndShoot(entity);
        level.addFreshEntity(sun);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.5f, 0.7f);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.cruelSunCooldown, MODE_CRUEL_SUN);
    }

    // ---------- Solar Charged: charge under sun, hold at Noon, release Day ----------

    /** @return true to keep holding, false to stop the empowered state. */
    private boolean tickSolarCharge(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        NightmareUltSkillConfig.Galatine c = cfg();
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as 0, so a fresh instance starts uncharged.
        int stored = tag.getInt(TAG_SOLAR_CHARGE);

        // While below max, each held tick in daylight adds one to the charge.
        if (stored < c.solarMaxCharge) {
            // Out of daylight the hold continues without progress, with a red message every 20
            // ticks.
            if (!isInDaylight(entity)) {
                if (heldTicks % 20 == 0 && entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.galatine.solar.no_sun").withStyle(ChatFormatting.RED), true);
                }
                return true;
            }
            stored = Math.min(c.solarMaxCharge, stored + 1);
            tag.putInt(TAG_SOLAR_CHARGE, stored);
            instance.markDirty();
            if (heldTicks % 10 == 0) {
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.END_ROD, 1.0, 4);
                if (entity instanceof Player player) {
                    // The percentage uses integer division; for example 50 of 200 shows 25.
                    player.displayClientMessage(Component.translatable("trnightmare.skill.galatine.solar.charging",
                            stored * 100 / c.solarMaxCharge).withStyle(ChatFormatting.GOLD), true);
                }
            }
            return true;
        }

        // Fully charged: advance from Sunrise/Day to Noon by holding the key.
        SunPhase realPhase = phaseAt(entity.level());
        if (realPhase == SunPhase.SUNRISE || realPhase == SunPhase.DAY) {
            // heldTicks counts the whole hold, including ticks spent charging, against
            // solarNoonHoldTicks.
            if (heldTicks >= c.solarNoonHoldTicks) {
                // Forces Noon for solarNoonStateTicks, then spends the full charge.
                setOverride(instance, entity.level(), SunPhase.NOON, c.solarNoonStateTicks);
                tag.putInt(TAG_SOLAR_CHARGE, 0);
                instance.markDirty();
                announce(entity, "trnightmare.skill.galatine.solar.noon");
                // Returning false ends the hold once Noon is set.
                return false;
            }
        }
        // At full charge outside Sunrise or Day, holding keeps the charge but does nothing.
        return true;
    }

    /** Pressing with a full charge outside Sunrise/Day/Noon brings back a Day state. */
    private void releaseStoredDaylight(ManasSkillInstance instance, LivingEntity entity) {
        NightmareUltSkillConfig.Galatine c = cfg();
        CompoundTag tag = instance.getOrCreateTag();
        // Only a full charge can be released.
        if (tag.getInt(TAG_SOLAR_CHARGE) < c.solarMaxCharge) return;
        SunPhase realPhase = phaseAt(entity.level());
        // Day is granted only in Afternoon, Sunset or Night; in other phases the charge is kept.
        if (realPhase != SunPhase.SUNRISE && realPhase != SunPhase.DAY && realPhase != SunPhase.NOON) {
            setOverride(instance, entity.level(), SunPhase.DAY, c.solarDayStateTicks);
            tag.putInt(TAG_SOLAR_CHARGE, 0);
            instance.markDirty();
            announce(entity, "trnightmare.skill.galatine.solar.day");
        }
    }

    // ---------- Crazy Prominence: homing burst ----------

    private void crazyProminence(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        NightmareUltSkillConfig.Galatine c = cfg();
        SunPhase phase = effectivePhase(instance, entity.level());
        // The fireball count comes from the config value for the phase, with any fraction cut off
        // by the int cast.
        int count = (int) pick(phase, c.prominenceSunrise, c.prominenceDay, c.prominenceNoon,
                c.prominenceAfternoon, c.prominenceSunset, c.prominenceNight);
        // Homing prefers the last entity hit, if it is still valid.
        LivingEntity target = lastHitTarget(instance, entity);
        if (target == null) {
            // fall back to the aimed target
            target = ObjectSelectionHelper.getTargetingEntity(entity, 30.0, false);
        }
        Level level = entity.level();
        for (int i = 0; i < count; i++) {
            FireBallProjectile fireball = new FireBallProjectile(level, entity);
            fireball.setDamage(c.prominenceDamage);
            fireball.setPosAndShoot(entity);
            // Fireballs are spread evenly around a circle; with count 4 the angles are 0, π/2, π
            // and 3π/2.
            double angle = (Math.PI * 2 / Math.max(1, count)) * i;
            // Offsets form a ring of horizontal radius 1.2, with height varying from 0 to 1.2
            // around it.
            Vec3 offset = new Vec3(Math.cos(angle) * 1.2, 0.6 + Math.sin(angle) * 0.6, Math.sin(angle) * 1.2);
            fireball.setPos(fireball.position().add(offset));
            // With no target at all the fireballs fly unguided.
            if (target != null) {
                fireball.setHomingTarget(target);
            }
            level.addFreshEntity(fireball);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2f, 0.8f);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.prominenceCooldown, mode);
    }

    // ---------- Phase helpers ----------

    /** Derive the real sun phase from the world's day time. */
    public static SunPhase phaseAt(Level level) {
        // Reduces day time to a 0 to 23999 cycle; for example 6000 gives Noon, and both 23500 and
        // 100 give Sunrise.
        long t = level.getDayTime() % 24000L;
        if (t < 23000L && t >= 400L) {
            if (t < 5500L) return SunPhase.DAY;          // 400-5499
            if (t < 6501L) return SunPhase.NOON;         // 5500-6500
            if (t < 11001L) return SunPhase.AFTERNOON;   // 6501-11000
            if (t < 14000L) return SunPhase.SUNSET;      // 11001-13999
            return SunPhase.NIGHT;                       // 14000-22999
        }
        // The Sunrise range wraps across the end of the cycle, covering 23000 to 23999 and 0 to
        // 399.
        return SunPhase.SUNRISE;                         // 23000-399
    }

    /** The phase in effect: the manual override while active, otherwise the real phase. */
    public static SunPhase effectivePhase(ManasSkillInstance instance, Level level) {
        CompoundTag tag = instance.getOrCreateTag();
        // The override counts only while it is present and the game time is below its expiry. Game
        // time is separate from day time, so changing the time of day does not shorten or extend
        // it.
        if (tag.contains(TAG_OVERRIDE_PHASE)
                && level.getGameTime() < tag.getLong(TAG_OVERRIDE_UNTIL)) {
            try {
                // An unrecognised phase name falls through to the real phase.
                return SunPhase.valueOf(tag.getString(TAG_OVERRIDE_PHASE));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return phaseAt(level);
    }

    private static void setOverride(ManasSkillInstance instance, Level level, SunPhase phase, int ticks) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putString(TAG_OVERRIDE_PHASE, phase.name());
        // Expiry is absolute game time; for example at 1000 with 600 ticks the override lasts
        // until 1600.
        tag.putLong(TAG_OVERRIDE_UNTIL, level.getGameTime() + ticks);
        instance.markDirty();
    }

    private static boolean isInDaylight(LivingEntity entity) {
        Level level = entity.level();
        // Dimensions without skylight, and any time the level is not in day, never count as
        // daylight.
        if (!level.dimensionType().hasSkyLight() || !level.isDay()) return false;
        BlockPos pos = entity.blockPosition();
        // Also needs open sky at the entity's block and full sky light of 15.
        return level.canSeeSky(pos) && level.getBrightness(LightLayer.SKY, pos) >= 15;
    }

    @Nullable
    private static LivingEntity lastHitTarget(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Returns null when no hit is recorded or when the level is not a server level.
        if (!tag.hasUUID(TAG_LAST_HIT) || !(entity.level() instanceof ServerLevel server)) return null;
        Entity found = server.getEntity(tag.getUUID(TAG_LAST_HIT));
        // The recorded entity must be living, alive and within 64 blocks (4096 squared distance).
        if (found instanceof LivingEntity living && living.isAlive() && living.distanceToSqr(entity) <= 64 * 64) {
            return living;
        }
        return null;
    }

    private static double pick(SunPhase phase, double sunrise, double day, double noon, double afternoon,
                               double sunset, double night) {
        // Covers all six phases, so each phase maps to exactly one argument.
        return switch (phase) {
            case SUNRISE -> sunrise;
            case DAY -> day;
            case NOON -> noon;
            case AFTERNOON -> afternoon;
            case SUNSET -> sunset;
            case NIGHT -> night;
        };
    }

    /**
     * Shared feedback for both overrides, Noon from holding and Day from pressing: a beacon sound,
     * end rod particles and a gold action-bar message to players.
     */
    private static void announce(LivingEntity entity, String key) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0f, 1.4f);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.END_ROD, 2.0, 30);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD), true);
        }
    }
}
