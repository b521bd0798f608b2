/*
 * Adds the Arcane Dragon Slayer appetite toggle for one spell's element. On each server call,
 * feedTick switches on that element. It applies the element's immunity by removing effects,
 * freezing or fire, depending on config flags. On the once-per-second calls, it restores magicule
 * when the element's feeding condition holds. Feeding goes through feed, which scales the base
 * amount by progression, restores it, and sends an fx packet only when the restore took effect.
 * Players are driven by tickEveryTick, which applies immunity every tick and feeds one second's
 * worth every 20 ticks. Other entities are driven by onTick, which feeds five seconds' worth per
 * call.
 */
package com.github.ixrotro.trnightmare.ability.magic.slayer;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.SlayerAppetite;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonAppetiteMagic;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerProgression;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Arcane Dragon Slayer appetite toggle: while active the Slayer feeds on
 * its own school's element and shrugs off the effects its school is immune
 * to, as set in the slayer arts config.
 */
public class ArcaneSlayerAppetiteMagic extends ArcaneSlayerMagicBase implements EveryTickSkill, SlayerAppetite {

    /**
     * The spell passed in determines which element this instance works with.
     */
    public ArcaneSlayerAppetiteMagic(ArcaneSpell spell) {
        super(spell);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        SlayerAppetite.announce(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        SlayerAppetite.announce(instance, entity, false);
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }

    /* ----------------------------- detection ----------------------------- */

    /** True when the entity's appetite skill for the element is active. */
    public static boolean knows(LivingEntity entity, ArcaneSlayerElement element) {
        // Resolves the appetite spell for the element. When the lookup returns null, the result is
        // false.
        ArcaneSpell spell = ArcaneSpell.of(element.appetite());
        return spell != null && SlayerAppetite.active(entity, SlayerArts.instance(entity, spell));
    }

    /** Airborne approximation: not on the ground, in water or riding; players
     *  must also be flying, gliding, falling or rising. */
    public static boolean airborne(LivingEntity entity) {
        // Being on the ground, in water or riding rules out being airborne for every entity.
        if (entity.onGround() || entity.isInWater() || entity.isPassenger()) return false;
        if (entity instanceof Player player) {
            // For players, being off the ground is not enough: they must be flying, gliding,
            // falling more than 1.5 blocks, or rising faster than 0.15 per tick. Non-players count
            // as airborne as soon as the first check passes.
            return player.getAbilities().flying || player.isFallFlying()
                    || entity.fallDistance > 1.5F
                    || entity.getDeltaMovement().y > 0.15;
        }
        return true;
    }

    /**
     * Restores the school's appetite yield as magicule and, when it lands,
     * sends a mouth fx matching the element.
     */
    public static void feed(ServerLevel level, LivingEntity entity, ArcaneSlayerElement element,
                            double baseAmount, float size) {
        // The base amount is adjusted by the element's progression first. No fx is sent when the
        // restore reports it did nothing.
        double kept = ArcaneSlayerProgression.appetite(entity, element, baseAmount);
        if (!DragonSlayerKit.restoreMagicule(entity, kept)) return;
        Vec3 look = entity.getLookAngle();
        // The fx origin is 0.35 blocks ahead of the eyes along the look direction and 0.15 blocks
        // below them.
        Vec3 mouth = entity.getEyePosition().add(look.scale(0.35)).add(0, -0.15, 0);
        // Four elements each have their own fx id, and every other element shares the default.
        int fx = switch (element) {
            case FIRE_GOD -> 8;
            case LIGHTNING_GOD -> 27;
            case SKY_GOD -> 45;
            case ICE_DEVIL -> 66;
            default -> 140;
        };
        // The last argument combines the game time and the entity id, so it differs between ticks
        // and between entities.
        SlayerArts.fx(level, mouth, new ArcaneSlayerFxPacket(fx, entity.getId(), -1,
                mouth, look, element.ordinal(), size, 0, level.getGameTime() * 13L + entity.getId()));
    }

    /* ----------------------------- the feed ----------------------------- */

    /**
     * Runs the school's appetite: immunities apply on every call, feeding
     * only when everySecond is set, scaled by the seconds elapsed.
     */
    private void feedTick(ServerLevel level, LivingEntity entity, double seconds, boolean everySecond) {
        NightmareSlayerArtsMagicConfig cfg = SlayerArts.cfg();
        // Each element returns early when its appetite config is disabled, so disabling one
        // element has no effect on the others.
        switch (element()) {
            case FIRE_GOD -> {
                if (!cfg.FireAppetite.enabled) return;
                // Standing in fire always extinguishes; being alight elsewhere
                // only does with fire immunity.
                boolean in = FireDragonAppetiteMagic.inFire(entity);
                // Standing in fire always extinguishes the entity. Being alight anywhere else
                // extinguishes it only with fire immunity, because && binds before ||.
                if (in || entity.isOnFire() && cfg.FireAppetite.fireImmunity) {
                    entity.clearFire();
                }
                // Feeding requires standing in fire, and this check runs each call while only the
                // once-per-second calls feed.
                if (in && everySecond) {
                    feed(level, entity, ArcaneSlayerElement.FIRE_GOD,
                            cfg.FireAppetite.magiculePerSecondInFire * seconds, 0.8f);
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                            SoundEvents.GENERIC_DRINK,
                            SoundSource.PLAYERS, 0.6f, 0.5f);
                }
            }
            case SKY_GOD -> {
                // The sky element has no immunity, so calls that are not once-per-second have
                // nothing to do.
                if (!cfg.SkyAppetite.enabled || !everySecond) return;
                boolean high = entity.getY() >= cfg.SkyAppetite.highAltitude;
                if (airborne(entity) || high) {
                    // Reaching altitude pays more than just floating.
                    double rate = cfg.SkyAppetite.magiculePerSecondAirborne
                            * (high ? 2.0 : 1.0);
                    feed(level, entity, ArcaneSlayerElement.SKY_GOD, rate * seconds, 0.6f);
                }
            }
            case ICE_DEVIL -> {
                // The ice element only thaws and removes effects and never feeds, so it runs on
                // every call regardless of everySecond.
                if (!cfg.IceAppetite.enabled || !cfg.IceAppetite.coldImmunity) return;
                // Cold immunity: thaw and strip Chill/Frost. No feed.
                if (entity.getTicksFrozen() > 0) entity.setTicksFrozen(0);
                if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.CHILL)))
                    entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.CHILL));
                if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FROST)))
                    entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FROST));
            }
            case LIGHT_GOD -> {
                if (!cfg.LightAppetite.enabled || !everySecond) return;
                // Direct daytime sky counts as sun and doubles the rate. Bright light without sun
                // is fed at the base rate.
                boolean sun = level.isDay() && level.canSeeSky(entity.blockPosition());
                if (sun || brightness(level, entity) >= cfg.LightAppetite.brightLight) {
                    double rate = cfg.LightAppetite.magiculePerSecondInLight
                            * (sun ? 2.0 : 1.0);
                    feed(level, entity, ArcaneSlayerElement.LIGHT_GOD, rate * seconds, 0.6f);
                }
            }
            case DARK_GOD -> {
                if (!cfg.DarkAppetite.enabled || !everySecond) return;
                // Feeds when the light level is at or below the deepDark threshold.
                if (brightness(level, entity) <= cfg.DarkAppetite.deepDark) {
                    feed(level, entity, ArcaneSlayerElement.DARK_GOD,
                            cfg.DarkAppetite.magiculePerSecondInDark * seconds, 0.6f);
                }
            }
            case HOLY_DEVIL -> {
                // Works only when holy immunity is enabled, and never feeds.
                if (!cfg.HolyAppetite.enabled || !cfg.HolyAppetite.holyImmunity) return;
                // Holy immunity: strip Holy Damage.
                if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE)))
                    entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE));
            }
            case CRYSTAL_DEVIL -> {
                // Works only when earth immunity is enabled, and never feeds.
                if (!cfg.CrystalAppetite.enabled || !cfg.CrystalAppetite.earthImmunity) return;
                // Earth immunity: strip Petrification.
                if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION)))
                    entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION));
            }
            case GRAVITY_GOD, GRAVITY_DRAGON -> {
                // These elements read their settings from SlayerForms. A null entry means the
                // element has no appetite and the call does nothing.
                var c = SlayerForms.appetite(element());
                if (c == null || !c.enabled) return;
                if (c.immunity) clear(entity, NightmareMobEffects.HEAVY_GRAVITY);
                // Feeds while falling fast.
                if (everySecond && !entity.onGround()
                        && entity.getDeltaMovement().y < -0.3) {
                    feed(level, entity, element(), c.magiculePerSecond * seconds, 0.6f);
                }
            }
            case NUCLEAR_GOD -> {
                var c = SlayerForms.appetite(element());
                if (c == null || !c.enabled) return;
                if (c.immunity) clear(entity, TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
                // Feeds in lava or in ultra-warm dimensions.
                if (everySecond && (entity.isInLava()
                        || level.dimensionType().ultraWarm())) {
                    feed(level, entity, element(), c.magiculePerSecond * seconds, 0.6f);
                }
            }
            case BLOOD_DEVIL -> {
                var c = SlayerForms.appetite(element());
                if (c == null || !c.enabled) return;
                // This element only removes bleeding when immunity is on, and never feeds.
                if (c.immunity) clear(entity, NightmareMobEffects.BLEEDING);
            }
            case SAND_DEVIL, GOLD_DEVIL -> {
                var c = SlayerForms.appetite(element());
                if (c == null || !c.enabled) return;
                // Both elements share petrification immunity and never feed.
                if (c.immunity) clear(entity, TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION));
            }
            case SPACE_DEVIL -> {
                var c = SlayerForms.appetite(element());
                if (c == null || !c.enabled) return;
                // Removes spatial blockade when immunity is on, and never feeds.
                if (c.immunity) clear(entity, TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
            }
            case STAR_DEVIL -> {
                var c = SlayerForms.appetite(element());
                if (c == null || !c.enabled) return;
                if (c.immunity) {
                    clear(entity, TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
                }
                // Feeds under an open night sky.
                if (everySecond && level.dimensionType().hasSkyLight() && !level.isDay()
                        && level.canSeeSky(entity.blockPosition().above())) {
                    feed(level, entity, element(), c.magiculePerSecond * seconds, 0.6f);
                }
            }
            case WOOD_DRAGON -> {
                var c = SlayerForms.appetite(element());
                if (c == null || !c.enabled) return;
                // Removes vine rooting when immunity is on, and never feeds.
                if (c.immunity) clear(entity, NightmareMobEffects.VINE_ROOTED);
            }
            default -> {
                // Other schools have no appetite effect.
            }
        }
    }

    private static void clear(LivingEntity entity, Holder<MobEffect> mob) {
        // Removes the effect only when the entity has it.
        if (entity.hasEffect(mob)) entity.removeEffect(mob);
    }

    /** Raw light level at the entity, with sky darkening applied. */
    private static int brightness(ServerLevel level, LivingEntity entity) {
        // Reads the combined light at the entity's block after the sky darkening is subtracted, so
        // the sky counts for less at night.
        return level.getRawBrightness(entity.blockPosition(), level.getSkyDarken());
    }

    /* ----------------------------- cadence ----------------------------- */

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Returns immediately when the toggle is off, so no immunity or feeding applies.
        if (!instance.isToggled()) return;
        if (entity.level() instanceof ServerLevel level) {
            // Immunity is applied every tick, while feeding happens only on ticks that are a
            // multiple of 20.
            feedTick(level, entity, 1.0, entity.tickCount % 20 == 0);
        }
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Server players are skipped here because tickEveryTick already drives them.
        if (entity instanceof ServerPlayer) return;
        if (!instance.isToggled()) return;
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Each call both applies immunity and feeds five seconds' worth.
        feedTick(level, entity, 5.0, true);
    }
}
