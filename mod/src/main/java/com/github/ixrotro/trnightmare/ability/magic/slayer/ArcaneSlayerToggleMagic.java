/*
 * Runs a toggled aura art for a caster. Switching it on checks a one-time magicule cost, scaled
 * for the caster and element, then sends an aura effect packet and plays an element-specific
 * sound. While the art stays on, upkeep is charged per elapsed second, and each paid second counts
 * toward a mastery point. Costs and intervals come from mod config, chosen first by spell, then by
 * whether the element is dragon or devil, with Divine Aura values as the fallback. tickEveryTick
 * and onTick both feed drain and awakeFor, so they share the elapsed-seconds counter stored in the
 * instance tag.
 */
package com.github.ixrotro.trnightmare.ability.magic.slayer;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerProgression;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerAdvancements;
import com.github.ixrotro.trnightmare.feature.dragonslayer.SlayerCategory;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Toggled auras (Divine Aura / Dragon Force / Devil Mode / Critical Mass /
 * Black Flame Arms): a one-shot activation cost plus a per-second magicule
 * upkeep, the aura effect on activation, and a mastery point each interval
 * of toggled-on upkeep.
 */
public class ArcaneSlayerToggleMagic extends ArcaneSlayerMagicBase implements EveryTickSkill {

    /** Seconds of toggled-on upkeep counted toward the next mastery point. */
    private static final String TAG_AWAKE = "ArcaneSlayerAwakeSeconds";

    /**
     * Mastery interval in seconds of toggled-on upkeep: Divine Aura /
     * Dragon Force / Devil Mode read it from config; the burst arts keep 60s.
     */
    private int masteryInterval() {
        // The two burst arts are checked before the element, so their fixed 60-second interval
        // applies even when their element is a dragon or devil one.
        if (this.spell == ArcaneSpell.BLACK_FLAME_ARMS || this.spell == ArcaneSpell.NUCLEAR_GOD_CRITICAL_MASS)
            return 60;
        // Dragon is tested before devil, and an element that is neither falls through to the
        // Divine Aura setting.
        if (this.element().dragon()) {
            return SlayerArts.cfg().DragonForce.masteryIntervalSeconds;
        }
        return this.devil() ? SlayerArts.cfg().DevilMode.masteryIntervalSeconds
                            : SlayerArts.cfg().DivineAura.masteryIntervalSeconds;
    }

    public ArcaneSlayerToggleMagic(ArcaneSpell spell) { super(spell); }

    public int getDefaultCastTime() { return 0; }
    @Override public boolean canBeToggled(ManasSkillInstance i, LivingEntity e) { return true; }
    @Override public boolean onHeld(ManasSkillInstance i, LivingEntity e, int t, int m) { return false; }

    private boolean devil() { return this.element().category() == SlayerCategory.DEVIL; }

    /** Per-art toggle costs from the mod config. */
    private double activationCost() {
        // Uses the same selection order as masteryInterval: spell overrides first, then dragon,
        // then devil, then Divine Aura.
        return this.spell == ArcaneSpell.NUCLEAR_GOD_CRITICAL_MASS ? SlayerArts.cfg().CriticalMass.activationCost
            : this.spell == ArcaneSpell.BLACK_FLAME_ARMS ? SlayerArts.cfg().BlackFlameArms.activationCost
            : this.element().dragon() ? SlayerArts.cfg().DragonForce.activationCost
            : this.devil() ? SlayerArts.cfg().DevilMode.activationCost
            : SlayerArts.cfg().DivineAura.activationCost;
    }
    /**
     * Base upkeep per second before caster scaling; drain multiplies it by the elapsed seconds
     * before scaling, so a five-second batch scales perSecond × 5 as one amount.
     */
    private double perSecond() {
        return this.spell == ArcaneSpell.NUCLEAR_GOD_CRITICAL_MASS ? SlayerArts.cfg().CriticalMass.magiculePerSecond
            : this.spell == ArcaneSpell.BLACK_FLAME_ARMS ? SlayerArts.cfg().BlackFlameArms.magiculePerSecond
            : this.element().dragon() ? SlayerArts.cfg().DragonForce.magiculePerSecond
            : this.devil() ? SlayerArts.cfg().DevilMode.magiculePerSecond
            : SlayerArts.cfg().DivineAura.magiculePerSecond;
    }

