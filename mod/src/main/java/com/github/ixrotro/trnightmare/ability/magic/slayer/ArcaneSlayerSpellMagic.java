/*
 * Implements one Slayer's Arts spell as a hold-to-chant, release-to-fire magic, with the spell
 * fixed at construction. Per-spell config lookups give cast time, base cost and cooldown, and any
 * spell without its own entry falls back to SchoolSlayerArts. While the key is held on the server,
 * onHeld checks the start conditions on the first tick, then draws the circle and plays chant
 * sounds until the cast time is reached, and keeps the spell's charge bit set through
 * SlayerArts.charge. onRelease clears that charge first, re-validates, and dispatches through cast
 * to GodSlayerArts, DevilSlayerArts or SchoolSlayerArts with a striker built by the base class.
 * Cooldown, mastery and the Critical Mass health cost follow only when cast reports success.
 */
package com.github.ixrotro.trnightmare.ability.magic.slayer;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A single Slayer's-Arts art. */
public class ArcaneSlayerSpellMagic extends ArcaneSlayerMagicBase {

    /**
     * The spell also supplies the base class's aspect, element, icon path and magic circle.
     */
    public ArcaneSlayerSpellMagic(final ArcaneSpell spell) {
        super(spell);
    }

    // ---- per-spell config ----

    private static NightmareSlayerArtsMagicConfig cfg() {
        return SlayerArts.cfg();
    }

    /// Per-spell cast time from the config; spells without their own entry fall back to
    /// {@link SchoolSlayerArts}.
    public int getDefaultCastTime() {
        // The five arts that have their own cost and cooldown entries below (scythe, chain, dance,
        // long sword, ice wall) have no case here, so their cast time comes from
        // SchoolSlayerArts.castTicks.
        final var c = cfg();
        return switch (this.spell) {
            case FIRE_GOD_BELLOW        -> c.FireBellow.castTicks;
            case FIRE_GOD_KAGUTSUCHI    -> c.Kagutsuchi.castTicks;
            case FLAMES_OF_EXPLODING_BRILLIANCE -> c.ExplodingBrilliance.castTicks;
            case LIGHTNING_GOD_BELLOW   -> c.LightningBellow.castTicks;
            case BLACK_LIGHTNING_CANNON -> c.LightningCannon.castTicks;
            case LIGHTNING_GOD_WRATH    -> c.LightningWrath.castTicks;
            case BLACK_LIGHTNING_CALAMITY -> c.LightningCalamity.castTicks;
            case SKY_GOD_BELLOW         -> c.SkyBellow.castTicks;
            case SKY_GOD_BOREAS         -> c.SkyBoreas.castTicks;
            case SKY_GOD_RESTORATION    -> c.SkyRestoration.castTicks;
            case HEAVENLY_FEATHER_SPIRAL -> c.FeatherSpiral.castTicks;
            case ICE_DEVIL_RAGE         -> c.IceRage.castTicks;
            case ZEROTH_DESTRUCTION_BOW -> c.DestructionBow.castTicks;
            case ICE_DEVIL_ZEROTH_DESTRUCTION -> c.ZerothDestruction.castTicks;
            default                     -> SchoolSlayerArts.castTicks(this.spell);
        };
    }

    @Override
    protected double baseCost(final LivingEntity caster, final ManasSkillInstance instance, final int mode) {
        // The value returned here is scaled by ArcaneSlayerProgression in the base
        // getMagiculeCost. That scaled cost is what chantCircle passes to the magic circle.
        final var c = cfg();
        return switch (this.spell) {
            case FIRE_GOD_BELLOW        -> c.FireBellow.magiculeCost;
            case FIRE_GOD_KAGUTSUCHI    -> c.Kagutsuchi.magiculeCost;
            case FLAMES_OF_EXPLODING_BRILLIANCE -> c.ExplodingBrilliance.magiculeCost;
            case LIGHTNING_GOD_BELLOW   -> c.LightningBellow.magiculeCost;
            case BLACK_LIGHTNING_CANNON -> c.LightningCannon.magiculeCost;
            case LIGHTNING_GOD_WRATH    -> c.LightningWrath.magiculeCost;
            case BLACK_LIGHTNING_CALAMITY -> c.LightningCalamity.magiculeCost;
            case SKY_GOD_BELLOW         -> c.SkyBellow.magiculeCost;
            case SKY_GOD_BOREAS         -> c.SkyBoreas.magiculeCost;
            case SKY_GOD_RESTORATION    -> c.SkyRestoration.magiculeCost;
            case HEAVENLY_FEATHER_SPIRAL -> c.FeatherSpiral.magiculeCost;
            case ICE_DEVIL_RAGE         -> c.IceRage.magiculeCost;
            case ZEROTH_DESTRUCTION_BOW -> c.DestructionBow.magiculeCost;
            case ICE_DEVIL_ZEROTH_DESTRUCTION -> c.ZerothDestruction.magiculeCost;
            case FIRE_GOD_SCYTHE        -> c.FireScythe.magiculeCost;
            case BLACK_THUNDER_CHAIN    -> c.ThunderChain.magiculeCost;
            case SKY_GOD_DANCE          -> c.SkyDance.magiculeCost;
            case ZEROTH_LONG_SWORD      -> c.LongSword.magiculeCost;
            case ZEROTH_ICE_WALL        -> c.IceWall.magiculeCost;
            default                     -> SchoolSlayerArts.magiculeCost(this.spell);
        };
    }

