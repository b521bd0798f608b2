package com.github.ixrotro.trnightmare.ability.magic.shadow.dragon;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Shared skeleton for the toggleable shadow-dragon effects. A toggle pays an
 * up-front magicule cost to activate (fails when unaffordable), then bleeds a
 * drain per second; running out drops the toggle. Time spent toggled is
 * banked toward mastery when the branch sets a mastery interval.
 *
 * Players run the server tick loop (drain every 20 ticks); other entities
 * take the onTick path with five seconds charged at once.
 */
public abstract class ShadowDragonToggleMagic extends AbstractShadowDragonMagic implements EveryTickSkill {

    /**
     * Each subclass passes its own tag key, so separate toggles bank their mastery time
     * separately.
     */
    protected ShadowDragonToggleMagic(String id, String usedTag) {
        super(id);
        this.usedTag = usedTag;
    }

    /** Magicule paid once on activation. 0 = free to start. */
    protected abstract double activationCost(LivingEntity entity);

    /** Magicule bled per second while toggled. */
    protected abstract double drainPerSecond(LivingEntity entity);

    /** Seconds of use per mastery point; 0 or less earns none. */
    protected abstract int masteryIntervalSeconds();

    /** Fired when the skill is toggled off. */
    protected void onOff(LivingEntity entity) {}

    public int getDefaultCastTime() { return 0; }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0; }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }

    /** Creative players pay neither the activation cost nor the drain. */
    private static boolean free(LivingEntity entity) {
        return entity instanceof Player p && p.isCreative();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        double cost = activationCost(entity);
        // Creative players and a zero cost skip the check. An unaffordable start reverts the
        // toggle and reports failure, and track and onOn are not run.
        if (!free(entity) && cost > 0.0 && EnergyHelper.isOutOfEnergy(entity, 0.0, cost)) {
            instance.setToggled(false);
            instance.markDirty();
            fail(entity, null);
            return;
        }
        // track runs on every on, off and forget, and on every server tick while toggled.
        ShadowDragonMagic.track(entity);
        onOn(entity);
    }

    protected void onOn(LivingEntity entity) {}

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        ShadowDragonMagic.track(entity);
        onOff(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) ShadowDragonMagic.track(entity);
        super.onForgetSkill(instance, entity);
    }

    /** Charge the drain; drops the toggle when energy runs out, otherwise
     *  banks the time toward mastery. */
    private void drain(ManasSkillInstance instance, LivingEntity entity, int seconds) {
        double cost = drainPerSecond(entity) * seconds;
        // Same rule as activation: free entities and a zero rate never drop the toggle.
        if (!free(entity) && cost > 0.0 && EnergyHelper.isOutOfEnergy(entity, 0.0, cost)) {
            instance.setToggled(false);
            // The flag is cleared before the off hook runs, and the hook is called explicitly, so
            // onOff fires on this tick.
            instance.onToggleOff(entity);
            instance.markDirty();
            return;
        }
        int interval = masteryIntervalSeconds();
        // Energy is still charged when the interval is 0 or less; only the mastery bank is
        // skipped.
        if (interval <= 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        int before = tag.getInt(usedTag);
        int used = before + seconds;
        tag.putInt(usedTag, used);
        // At most one point per call. With interval 30, before 28 and 5 added: 33/30 = 1 > 28/30 =
        // 0, so one point.
        if (used / interval > before / interval) {
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }

    /** Per-branch tag key for the mastery bank. */
    private final String usedTag;

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || !instance.isToggled()) return;
        ShadowDragonMagic.track(entity);
        // Charges one second every 20 ticks. track above still runs every tick.
        if (entity.tickCount % 20 != 0) return;
        drain(instance, entity, 1);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players are skipped so they are not charged twice; this path charges five seconds at
        // once.
        if (entity.level().isClientSide() || entity instanceof ServerPlayer || !instance.isToggled()) return;
        ShadowDragonMagic.track(entity);
        drain(instance, entity, 5);
    }
}
