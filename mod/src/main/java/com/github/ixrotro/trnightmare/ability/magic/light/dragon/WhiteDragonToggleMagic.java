package com.github.ixrotro.trnightmare.ability.magic.light.dragon;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Common toggle frame for the White Dragon: pay an activation cost to turn on,
 * drain magicule while active (charging the per-toggle mastery counter), and
 * turn off when the sustained drain can no longer be paid. Subclasses supply
 * the configured numbers and any on/off side effects.
 */
public abstract class WhiteDragonToggleMagic extends AbstractWhiteDragonMagic implements EveryTickSkill {
    /** Name of the per-toggle mastery counter stored in the skill's tag. */
    private final String usedTag;

    /**
     * usedTag names the NBT key for this toggle's seconds counter; each subclass needs its own
     * key, or two toggles would share one count.
     */
    protected WhiteDragonToggleMagic(String id, String usedTag) {
        super(id);
        this.usedTag = usedTag;
    }

    protected abstract double activationCost(LivingEntity entity);

    protected abstract double drainPerSecond(LivingEntity entity);

    /** Seconds of toggled drain that earn one mastery point. */
    protected abstract int masteryIntervalSeconds();

    /** Runs after the toggle is established and tracked (server side). */
    protected void onOn(LivingEntity entity) {}

    /** Runs after the toggle is dropped (server side). */
    protected void onOff(LivingEntity entity) {}

    public int getDefaultCastTime() { return 0; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0; }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }

    /**
     * Creative-mode players skip both the activation check and the per-second upkeep; everyone
     * else pays.
     */
    private static boolean free(LivingEntity entity) {
        return entity instanceof Player player && player.isCreative();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        double cost = activationCost(entity);
        // A cost of zero or less never checks energy. On failure the toggle is cleared and marked
        // dirty, so it does not stay on without being paid for.
        if (!free(entity) && cost > 0 && EnergyHelper.isOutOfEnergy(entity, 0, cost)) {
            instance.setToggled(false);
            instance.markDirty();
            fail(entity, null);
            return;
        }
        // Tracking happens before onOn, so subclass side effects run with the entity already
        // tracked.
        WhiteDragonMagic.track(entity);
        onOn(entity);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        WhiteDragonMagic.track(entity);
        onOff(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) WhiteDragonMagic.track(entity);
        super.onForgetSkill(instance, entity);
    }

    /** Drains {@code seconds} worth of upkeep and charges the mastery counter;
     *  auto-disables if the magicule can't be sustained. */
    private void drain(ManasSkillInstance instance, LivingEntity entity, int seconds) {
        // The cost scales with the batch, e.g. 2 per second over a 5-second batch is 10.
        double cost = drainPerSecond(entity) * seconds;
        if (!free(entity) && cost > 0 && EnergyHelper.isOutOfEnergy(entity, 0, cost)) {
            instance.setToggled(false);
            // Going through the instance runs the normal toggle-off path. Returning here charges
            // no mastery for the unpaid seconds.
            instance.onToggleOff(entity);
            instance.markDirty();
            return;
        }
        int interval = masteryIntervalSeconds();
        // An interval of zero or less turns mastery counting off and also avoids dividing by zero.
        if (interval <= 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        int before = tag.getInt(usedTag);
        int used = before + seconds;
        tag.putInt(usedTag, used);
        // Points are granted when a multiple of the interval is crossed: interval 60, before 58,
        // plus 5 gives 63, and 63/60 > 58/60 grants one. A batch that crosses several multiples
        // still grants only one.
        if (used / interval > before / interval) {
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || !instance.isToggled()) {
            return;
        }
        WhiteDragonMagic.track(entity);
        // Charge mastery in 1-second steps so the tag figures stay in seconds.
        if (entity.tickCount % 20 == 0) drain(instance, entity, 1);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players are skipped here and paid for by tickEveryTick. Other entities are charged a
        // 5-second batch on each call.
        if (entity.level().isClientSide() || entity instanceof ServerPlayer || !instance.isToggled()) {
            return;
        }
        WhiteDragonMagic.track(entity);
        drain(instance, entity, 5);
    }
}