    /// config cooldown per spell.
    private int cooldown() {
        // Applied in onRelease, and only after cast has returned true.
        final var c = cfg();
        return switch (this.spell) {
            case FIRE_GOD_BELLOW        -> c.FireBellow.cooldown;
            case FIRE_GOD_KAGUTSUCHI    -> c.Kagutsuchi.cooldown;
            case FLAMES_OF_EXPLODING_BRILLIANCE -> c.ExplodingBrilliance.cooldown;
            case LIGHTNING_GOD_BELLOW   -> c.LightningBellow.cooldown;
            case BLACK_LIGHTNING_CANNON -> c.LightningCannon.cooldown;
            case LIGHTNING_GOD_WRATH    -> c.LightningWrath.cooldown;
            case BLACK_LIGHTNING_CALAMITY -> c.LightningCalamity.cooldown;
            case SKY_GOD_BELLOW         -> c.SkyBellow.cooldown;
            case SKY_GOD_BOREAS         -> c.SkyBoreas.cooldown;
            case SKY_GOD_RESTORATION    -> c.SkyRestoration.cooldown;
            case HEAVENLY_FEATHER_SPIRAL -> c.FeatherSpiral.cooldown;
            case ICE_DEVIL_RAGE         -> c.IceRage.cooldown;
            case ZEROTH_DESTRUCTION_BOW -> c.DestructionBow.cooldown;
            case ICE_DEVIL_ZEROTH_DESTRUCTION -> c.ZerothDestruction.cooldown;
            case FIRE_GOD_SCYTHE        -> c.FireScythe.cooldown;
            case BLACK_THUNDER_CHAIN    -> c.ThunderChain.cooldown;
            case SKY_GOD_DANCE          -> c.SkyDance.cooldown;
            case ZEROTH_LONG_SWORD      -> c.LongSword.cooldown;
            case ZEROTH_ICE_WALL        -> c.IceWall.cooldown;
            default                     -> SchoolSlayerArts.cooldown(this.spell);
        };
    }

    /** The charge flag this spell sets while it is chanted, or {@code 0} for none. Each charged art has
     *  its own bit; spells not listed here take theirs from {@link SlayerForms}. */
    private long chargeBit() {
        // Each bit is a distinct power of two, so flags can share one long; for example 64 is bit
        // 6 and 2097152 is bit 21. A result of 0 means no flag, which onHeld tests before
        // charging.
        return switch (this.spell) {
            case FIRE_GOD_KAGUTSUCHI -> 64L;
            case FLAMES_OF_EXPLODING_BRILLIANCE -> 512L;
            case BLACK_LIGHTNING_CANNON -> 128L;
            case BLACK_LIGHTNING_CALAMITY -> 1024L;
            case HEAVENLY_FEATHER_SPIRAL -> 2048L;
            case ZEROTH_DESTRUCTION_BOW -> 256L;
            case ICE_DEVIL_ZEROTH_DESTRUCTION -> 4096L;
            // Paired arts of one element share a bit.
            case LIGHT_GOD_JUDGEMENT, CROWN_OF_THE_FALLEN_SUN -> 262144L;
            case DARK_GOD_MAW, NIGHT_WITHOUT_STARS -> 524288L;
            case HOLY_DEVIL_LANCE, HOLY_DEVIL_LAST_RITE -> 1048576L;
            case CRYSTAL_DEVIL_PRISM, CRYSTAL_DEVIL_CATHEDRAL -> 2097152L;
            default -> SlayerForms.chargeBit(this.spell);
        };
    }

