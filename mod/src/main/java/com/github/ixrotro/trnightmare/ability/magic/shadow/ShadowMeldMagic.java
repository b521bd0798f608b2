/*
 * Keeps a toggled shadow meld in force on the server and charges its magicule upkeep over time.
 * Turning the toggle on melds the caster, and turning it off or forgetting the skill unmelds them.
 * While toggled, both tick paths re-meld if the meld was lost. Each tick path then charges a
 * number of seconds through drain. When drain succeeds, meldedFor banks the same seconds toward
 * mastery. When drain fails, the meld is marked as forced and the toggle is dropped.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shadowmeld (toggle): the caster slips into their own shadow. Holds while
 * the magicule upkeep can be paid; running out marks the meld as forced off.
 */
public class ShadowMeldMagic extends AbstractShadowMagic implements EveryTickSkill {

    /**
     * Key in the skill instance's tag that holds the running total of melded seconds.
     */
    private static final String TAG_MELDED = "ShadowMeldSeconds";

    public ShadowMeldMagic() {
        super("shadow_meld");
    }

    private static NightmareShadowMagicConfig.ShadowMeld cfg() {
        return config().ShadowMeld;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Casting is free. All energy is taken later by drain, once per elapsed second.
        return 0.0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Melding and unmelding run only on the server side.
        if (entity.level().isClientSide()) return;
        ShadowMagic.meld(entity, this);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        ShadowMagic.unmeld(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            // Marks the meld as forced before unmelding, the same order drain uses when energy
            // runs out.
            ShadowMagic.markForced(entity);
            ShadowMagic.unmeld(entity);
        }
        super.onForgetSkill(instance, entity);
    }

    /** Charge the upkeep. Returns false (and drops the toggle) when energy
     *  runs out. */
    private static boolean drain(ManasSkillInstance instance, LivingEntity entity, double seconds) {
        // The cost scales with the elapsed seconds, so the five-second onTick path at 2.0 per
        // second costs 10.0. A zero or negative rate skips the energy check, which makes the meld
        // free.
        double cost = cfg().magiculePerSecond * seconds;
        if (cost > 0.0 && EnergyHelper.isOutOfEnergy(entity, 0.0, cost)) {
            ShadowMagic.markForced(entity);
            // Clears the flag and also runs the instance's toggle-off hook, then flags the
            // instance as changed.
            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
            return false;
        }
        return true;
    }

    /** Banks melded time; every full mastery interval earns 1 mastery. */
    private static void meldedFor(ManasSkillInstance instance, LivingEntity entity, int seconds) {
        int interval = cfg().masteryIntervalSeconds;
        // A zero or negative interval turns banking off completely, and the seconds are not even
        // stored.
        if (interval <= 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as 0, so the first banked second starts from zero.
        int before = tag.getInt(TAG_MELDED);
        int melded = before + seconds;
        tag.putInt(TAG_MELDED, melded);
        // Integer division counts the whole intervals completed. With an interval of 60, going
        // from 59 to 60 seconds gives 1 > 0 and earns a point. A single call awards at most one
        // point, even when several intervals are crossed at once.
        if (melded / interval > before / interval) {
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }

    /** Server tick loop: keeps the meld in place and drains every 20 ticks.
     *  Non-player entities take the {@link #onTick} path. */
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || !instance.isToggled()) return;
        // Re-melds on every tick whenever the meld has been lost while the toggle is still on.
        if (!ShadowMagic.melded(entity)) ShadowMagic.meld(entity, this);
        // Charging happens only on ticks that are a multiple of 20, which is one second of game
        // time.
        if (entity.tickCount % 20 != 0) return;
        // Time is banked only if the upkeep was paid.
        if (drain(instance, entity, 1.0)) meldedFor(instance, entity, 1);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Server players are skipped, so they are charged only through tickEveryTick and not
        // twice.
        if (entity.level().isClientSide() || entity instanceof ServerPlayer || !instance.isToggled()) return;
        if (!ShadowMagic.melded(entity)) ShadowMagic.meld(entity, this);
        // Charges and banks five seconds on each call.
        if (drain(instance, entity, 5.0)) meldedFor(instance, entity, 5);
    }
}
