/*
 * Implements a unique skill tied to darkness, with passive tick effects, a toggled on-hit bonus
 * and three modes. onTick keeps a counter in the instance tag under "activatedTimes" to pace
 * mastery, and it applies Strength or Weakness based on block light. While toggled, onDamageEntity
 * adds spiritual damage scaled from the user's spiritual health, unless the target's EP is more
 * than double the user's. Modes 0 and 1 act while the key is held and are checked against
 * getMagiculeCost every 20 ticks; mode 2 acts on press, putting Darkness and Anti-Skill on
 * entities nearby and setting a cooldown.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;

public class Umbra extends Skill {

    public Umbra(){
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon(){
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/umbra.png");
    }

    private static final UUID SPEED_DEBUFF_UUID = UUID.fromString("00000000-0000-0000-0000-000000000001");
    /**
     * Mode count; nextMode's wrap at 2 and the three cases in getMagiculeCost and getModeName all
     * assume it is 3.
     */
    private final int numModes = 3;

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity){
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return this.numModes;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity){
        // Ticking is gated on mastery, not on the toggle, and onTick itself does not check
        // isToggled.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity){
        CompoundTag skillTag = instance.getOrCreateTag();
        // A missing key reads as 0, so the first tick grants mastery.
        int activatedTimes = skillTag.getInt("activatedTimes");
        // Mastery comes every sixth tick: counts 0, 6, 12 and so on grant a point, and the five
        // ticks between them do not.
        if(activatedTimes % 6 == 0){
            addMasteryPoint(instance, entity);
        }
        skillTag.putInt("activatedTimes", activatedTimes + 1);

        // Only block light is sampled; sky light does not count toward darkness here.
        float brightness = entity.level().getBrightness(LightLayer.BLOCK, entity.blockPosition());
        if (brightness < 0.3F) {
            // Strength at amplifier 1 for 5 ticks, renewed by each dark tick; in light, Weakness
            // at amplifier 0 is applied instead.
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 5, 1, false, false));
        }else{
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 5, 0, false, false));
        }

    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> magicAmount) {

        if(instance.isToggled()) {
            // Targets with more than twice the user's EP are spared: with the user at 1000 EP, a
            // target above 2000 EP takes no extra damage.
            if (TensuraEPCapability.getEP(target) > TensuraEPCapability.getEP(entity) * 2) {
                return true;
            }
            // The extra spiritual damage is 1% of the user's spiritual health, for example 5 from
            // 500.
            double damage = TensuraEPCapability.getSpiritualHealth(entity) * 0.01;
            TensuraDamageHelper.directSpiritualHurt(target, entity, (float) damage);
        }
        // Returns true in every branch, whether the bonus applied or not.
        return true;

    }


    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode){
        return switch (mode){
            case 0 -> 500;
            case 1 -> 1000;
            case 2 -> 10000;
            default -> 0;
        };
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int modeNum, boolean pre) {
        if (pre) {
            // Wraps within 0 to 2: going back from 0 gives 2, and going forward from 2 gives 0.
            return modeNum == 0 ? 2 : modeNum - 1;
        }
        return modeNum == 2 ? 0 : modeNum + 1;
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
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ct, int holdAmount) {
        int curMode = SkillInstanceCompat.getActiveMode(null, instance);
        // The cost check runs when ct is a multiple of 20, including ct 0, and a true result from
        // outOfMagicule ends the hold before any effect; it also runs in mode 2, at that mode's
        // 10000 cost.
        if (ct % 20 == 0) {
            if (LegacySkillHelper.outOfMagicule(entity, this.getMagiculeCost(entity, instance, curMode))) {
                return false;
            }
        }

        switch (curMode){
            case 0 -> {
                // Shadowmeld grants mastery every 100 held ticks, Voidsnare every 20.
                if( ct % 100 == 0){
                    addMasteryPoint(instance, entity);
                }
                float brightness = entity.level().getBrightness(LightLayer.BLOCK, entity.blockPosition());
                // Example: block light below 0.2 gives concealment amplifier 3, otherwise 2.
                int concealmentLevel = brightness < 0.2F ? 3 : 2;
                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), 5, concealmentLevel, false, false));
                // Both effects last only 5 ticks, so each held tick renews them and they fade soon
                // after the hold ends.
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 5, 5, false, false));

                return true;
            }

            case 1 -> {
                if(ct % 20 == 0){
                    addMasteryPoint(instance, entity);
                    // One pulse every 20 held ticks, aimed at a target found with a range argument
                    // of 15.
                    LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 15.0,false);
                    if(target != null){
                        // Example: 400 spiritual health gives 20 spiritual damage per pulse.
                        double spDamage = TensuraEPCapability.getSpiritualHealth(entity) * 0.05;
                        TensuraDamageHelper.directSpiritualHurt(target, entity, (float) spDamage);
                        // The 30-tick Slowness outlasts the 20-tick pulse interval, so a steady
                        // hold keeps the target slowed without gaps.
                        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 200));
                    }
                }
                return true;
            }
            default -> {
                // Mode 2 has no held behaviour of its own and defers to Skill.onHeld.
                return super.onHeld(instance, entity, ct, holdAmount);
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode){
        // Only Eclipse reacts to a press, using the mode stored on the instance; the other modes
        // work through onHeld.
        if (SkillInstanceCompat.getActiveMode(null, instance) == 2) { // Eclipse Mode
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.PLAYERS, 1.0F, 1.0F);
            // The box is the caster's own bounding box grown by 10 blocks, leaving the caster out.
            // Darkness lasts 10 seconds and Anti-Skill 5 seconds.
            entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(10.0), target -> target != entity).forEach(target -> {
               target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 1));
               target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 100, 0));
            });

            // Mastered casters also gain Invisibility, Strengthen and Severance Blade for 100
            // ticks.
            if (instance.isMastered(entity)) {
                entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 100, 0));
                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 100, 0));
                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE), 100, 0));
            }
            // The cooldown of 40 is set after the effects, and only in Eclipse mode.
            SkillInstanceCompat.setCooldownForInstance(instance, 40);
        }
    }
}