    /** The casting-circle size: secret arts get a larger circle than the others. */
    private float circleSize() {
        // Read again on every chant tick in onHeld.
        return this.spell.secretArt() ? 3.5f : 2.0f;
    }

    /** The per-Slayer chant sound. */
    private SoundEvent chantSound() {
        // This switch has no default branch, so it must name every ArcaneSlayerElement constant.
        // Adding an element will not compile until it gets a case here.
        return switch (this.element()) {
            case FIRE_GOD          -> SoundEvents.FIRE_AMBIENT;
            case LIGHTNING_GOD     -> SoundEvents.BEACON_AMBIENT;
            case SKY_GOD           -> SoundEvents.BREEZE_IDLE_GROUND;
            case ICE_DEVIL         -> SoundEvents.POWDER_SNOW_STEP;
            case LIGHT_GOD         -> SoundEvents.BEACON_POWER_SELECT;
            case DARK_GOD          -> SoundEvents.SCULK_CATALYST_BLOOM;
            case HOLY_DEVIL        -> SoundEvents.AMETHYST_BLOCK_CHIME;
            case CRYSTAL_DEVIL     -> SoundEvents.AMETHYST_CLUSTER_STEP;
            case BLOOD_DEVIL       -> SoundEvents.WARDEN_HEARTBEAT;
            case SAND_DEVIL        -> SoundEvents.SAND_STEP;
            case GOLD_DEVIL        -> SoundEvents.CHAIN_STEP;
            case GRAVITY_GOD, GRAVITY_DRAGON -> SoundEvents.RESPAWN_ANCHOR_AMBIENT;
            case NUCLEAR_GOD       -> SoundEvents.BEACON_POWER_SELECT;
            case WOOD_DRAGON       -> SoundEvents.WOOD_STEP;
            case SPACE_DEVIL       -> SoundEvents.ENDERMAN_TELEPORT;
            case STAR_DEVIL        -> SoundEvents.AMETHYST_BLOCK_RESONATE;
            case ARCANE_DRAGON     -> SoundEvents.WARDEN_SONIC_CHARGE;
        };
    }

    /** Lightning God's Wrath needs a looked-at target in range; every other spell defers to
     *  {@link SchoolSlayerArts#canStart}. */
    private boolean canStart(final LivingEntity caster) {
        // Wrath needs a looked-at target within the configured range; a null from lookTarget means
        // none was found.
        if (this.spell == ArcaneSpell.LIGHTNING_GOD_WRATH) {
            return DragonSlayerKit.lookTarget(caster, cfg().LightningWrath.range) != null;
        }
        return SchoolSlayerArts.canStart(caster, this.spell);
    }

    // --------------------------------------------------------------------------------------------
    // Cast lifecycle — hold (chant) then release (fire)
    // --------------------------------------------------------------------------------------------

