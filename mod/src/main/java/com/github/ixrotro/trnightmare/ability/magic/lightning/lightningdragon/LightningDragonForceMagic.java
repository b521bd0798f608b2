/*
 * Runs a toggled awakening that is paid for in magicule and kept alive by per-tick upkeep on the
 * server. Turning on charges an activation cost, then adds a movement-speed modifier, registers
 * the caster with DragonSlayerKit and plays an impact burst. While toggled, players pay upkeep
 * once per second in tickEveryTick and other mobs pay five seconds at a time in onTick. When
 * upkeep fails, drain turns the toggle off itself, and the off path removes the speed modifier.
 * Each paid second is added to a tag counter that grants mastery whenever it crosses a multiple of
 * the configured interval.
 */
package com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLightningDragonMagicConfig;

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
 * Lightning Dragon Force — a toggled awakening. While active it grants
 * movement speed and amplifies the Lightning Dragon strikers
 * ({@link LightningDragonMagic#forced}). It drains magicule each second and
 * tracks active seconds in a counter that grants mastery per interval.
 */
public class LightningDragonForceMagic extends AbstractLightningDragonMagic implements EveryTickSkill {
    /**
     * Id of the speed modifier; apply finds, replaces and removes it by this id, so the bonus
     * never stacks.
     */
    public static final ResourceLocation FORCE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "lightning_dragon_force");
    /**
     * Tag key for the running total of toggled seconds. It is never reset, so mastery keeps
     * accruing across separate toggles.
     */
    private static final String TAG_AWAKE = "LightningDragonForceSeconds";

    public LightningDragonForceMagic() {
        super("lightning_dragon_force");
    }

    private static NightmareLightningDragonMagicConfig.DragonForce cfg() {
        return config().DragonForce;
    }

    public int getDefaultCastTime() { return 0; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0d; }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Toggle instantly on press; never run the hold/charge phase.
        return false;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // If the activation cost can't be paid, the toggle is reverted and marked dirty so it
        // shows as off, and the fail cue plays; no speed, tracking or effects are applied.
        if (!(entity.level() instanceof ServerLevel level)) return;
        double cost = cfg().activationCost;
        if (cost > 0 && EnergyHelper.isOutOfEnergy(entity, 0, cost)) {
            instance.setToggled(false);
            instance.markDirty();
            fail(entity);
            return;
        }
        apply(entity, true);
        DragonSlayerKit.track(entity);
        // The burst is placed at mid-body, half the bounding-box height above the feet.
        Vec3 at = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
        LightningDragonMagic.impact(level, at, 2.2f, entity.getRandom().nextLong());
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.4F, 1.4F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.2F, 1.6F);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        apply(entity, false);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0F, 1.4F);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        apply(entity, false);
        super.onForgetSkill(instance, entity);
    }

    // ---- movement speed ----

    private static void apply(LivingEntity entity, boolean on) {
        AttributeInstance attribute = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute == null) return;
        double amount = cfg().speedBonus;
        AttributeModifier current = attribute.getModifier(FORCE);
        // ADD_MULTIPLIED_TOTAL scales the final speed by (1 + amount); for example, 0.1 base with
        // amount 0.3 gives 0.13. A changed config amount replaces the old modifier. An amount of 0
        // falls through and removes any existing one.
        if (on && amount != 0) {
            if (current != null && current.amount() == amount) return;
            if (current != null) attribute.removeModifier(FORCE);
            attribute.addTransientModifier(new AttributeModifier(FORCE, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (current != null) {
            attribute.removeModifier(FORCE);
        }
    }

    // ---- magicule upkeep + mastery ----

    /** Drains {@code seconds} of upkeep; auto-disables when it can't be sustained. */
    private static boolean drain(ManasSkillInstance instance, LivingEntity entity, double seconds) {
        // A non-positive cost never disables the toggle. A false return tells the callers to skip
        // mastery and the speed refresh.
        double cost = cfg().magiculePerSecond * seconds;
        if (cost > 0 && EnergyHelper.isOutOfEnergy(entity, 0, cost)) {
            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
            return false;
        }
        return true;
    }

    private static void awakeFor(ManasSkillInstance instance, LivingEntity entity, int seconds) {
        // A non-positive interval turns off mastery gain. With interval 60, going from 59 to 60
        // gives 1 > 0 and grants a point, but 60 to 61 does not.
        int interval = cfg().masteryIntervalSeconds;
        if (interval <= 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        int before = tag.getInt(TAG_AWAKE);
        int after = before + seconds;
        tag.putInt(TAG_AWAKE, after);
        if (after / interval > before / interval) {
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        if (!instance.isToggled()) {
            // Strip a leftover speed modifier once toggled off.
            AttributeInstance attribute = entity.getAttribute(Attributes.MOVEMENT_SPEED);
            if (attribute != null && attribute.getModifier(FORCE) != null) apply(entity, false);
            return;
        }
        // Reapplied every tick; because the modifier is transient, it is not saved, and this
        // restores it after a reload or a config change.
        apply(entity, true);
        DragonSlayerKit.track(entity);
        // Charge mastery in 1-second steps so the tag figures stay in seconds.
        if (entity.tickCount % 20 == 0 && drain(instance, entity, 1.0)) awakeFor(instance, entity, 1);
    }

    /**
     * Players are skipped so their upkeep comes only from the per-second path in tickEveryTick;
     * every other mob pays five seconds and gains five counter seconds per call.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || entity instanceof ServerPlayer || !instance.isToggled()) return;
        if (drain(instance, entity, 5.0)) {
            apply(entity, true);
            DragonSlayerKit.track(entity);
            awakeFor(instance, entity, 5);
        }
    }
}
