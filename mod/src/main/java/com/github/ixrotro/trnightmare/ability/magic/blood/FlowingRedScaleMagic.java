/*
 * Runs a toggled blood form as attribute modifiers that are kept in sync on every server tick.
 * Toggling on or off adds or strips three modifiers under the SCALE id and marks or clears the
 * caster in BloodTechnique; forgetting the skill strips them too. While the form is toggled on,
 * tickEveryTick reapplies the modifiers, heals back a share of the cost, and charges health once a
 * second through BloodCost. It calls stop when the caster falls below minHealth or cannot pay. A
 * per-instance tag counts paid seconds to award mastery.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodTechniqueConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** "A Flowing Scale of Red": a toggled blood form that modifies movement speed, attack damage and
 *  attack speed while active. It costs health every second and switches itself off when the caster
 *  is too weak to pay. */
public class FlowingRedScaleMagic extends AbstractBloodTechniqueMagic implements EveryTickSkill {

    /**
     * One id is shared by the modifier on each of the three attributes; each attribute instance
     * holds its own modifier, found and removed by this id.
     */
    public static final ResourceLocation SCALE = ResourceLocation.fromNamespaceAndPath("trnightmare", "flowing_red_scale");
    /**
     * Tag key for the number of seconds the form has been paid for; nothing in this class resets
     * it, so mastery timing carries across toggles.
     */
    private static final String TAG_FLOWED = "FlowingRedScaleSeconds";

    public FlowingRedScaleMagic() {
        super("flowing_red_scale");
    }

    private static NightmareBloodTechniqueConfig.FlowingRedScale cfg() {
        return config().FlowingRedScale;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int castingTicks, int mode) {
        return false;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        apply(entity, true);
        if (entity.level() instanceof ServerLevel level) {
            BloodTechnique.markScaled(entity);
            BloodTechnique.burst(level, BloodTechnique.chest(entity), 1.2F, level.getGameTime() * 5L + entity.getId());
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.4F, 1.2F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        apply(entity, false);
        BloodTechnique.clearScaled(entity);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.HONEY_BLOCK_BREAK, SoundSource.PLAYERS, 0.9F, 0.8F);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The modifiers and the scaled mark are cleared before the base class forgets the skill,
        // so none of them outlive it.
        apply(entity, false);
        BloodTechnique.clearScaled(entity);
        super.onForgetSkill(instance, entity);
    }

    private static void apply(LivingEntity entity, boolean on) {
        NightmareBloodTechniqueConfig.FlowingRedScale c = cfg();
        modifier(entity, Attributes.MOVEMENT_SPEED, on, c.movementSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(entity, Attributes.ATTACK_DAMAGE, on, c.attackDamage, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Speed and damage scale the final attribute value, so 0.2 adds 20%; attack speed adds a
        // flat amount instead.
        modifier(entity, Attributes.ATTACK_SPEED, on, c.attackSpeed, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void modifier(LivingEntity entity, Holder<Attribute> type, boolean on, double amount, AttributeModifier.Operation operation) {
        AttributeInstance attribute = entity.getAttribute(type);
        if (attribute == null) {
            return;
        }
        AttributeModifier current = attribute.getModifier(SCALE);
        if (!on) {
            if (current != null) {
                attribute.removeModifier(SCALE);
            }
            return;
        }
        // When the same amount and operation are already present there is nothing to do, so
        // calling this every tick is cheap; a changed config value replaces the old modifier.
        if (current != null && current.amount() == amount && current.operation() == operation) {
            return;
        }
        if (current != null) {
            attribute.removeModifier(SCALE);
        }
        // Transient modifiers are not saved with the entity, which is why the tick keeps
        // reapplying them while the form is toggled on.
        attribute.addTransientModifier(new AttributeModifier(SCALE, amount, operation));
    }

    private static void stop(ManasSkillInstance instance, LivingEntity entity, boolean fizzle) {
        if (fizzle) {
            fail(entity, "trnightmare.magic.blood_technique.too_weak");
        }
        // Clears the toggle flag, then runs the instance's toggle-off hook, then marks the
        // instance dirty.
        instance.setToggled(false);
        instance.onToggleOff(entity);
        instance.markDirty();
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Off (or toggled off by another path): make sure the modifiers are cleared and bail.
        if (!instance.isToggled()) {
            // Only movement speed is checked as the sign that the modifiers are still present;
            // apply then removes all three.
            AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null && speed.getModifier(SCALE) != null) {
                apply(entity, false);
            }
            return;
        }

        NightmareBloodTechniqueConfig.FlowingRedScale c = cfg();
        // Exempt entities skip the health floor and the regen below.
        boolean exempt = BloodCost.exempt(entity);
        // Sustaining the form needs enough health to pay for it.
        if (!exempt && entity.getHealth() < c.minHealth) {
            stop(instance, entity, true);
            return;
        }

        apply(entity, true);
        BloodTechnique.markScaled(entity);

        // The scale regenerates a slice back, so the drag is a steady leak not a bleed-out.
        if (!exempt && entity.tickCount % 5 == 0 && c.regenShare > 0) {
            // This runs every 5 ticks, four times a second, so each heal is a quarter of the
            // per-second share. With healthPerSecond 2 and regenShare 0.5, each pulse heals 0.25,
            // which is 1 per second.
            entity.heal((float) (c.healthPerSecond * c.regenShare / 4.0));
        }

        if (entity.tickCount % 20 != 0) {
            return;
        }
        // The cost is paid once every 20 ticks; if BloodCost.pay returns false, the form stops
        // with the too-weak message.
        if (!BloodCost.pay(entity, c.healthPerSecond, BloodCost.canKill(), null)) {
            stop(instance, entity, true);
            return;
        }

        // The tick is already on a 20-tick boundary here, so the heartbeat plays on every third
        // paid second.
        if (entity.level() instanceof ServerLevel level && entity.tickCount % 60 == 0) {
            Vec3 chest = BloodTechnique.chest(entity);
            level.playSound(null, chest.x, chest.y, chest.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.7F, 1.4F);
        }

        CompoundTag tag = instance.getOrCreateTag();
        int flowed = tag.getInt(TAG_FLOWED) + 1;
        tag.putInt(TAG_FLOWED, flowed);
        // Mastery is awarded every masteryIntervalSeconds paid seconds; a value of 0 or less
        // disables it and also keeps the modulo from dividing by zero.
        if (c.masteryIntervalSeconds > 0 && flowed % c.masteryIntervalSeconds == 0) {
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }
}