    @Override
    public boolean onHeld(final ManasSkillInstance instance, final LivingEntity caster, final int spellTime, final int mode) {
        final Level level = caster.level();
        // On the client nothing is chanted and the method just returns true; all the logic below
        // runs server-side.
        if (!(level instanceof ServerLevel serverLevel)) return true;
        // Checked on every held tick, so a spell on cooldown cannot chant unless the instance may
        // ignore it.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return false;
        // A blocked caster or a spell whose start condition fails can't begin chanting.
        if (spellTime == 0 && (this.isCastingBlocked(instance, caster) || !this.canStart(caster))) {
            return false;
        }
        final int castTime = this.getCastingTime(instance, caster);
        // Instant spells (castTime <= 0) have nothing to chant.
        if (castTime > 0 && spellTime <= castTime) {
            this.chantCircle(instance, caster, mode, this.circleSize());
            this.applyCastingVisual(instance, caster, spellTime, mode);
            // The chant sound plays on ticks 0, 10, 20 and so on, and its pitch rises over the
            // chant. With castTime 40, tick 20 gives 0.6 + 20/80 = 0.85 and tick 40 gives 1.1.
            if (spellTime % 10 == 0) {
                serverLevel.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        this.chantSound(), SoundSource.PLAYERS, 1.1F, 0.6F + spellTime / (float) Math.max(1, castTime * 2));
            }
            // One cue the moment the chant completes.
            if (spellTime == castTime) {
                serverLevel.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 0.5F, 0.6F);
            }
        }
        // Keep the charge flag set for the whole hold of a charged art.
        if (castTime > 0 && this.chargeBit() != 0) SlayerArts.charge(caster, this.chargeBit());
        return true;
    }

    @Override
    public void onRelease(final ManasSkillInstance instance, final LivingEntity caster, final int spellTime, final int keyNumber, final int mode) {
        final Level level = caster.level();
        if (!(level instanceof ServerLevel serverLevel)) return;
        // The charge is cleared before any early return, so a release that is rejected or fails
        // still drops the flag.
        SlayerArts.stopCharge(caster);
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return;
        // Releasing before the full cast time, or while casting is blocked, ends silently with
        // nothing fired.
        if (spellTime < this.getCastingTime(instance, caster) || this.isCastingBlocked(instance, caster)) return;
        // Only a failed start condition plays the fail sound; the other rejections give no
        // feedback.
        if (!this.canStart(caster)) {
            fail(caster);
            return;
        }
        // When EnergyHelper reports the caster out of energy for this mode, the release ends
        // without firing.
        if (EnergyHelper.isOutOfEnergy(caster, instance, mode)) return;
        // The striker folds mastery, mode, progression and element bonuses into its damage scale.
        // Cooldown and a mastery point are applied only when the art actually fired.
        if (this.cast(serverLevel, this.striker(instance, caster, mode))) {
            instance.setCoolDown(this.cooldown(), mode);
            instance.addMasteryPoint(caster);
            // Critical Mass costs the caster a configured share of max health on firing, never below 1 HP.
            if (this.element() == ArcaneSlayerElement.NUCLEAR_GOD
                    && SlayerArts.toggled(caster, ArcaneSpell.NUCLEAR_GOD_CRITICAL_MASS)) {
                // Negative config shares are clamped to zero. For example, max health 40 with
                // share 0.25 costs 10 HP, so a caster at 8 HP drops to 1 rather than to -2.
                final float hpCost = (float) (caster.getMaxHealth() * Math.max(0.0D, cfg().CriticalMass.healthShare));
                caster.setHealth(Math.max(1.0f, caster.getHealth() - hpCost));
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // The arts — delegate to the implementation classes.
    // --------------------------------------------------------------------------------------------

    /** Fire the art through the striker; returns true if it was actually cast. */
    private boolean cast(final ServerLevel level, final SlayerArts.Striker striker) {
        // Most branches always yield true. Only Lightning God's Wrath, Black Thunder Chain and the
        // SchoolSlayerArts fallback pass on their callee's result, so only those can skip the
        // cooldown and mastery in onRelease.
        return switch (this.spell) {
            case FIRE_GOD_BELLOW, SKY_GOD_BELLOW, ICE_DEVIL_RAGE -> { GodSlayerArts.startBreath(level, striker); yield true; }
            case FIRE_GOD_KAGUTSUCHI, BLACK_LIGHTNING_CANNON -> { GodSlayerArts.launchBall(level, striker); yield true; }
            case FLAMES_OF_EXPLODING_BRILLIANCE    -> { GodSlayerArts.startPillar(level, striker); yield true; }
            case LIGHTNING_GOD_BELLOW              -> { GodSlayerArts.startBeam(level, striker); yield true; }
            case LIGHTNING_GOD_WRATH -> GodSlayerArts.markWrath(level, striker);
            case BLACK_LIGHTNING_CALAMITY  -> { GodSlayerArts.startStorm(level, striker); yield true; }
            case SKY_GOD_BOREAS          -> { GodSlayerArts.startSpiral(level, striker); yield true; }
            case SKY_GOD_RESTORATION            -> { GodSlayerArts.restore(level, striker); yield true; }
            case HEAVENLY_FEATHER_SPIRAL -> { GodSlayerArts.startTornado(level, striker); yield true; }
            case ZEROTH_DESTRUCTION_BOW -> { DevilSlayerArts.loose(level, striker); yield true; }
            case ICE_DEVIL_ZEROTH_DESTRUCTION             -> { DevilSlayerArts.startZeroth(level, striker); yield true; }
            case FIRE_GOD_SCYTHE     -> { GodSlayerArts.startScythe(level, striker); yield true; }
            case BLACK_THUNDER_CHAIN     -> GodSlayerArts.chain(level, striker);
            case SKY_GOD_DANCE     -> { GodSlayerArts.dance(level, striker); yield true; }
            case ZEROTH_LONG_SWORD -> { DevilSlayerArts.forgeSword(level, striker); yield true; }
            case ZEROTH_ICE_WALL   -> { DevilSlayerArts.raiseWall(level, striker); yield true; }
            default -> SchoolSlayerArts.cast(level, striker);
        };
    }
}