    /** Scales a base magicule cost for the caster and this art's element. */
    private double getMagiculeCostFor(LivingEntity caster, double base) {
        return ArcaneSlayerProgression.magiculeCost(caster, this.element(), base);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity caster) {
        // On the client nothing is checked and no effect, sound or advancement happens.
        if (!(caster.level() instanceof ServerLevel level)) return;
        // Fail the cast when the caster can't pay the activation cost.
        double activation = this.getMagiculeCostFor(caster, this.activationCost());
        // A zero or negative scaled cost skips the energy check, so a free activation always
        // proceeds. On failure, only the toggled flag is cleared and marked dirty; onToggleOff is
        // not invoked here, so no switch-off sound plays.
        if (activation > 0 && EnergyHelper.isOutOfEnergy(caster, 0.0, activation)) {
            instance.setToggled(false); instance.markDirty(); fail(caster); return;
        }
        SlayerArts.track(caster);
        // Aura effect centred on the caster's body.
        Vec3 centre = caster.position().add(0, caster.getBbHeight() * 0.5, 0);
        // Burst arts send a size of 1.2f against 2.4f for the auras, along with the caster's
        // bounding-box height and a fresh random seed; the same centre is passed as both
        // positions.
        SlayerArts.fx(level, centre, new ArcaneSlayerFxPacket(
                80, caster.getId(), -1, centre, centre,
                this.element().ordinal(),
                (this.spell == ArcaneSpell.BLACK_FLAME_ARMS || this.spell == ArcaneSpell.NUCLEAR_GOD_CRITICAL_MASS) ? 1.2f : 2.4f,
                caster.getBbHeight(), caster.getRandom().nextLong()));
        // Each listed element gets its own sound, GRAVITY_GOD and GRAVITY_DRAGON share one, and
        // any other element plays nothing here.
        switch (this.element()) {
            case LIGHTNING_GOD -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.TRIDENT_THUNDER.value(), net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 0.6f);
            case FIRE_GOD -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.BLAZE_SHOOT, net.minecraft.sounds.SoundSource.PLAYERS, 1.4f, 0.4f);
            case SKY_GOD -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.5f);
            case ICE_DEVIL -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.GLASS_BREAK, net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.5f);
            case LIGHT_GOD -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, net.minecraft.sounds.SoundSource.PLAYERS, 1.4f, 1.4f);
            case DARK_GOD -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.SCULK_SHRIEKER_SHRIEK, net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.6f);
            case GRAVITY_GOD, GRAVITY_DRAGON -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.RESPAWN_ANCHOR_CHARGE, net.minecraft.sounds.SoundSource.PLAYERS, 1.6f, 0.6f);
            case HOLY_DEVIL -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.BELL_RESONATE, net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 1.2f);
            case NUCLEAR_GOD -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, net.minecraft.sounds.SoundSource.PLAYERS, 1.6f, 0.5f);
            case CRYSTAL_DEVIL -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, net.minecraft.sounds.SoundSource.PLAYERS, 1.4f, 0.7f);
            case BLOOD_DEVIL -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.WARDEN_HEARTBEAT, net.minecraft.sounds.SoundSource.PLAYERS, 1.8f, 0.8f);
            case WOOD_DRAGON -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.WOOD_BREAK, net.minecraft.sounds.SoundSource.PLAYERS, 1.8f, 0.6f);
            case SAND_DEVIL -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.SAND_BREAK, net.minecraft.sounds.SoundSource.PLAYERS, 1.8f, 0.6f);
            case GOLD_DEVIL -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.ANVIL_LAND, net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.4f);
            case SPACE_DEVIL -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.PORTAL_TRIGGER, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.4f);
            case STAR_DEVIL -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, net.minecraft.sounds.SoundSource.PLAYERS, 1.4f, 1.8f);
            case ARCANE_DRAGON -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL, net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.8f);
            default -> {}
        }
        // Mode spells add a wither sound on top of the element sound. Player casters also get an
        // advancement picked by dragon first, then devil, else divine_aura; non-players get only
        // the sound.
        if (this.spell.mode()) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    net.minecraft.sounds.SoundEvents.WITHER_AMBIENT, net.minecraft.sounds.SoundSource.PLAYERS,
                    0.8f, 0.6f);
            if (caster instanceof net.minecraft.server.level.ServerPlayer sp)
                DragonSlayerAdvancements.award(sp,
                        this.element().dragon() ? "dragon_force" : this.devil() ? "devil_slayer_mode" : "divine_aura");
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity caster) {
        // This handler has no server-side check. A devil-category mode spell plays an amethyst
        // break, and every other art plays a fire extinguish.
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                this.spell.mode() && this.devil() ? net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_BREAK : net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH, net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 0.6f);
    }

    /**
     * Drain upkeep for the elapsed {@code seconds}; toggles OFF and returns
     * {@code false} when the caster can't pay.
     */
    private boolean drain(ManasSkillInstance instance, LivingEntity caster, double seconds) {
        // With a per-second upkeep of 2 and seconds = 5, the base passed for scaling is 10.
        double cost = this.getMagiculeCostFor(caster, this.perSecond() * seconds);
        // A non-positive scaled cost means free upkeep: the art stays on and the second still
        // counts toward mastery.
        if (cost <= 0) return true;
        if (EnergyHelper.isOutOfEnergy(caster, 0.0, cost)) {
            // Unlike a failed activation, this path also runs the instance's toggle-off handling.
            // Returning false keeps callers from calling awakeFor, so unpaid seconds never count
            // toward mastery.
            instance.setToggled(false); instance.onToggleOff(caster); instance.markDirty();
            return false;
        }
        return true;
    }

    /** Record toggled-on seconds and award a mastery point every {@link #masteryInterval} seconds. */
    private void awakeFor(ManasSkillInstance instance, LivingEntity caster, int seconds) {
        int interval = this.masteryInterval();
        // A non-positive configured interval disables mastery, leaves the counter untouched, and
        // avoids dividing by zero below.
        if (interval <= 0) return;
        var tag = instance.getOrCreateTag();
        // A missing tag entry reads as 0, so the first call starts the count from zero.
        int before = tag.getInt(TAG_AWAKE);
        int total = before + seconds;
        tag.putInt(TAG_AWAKE, total);
        // A point is awarded when the running total crosses a multiple of the interval. With
        // interval 60, before 58 and seconds 5, the total is 63; 63/60 = 1 beats 58/60 = 0, so one
        // point is awarded. The total is never reset. A batch that crosses two boundaries at once
        // still yields only one point.
        if (total / interval > before / interval) {
            instance.addMasteryPoint(caster);
            instance.markDirty();
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity caster) {
        // Nothing runs on the client or while the art is off.
        if (caster.level().isClientSide() || !instance.isToggled()) return;
        // Track the caster every tick, then drain upkeep once per second
        // and count mastery off the same boundary.
        SlayerArts.track(caster);
        // The drain runs on every 20th tick of the caster's own tick count, so the first charge
        // can come up to 19 ticks after toggling on. Mastery is counted only when the charge is
        // paid.
        if (caster.tickCount % 20 == 0 && this.drain(instance, caster, 1)) {
            this.awakeFor(instance, caster, 1);
        }
    }

    /** Non-player casters drain upkeep and count mastery in 5-second batches. */
    public void onTick(ManasSkillInstance instance, LivingEntity caster) {
        // Server players are skipped here.
        if (caster.level().isClientSide() || caster instanceof net.minecraft.server.level.ServerPlayer || !instance.isToggled()) return;
        if (this.drain(instance, caster, 5)) {
            // The caster is tracked only after the batch is paid, whereas tickEveryTick tracks
            // before draining.
            SlayerArts.track(caster);
            this.awakeFor(instance, caster, 5);
        }
    }
}
