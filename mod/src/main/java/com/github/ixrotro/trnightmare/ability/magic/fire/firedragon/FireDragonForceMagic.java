/*
 * Toggle that, while on, keeps a knockback-resistance modifier on the entity and charges magicule
 * upkeep. onToggleOn checks a one-off activation cost and undoes the toggle if it cannot be paid;
 * otherwise it applies the modifier, registers the entity with DragonSlayerKit.track and plays a
 * burst. tickEveryTick re-applies the modifier each server tick while toggled and every 20 ticks
 * drains one second of upkeep, banking each paid second in the instance tag toward mastery; onTick
 * does the same in five-second steps for non-players. apply is the only place the modifier is
 * added, replaced or removed, always under the FORCE id.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.firedragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Fire Dragon Force — a Dragon Slayer's toggle. While it is enabled the slayer gains a
 * knockback-resistance modifier and pays magicule upkeep every second; time spent toggled on
 * earns mastery.
 */
public class FireDragonForceMagic extends AbstractFireDragonMagic implements EveryTickSkill {
    /**
     * Modifier id; apply looks it up to find, replace or remove exactly this skill's modifier.
     */
    public static final ResourceLocation FORCE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "fire_dragon_force");
    /** Total seconds spent toggled on, persisted on the instance tag. */
    private static final String TAG_AWAKE = "FireDragonForceSeconds";

    public FireDragonForceMagic() {
        super("fire_dragon_force");
    }

    private static NightmareFireDragonMagicConfig.DragonForce cfg() {
        return config().DragonForce;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false; // A toggle is switched on and off, not held.
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        double activation = cfg().activationCost;
        // The activation check comes before anything is applied; on failure the toggle is set back
        // and the instance marked dirty, so it does not stay on.
        if (activation > 0 && EnergyHelper.isOutOfEnergy(entity, 0.0, activation)) {
            instance.setToggled(false);
            instance.markDirty();
            fail(entity);
            return;
        }
        apply(entity, true);
        DragonSlayerKit.track(entity);
        // The burst is centred at half the body height, e.g. 0.9 above the feet for a height of
        // 1.8.
        Vec3 at = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
        FireDragonMagic.burst(level, at, 2.2f, entity.getRandom().nextLong());
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.4f, 1.2f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.6f, 0.5f);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        apply(entity, false);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0f, 0.7f);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The modifier is removed before forgetting, so no resistance stays on an entity that no
        // longer has the skill.
        apply(entity, false);
        super.onForgetSkill(instance, entity);
    }

    private static void apply(LivingEntity entity, boolean on) {
        AttributeInstance attribute = entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        // Entities without the attribute are left as they are.
        if (attribute == null) {
            return;
        }
        double resistance = cfg().knockbackResistance;
        AttributeModifier existing = attribute.getModifier(FORCE);
        // Switching off, or a resistance of 0 or less, removes any existing modifier and adds
        // none.
        if (!on || resistance <= 0.0) {
            if (existing != null) {
                attribute.removeModifier(FORCE);
            }
            return;
        }
        if (existing != null && existing.amount() == resistance) {
            return; // Already in place; don't churn the attribute every tick.
        }
        // A changed config value is picked up on the next call: the old modifier is swapped for
        // one with the new amount.
        if (existing != null) {
            attribute.removeModifier(FORCE);
        }
        // Transient, so the modifier is not saved with the entity; tickEveryTick re-adds it each
        // tick while the toggle stays on.
        attribute.addTransientModifier(new AttributeModifier(FORCE, resistance, AttributeModifier.Operation.ADD_VALUE));
    }

    /** Drains the maintenance for {@code seconds}; toggles off and reports failure if it cannot be met. */
    private static boolean drain(ManasSkillInstance instance, LivingEntity entity, double seconds) {
        // The cost scales linearly, e.g. 3.0 per second drained for 5 seconds is 15.0.
        double cost = cfg().magiculePerSecond * seconds;
        // A zero or negative upkeep skips the energy check, so the toggle then costs nothing to
        // keep.
        if (cost > 0 && EnergyHelper.isOutOfEnergy(entity, 0.0, cost)) {
            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
            return false;
        }
        return true;
    }

    /** Banks toggled-on seconds and grants a mastery point per {@code masteryIntervalSeconds}. */
    private static void awakeFor(ManasSkillInstance instance, LivingEntity entity, int seconds) {
        int interval = cfg().masteryIntervalSeconds;
        // A non-positive interval disables mastery and also stops the seconds counter from
        // advancing.
        if (interval <= 0) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        int before = tag.getInt(TAG_AWAKE);
        int after = before + seconds;
        tag.putInt(TAG_AWAKE, after);
        // Integer division counts completed intervals: with interval 60, going from 58 to 63
        // seconds moves 0 to 1 and grants one point; a step spanning several intervals still
        // grants just one.
        if (after / interval > before / interval) {
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        if (!instance.isToggled()) {
            // Clear a leftover modifier while the toggle is off.
            AttributeInstance attribute = entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
            if (attribute != null && attribute.getModifier(FORCE) != null) {
                apply(entity, false);
            }
            return;
        }
        // Called every tick; apply returns early when the amount is unchanged.
        apply(entity, true);
        DragonSlayerKit.track(entity);
        // Upkeep once a second; each paid second counts toward mastery.
        if (entity.tickCount % 20 == 0 && drain(instance, entity, 1.0)) {
            awakeFor(instance, entity, 1);
        }
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Non-player entities pay five seconds of upkeep per call.
        if (entity.level().isClientSide() || entity instanceof ServerPlayer || !instance.isToggled()) {
            return;
        }
        // On failure drain has already switched the toggle off, so nothing is applied, tracked or
        // banked.
        if (drain(instance, entity, 5.0)) {
            apply(entity, true);
            DragonSlayerKit.track(entity);
            awakeFor(instance, entity, 5);
        }
    }
}
