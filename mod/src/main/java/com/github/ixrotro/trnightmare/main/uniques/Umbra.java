/*
 * A unique skill whose power depends on block light at the user's position. Because canTick is
 * true, onTick runs each tick: it counts ticks in the instance tag to give mastery, and it applies
 * Strength in darkness or Weakness in light. While toggled, onDamageEntity adds spiritual damage
 * to the user's hits. Held Shadowmeld and Void Snare charge magicules every 20 ticks through
 * magiculeCost, and a press in Eclipse mode triggers an area blackout and sets a cooldown. Every
 * mode branch reads the mode from SkillInstanceCompat.getActiveMode.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;

/**
 * The "Umbra" unique skill.
 * Focuses on stealth and light-based power scaling.
 */
public class Umbra extends Skill {
    private static final java.util.UUID SPEED_DEBUFF_UUID = java.util.UUID
            .fromString("00000000-0000-0000-0000-000000000001");

    public Umbra() {
        super(SkillType.UNIQUE);
    }

    @Override

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/umbra.png");
    }

    /**
     * getModes returns this count, but nextMode and getModeName hard-code 2 as the last mode, so
     * they must be changed along with it.
     */
    private final int numModes = 3; // Shadowmeld, Void Snare, Eclipse

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public int getModes(ManasSkillInstance instance) {
        return numModes;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as 0, so mastery is added at ticks 0, 6, 12 and so on. The counter
        // advances whether or not the skill is toggled.
        int time = tag.getInt("activatedTimes");
        if (time % 6 == 0)
            this.addMasteryPoint(instance, entity);
        tag.putInt("activatedTimes", time + 1);

        // Only block light is read, so sunlight does not count. Level.getBrightness returns an
        // integer light level from 0 to 15, so the 0.3 threshold holds only at block light 0.
        float light = entity.level().getBrightness(LightLayer.BLOCK, entity.blockPosition());
        if (light < 0.3f) {
            // Darkness Boost - Increase damage in darkness
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 5, 1, false, false));
        } else {
            // Light Penalty - Decrease damage in light
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 5, 0, false, false));
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
            DamageSource source, Changeable<Float> amount) {
        // Extra spiritual damage while toggled, unless the target has more than twice the user's EP
        if (instance.isToggled() && !(TensuraEPCapability.getEP(target) > TensuraEPCapability.getEP(entity) * 2)) {
            // The bonus is 1% of the user's spiritual health: 500 SHP gives 5 spiritual damage on
            // top of the normal hit. The method returns true in every case.
            double damage = TensuraEPCapability.getSpiritualHealth(entity) * 0.01;
            TensuraDamageHelper.directSpiritualHurt(target, entity, (float) damage);
        }
        return true;
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // The cost depends on the active mode, and any other mode costs 0. onHeld charges this
        // amount every 20 ticks.
        return switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> 500; // Shadowmeld
            case 1 -> 1000; // Void Snare
            case 2 -> 10000; // Eclipse
            default -> 0;
        };
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Wraps over the fixed range 0 to 2: reverse from 0 goes to 2, and forward from 2 goes
            // to 0.
            return mode == 0 ? 2 : mode - 1;
        } else {
            return mode == 2 ? 0 : mode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case 0 -> Component.translatable("tensuraeldritch.skill.mode.umbra.shadowmeld");
            case 1 -> Component.translatable("tensuraeldritch.skill.mode.umbra.voidsnare");
            case 2 -> Component.translatable("tensuraeldritch.skill.mode.umbra.eclipse");
            default -> Component.empty();
        };
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // 1. CONSUME MAGICULES PERIODICALLY (Every 20 ticks / 1 second)
        if (heldTicks % 20 == 0) {
            // heldTicks % 20 is 0 at tick 0, so the first charge happens as the hold begins. A
            // shortage returns false and ends the hold before any mode logic runs.
            if (LegacySkillHelper.outOfMagicule(entity, this.magiculeCost(entity, instance))) {
                return false;
            }
        }

        // 2. EXECUTE MODE LOGIC
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> {
                // SHADOWMELD: Presence Concealment & Speed
                // Mastery is something Umbra needs, so we will earn more during Shadowmeld
                if (heldTicks % 100 == 0)
                    addMasteryPoint(instance, entity);
                float lightLevel = entity.level().getBrightness(LightLayer.BLOCK, entity.blockPosition());

                // Add Concealment and Movement Speed VI
                // Using amplifier 3 (level 4) for high concealment in dark
                int concealmentLevel = (lightLevel < 0.2f) ? 3 : 2;
                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), 5,
                        concealmentLevel, false, false));
                // Amplifier 5 is Speed VI. It lasts 5 ticks and is renewed every held tick.
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 5, 5, false, false));
                return true; // Return true to continue the loop
            }
            case 1 -> {
                // VOID SNARE: Spiritual damage and root on the targeted entity
                if (heldTicks % 20 == 0) { // Every second to manage SHP
                    addMasteryPoint(instance, entity);
                    // Runs once per 20 held ticks and looks up a target at range 15. No target
                    // still gives the mastery point but deals no damage.
                    LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 15, false);
                    if (target != null) {
                        // Deals 5% of the user's spiritual health, so 400 SHP gives 20. The
                        // slowdown lasts 30 ticks at amplifier 200, which outlasts the 20-tick
                        // interval and keeps the target rooted while the hold continues.
                        double shpDamage = TensuraEPCapability.getSpiritualHealth(entity) * 0.05;
                        TensuraDamageHelper.directSpiritualHurt(target, entity, (float) shpDamage);
                        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 200));
                    }
                }
                return true;
            }
        }
        // Eclipse and any other mode fall through to the parent class; Eclipse acts on press
        // instead.
        return super.onHeld(instance, entity, heldTicks, mode);
    }

    @Override
    @SuppressWarnings("resource")
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The Eclipse
        if (SkillInstanceCompat.getActiveMode(null, instance) == 2) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    net.minecraft.sounds.SoundEvents.WOODEN_DOOR_CLOSE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);

            // Blackout AOE
            entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(10.0), target -> target != entity)
                    .forEach(target -> {
                        target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 1));
                        target.addEffect(
                                new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 100, 0));
                    });

            // Self buffs at Mastery
            if (instance.isMastered(entity)) {
                entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 100, 0)); // 5s Self Invis
                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 100, 0)); // 5s
                                                                                                                               // Strengthen
                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE),
                        100, 0)); // 5s Severance Blade
            }

            // Only Eclipse presses set the cooldown, and they do it through the compat helper.
            SkillInstanceCompat.setCooldownForInstance(instance, 40);
        }
    }

}
