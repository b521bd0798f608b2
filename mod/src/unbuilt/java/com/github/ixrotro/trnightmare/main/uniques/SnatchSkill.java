/*
 * Implements a unique skill with three modes, chosen through nextMode and acted on in onPressed
 * and onHeld. Physical Hunt (mode 1) weakens targets and adds part of a target's attack to the
 * user's attack for 600 ticks, with onTick removing that bonus once the stored end time has
 * passed. Fox Hunt (mode 2) first has to be learned by pressing, then damages targets and turns
 * their EP into maximum MP for the user. Zero Sign (mode 3) adds attack while held and onRelease
 * removes it. When mastered, the skill can be toggled, which adds thought acceleration and effect
 * immunities.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.config.TensuraConfig;
import com.github.manasmods.tensura.data.TensuraTags;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;
import com.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;

public class SnatchSkill extends Skill {
    public SnatchSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/snatch.png");
    }

    /**
     * EP the holder must have to obtain the skill.
     */
    @Override
    public double getObtainingEpCost() {
        return 100000;
    }

    @Override
    public double learningCost(){
        return 5000;
    }

    @Override
    public int modes() {
        return 3;
    }

    /**
     * With shift held: 1 goes to 3 if mastered, otherwise to 2; 2 goes to 1; 3 goes to 2; any
     * other mode goes to 0. Without shift: 1 goes to 2; 2 goes to 3 if mastered, otherwise to 1; 3
     * and any other mode go to 1. So mode 3 can only be reached once the skill is mastered.
     */
    @Override
    public int nextMode(LivingEntity livingEntity, TensuraSkillInstance instance, boolean shift){
        return shift ? switch (instance.getMode()) {
            case 1 -> (isMastered(instance,livingEntity) ? 3 : 2);
            case 2 -> 1;
            case 3 -> 2;
            default -> 0;
        } : switch (instance.getMode()) {
            case 1 -> 2;
            case 2 -> (isMastered(instance, livingEntity) ? 3 : 1);
            default -> 1;
        };
    }

    /**
     * Any mode other than 1 to 3 gets an empty name.
     */
    @Override
    public Component getModeName(int mode){
        return switch (mode){
            case 1 -> Component.m_237115_("trnightmare.skill.mode.snatch.physical_hunt");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.snatch.fox_hunt");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.snatch.zero_sign");
            default -> Component.m_237119_();
        };
    }

    /**
     * Toggling is only allowed once mastered, so the toggle-on acceleration and the immunity list
     * in getImmuneEffects only apply to a mastered skill.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance ins, LivingEntity entity) {
        return (ins.isMastered(entity));
    }

    @Override
    public void onToggleOn(ManasSkillInstance ins, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(ins,entity, InfinitySkill.ACCELERATION,true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance ins, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(ins,entity,InfinitySkill.ACCELERATION,false);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Runs every tick, because canTick always returns true.
     */
    @Override
    public void onTick(ManasSkillInstance ins, LivingEntity entity) {
        // The stolen attack ends with the Physical Hunt buffs it came with.
        AttributeInstance attack = entity.m_21051_(Attributes.f_22281_);
        // When no snatch has happened yet, the missing SnatchAttackEnd key reads as 0, so the
        // removal is attempted every tick. The UUID must match the one built in onPressed, or the
        // stolen bonus would never be removed.
        if (attack != null && entity.m_9236_().m_46467_() >= ins.getOrCreateTag().m_128454_("SnatchAttackEnd"))
            attack.m_22120_(UUID.nameUUIDFromBytes(("snatch_attack_bonus_" + entity.m_19879_()).getBytes()));
        // The mastery counter and the costless effect below only apply to players.
        if(!(entity instanceof Player)) return;
        CompoundTag tag = ins.getOrCreateTag();
        // activatedTimes counts ticks. A mastery point is granted when the count is a multiple of
        // 6, including the very first tick (count 0), so ticks 0, 6, 12 and so on each grant one.
        int time = tag.m_128451_("activatedTimes");

        if(time % 6 == 0)
            addMasteryPoint(ins,entity);

        tag.m_128405_("activatedTimes",time+1);
        // Reapplied every tick for 80 ticks at amplifier 7, so the effect stays active as long as
        // the skill keeps ticking.
        entity.m_7292_(new MobEffectInstance(NightmareMobEffects.COSTLESS.get(),80,7,true,true,true));
    }


    @Override
    public void onTouchEntity(ManasSkillInstance skill, LivingEntity living, LivingHurtEvent event) {
        if(isInSlot(living) && living.m_217043_().m_188499_()){
            if(SkillHelper.drainMP(event.getEntity(),living,.01d,true)){
                if(living instanceof Player player) player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS,1f,1f);
            }
        }
    }

    @NotNull
    @Override
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> effects = new ArrayList<>();
        if(!instance.isToggled()) return effects;
        effects.addAll(AbnormalConditionNullification.getAbnormalEffects());
        effects.add(TensuraMobEffects.CHILL.get());
        effects.add(TensuraMobEffects.REST.get());
        effects.add(TensuraMobEffects.SLEEP_MODE.get());
        return effects;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        // Physical Hunt: when sneaking, every living entity within 20 blocks that lacks the
        // NO_EP_PLUNDER tag is a target. Otherwise only the entity being looked at within 20
        // blocks is a target, and for that single target the tag is not checked.
        if(instance.getMode() == 1) {
            boolean isSneaking = entity.m_6144_();
            List<LivingEntity> targets;

            if (isSneaking) {
                targets = level.m_6443_(LivingEntity.class,
                        entity.m_20191_().m_82400_(20),
                        e -> e != entity && e.m_6084_() && !e.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_EP_PLUNDER));
            } else {
                LivingEntity target = SkillHelper.getTargetingEntity(entity, 20, false);
                targets = (target != null && target.m_6084_()) ? List.of(target) : List.of();
            }

            // If there are no targets, the press fails with a message, a sound and a short 10-tick
            // cooldown, and no mastery point is given.
            if (targets.isEmpty()) {
                if (entity instanceof Player player) {
                    player.m_5661_(Component.m_237115_("tensura.targeting.not_targeted")
                            .m_130940_(ChatFormatting.RED), false);
                }
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.8F);
                instance.setCoolDown(10);
                return;
            }

            for (LivingEntity target : targets) {
                // Players who have this abilities flag set are skipped completely and get no
                // debuff. Other players are affected.
                if (target instanceof Player player && player.m_150110_().f_35934_) continue;

                target.m_7292_(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), 600, 10));
                // The user's buffs are applied again for each target. They all last 600 ticks, the
                // same span as the stolen attack recorded below.
                entity.m_7292_(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 600, 20));
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 600, 2));
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 600, 1));

                AttributeInstance attackAttr = target.m_21051_(Attributes.f_22281_);
                if (attackAttr != null) {
                    double targetAttack = attackAttr.m_22115_();
                    // The bonus is 75% of the value read from the target's attack attribute. For
                    // example, a reading of 8 gives a bonus of 6.
                    double bonus = targetAttack * 0.75;

                    AttributeInstance userAttack = entity.m_21051_(Attributes.f_22281_);
                    if (userAttack != null) {
                        // The modifier id comes from the user's entity id, so each snatch replaces
                        // the previous bonus instead of adding a separate one. It lasts as long as
                        // the effects above.
                        UUID modId = UUID.nameUUIDFromBytes(("snatch_attack_bonus_" + entity.m_19879_()).getBytes());
                        AttributeModifier mod = new AttributeModifier(modId, "Snatch Stolen Attack",
                                bonus, AttributeModifier.Operation.ADDITION);
                        // Because every target uses the same modifier id, in an area snatch only
                        // the last target's bonus remains.
                        if (userAttack.m_22111_(modId) != null) userAttack.m_22120_(modId);
                        userAttack.m_22118_(mod);
                        // Stores the end time 600 ticks from now. onTick compares the level time
                        // against this value to remove the modifier.
                        instance.getOrCreateTag().m_128356_("SnatchAttackEnd", level.m_46467_() + 600);
                    }
                }

                level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        SoundEvents.f_12313_, SoundSource.PLAYERS, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123746_, 1.0D);
            }

            // Given once per successful press, no matter how many targets were hit or skipped.
            // Sneaking earns a 30-tick cooldown instead of 10.
            addMasteryPoint(instance, entity);
            instance.setCoolDown(isSneaking ? 30 : 10);
        }
        // Fox Hunt is locked until the "Fox Hunt" counter reaches 100. Each press below that adds
        // learning points and returns without hunting, even on the press that reaches 100.
        if(instance.getMode() == 2){
            CompoundTag tag = instance.getOrCreateTag();
            int learnPoint = tag.m_128451_("Fox Hunt");
            if(learnPoint < 100){
                tag.m_128405_("Fox Hunt",learnPoint+SkillUtils.getEarningLearnPoint(instance,entity,true));
                if (entity instanceof Player player) {
                    // Reaching 100 shows the acquired message with no cooldown or penalty. Any
                    // shortfall costs a 10-tick cooldown and the learning-fail penalty.
                    if(tag.m_128451_("Fox Hunt") >= 100) {
                        player.m_5661_(Component.m_237110_("tensura.skill.acquire_learning",this.getModeName(2)).m_130940_(ChatFormatting.GOLD),false);
                    }
                    else{
                        instance.setCoolDown(10);
                        SkillUtils.learningFailPenalty(entity);
                        player.m_5661_(Component.m_237110_("tensura.skill.learn_points_added",this.getModeName(2)).m_130940_(ChatFormatting.GREEN), true);
                    }
                    player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                instance.markDirty();
                return;
            }

            // Only a sneaking player gets the area version. A sneaking non-player still uses the
            // single-target branch.
            boolean isSneaking = (entity instanceof Player && ((Player) entity).m_6144_());
            if (isSneaking) {
                List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                        entity.m_20191_().m_82400_(10),
                        e -> e != entity && e.m_6084_() && !e.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_EP_PLUNDER));
                if (targets.isEmpty()) {
                    if (entity instanceof Player player)
                        player.m_5661_(Component.m_237115_("tensura.targeting.not_targeted").m_130940_(ChatFormatting.RED), false);
                    level.m_6263_(null,entity.m_20185_(),entity.m_20186_(),entity.m_20189_(), SoundEvents.f_11953_, SoundSource.PLAYERS,1F,1F);
                    // Missing gives a 5-tick cooldown if mastered, otherwise 10.
                    instance.setCoolDown(instance.isMastered(entity) ? 5 : 10);
                    return;
                }

                for (LivingEntity target : targets) {
                    if (target instanceof Player player && player.m_150110_().f_35934_) continue;
                    // Each target has to pass these checks in order: its EP must not exceed the
                    // user's, the user must have magicule equal to the target's EP, and the damage
                    // must land. If any check fails, that target is skipped without cost to the
                    // others.
                    double targetEP = TensuraEPCapability.getEP(target);

                    double epGain = SkillUtils.getEPGain(target, entity);

                    if (targetEP > TensuraEPCapability.getEP(entity)) continue;
                    if (SkillHelper.outOfMagicule(entity, targetEP)) continue;
                    // The damage is ten times the target's m_21233_ value. A false result from the
                    // damage call skips the target.
                    if (!target.m_6469_(sourceWithMP(TensuraDamageSources.infiniteEater(entity),entity, instance), target.m_21233_()*10)) continue;

                    entity.m_21011_(InteractionHand.MAIN_HAND, true);
                    addMasteryPoint(instance, entity);
                    level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                            SoundEvents.f_11945_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticles.GUST.get(), 1.0D);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticles.SMALL_GUST.get(), 2.0D);

                    // Read before the list is updated, so the first hunt of an entity type counts
                    // as new. Every later hunt of that type in area mode keeps only a quarter of
                    // the EP gain.
                    boolean alreadyHunted = tag.m_128469_("huntedList").m_128471_(EntityType.m_20613_(target.m_6095_()).toString());
                    // Temporary skills never record hunted types, so for them every hunt counts as
                    // new.
                    if(!instance.isTemporarySkill()) {
                        CompoundTag huntedList = tag.m_128469_("huntedList");
                        String targetID = EntityType.m_20613_(target.m_6095_()).toString();
                        if (!huntedList.m_128471_(targetID)) {
                            huntedList.m_128379_(targetID, true);
                            tag.m_128365_("huntedList", huntedList);
                            instance.markDirty();
                        }
                    }
                    if(alreadyHunted) epGain *= .25;
                    double amountToMax = .5;
                    // The gain is capped at the configured maximumEPSteal divided by 0.5. Since
                    // the user then gains half of the result, the MP gained never exceeds the
                    // configured value. For example, a config value of 5000 caps EP at 10000,
                    // which yields 5000 max MP.
                    double EP = Math.min(epGain, (Double) TensuraConfig.INSTANCE.skillsConfig.maximumEPSteal.get() / amountToMax);

                    if (target instanceof Player targetPlayer) {
                        // Player targets are only drained when the game rule allows it. The
                        // world's minimum EP is subtracted first, and nothing is taken if that
                        // leaves zero or less.
                        if (!TensuraGameRules.canEpSteal(level)) continue;
                        int minEP = TensuraGameRules.getMinEp(level);
                        EP -= minEP;
                        if (EP <= 0) continue;
                        SkillHelper.gainMaxMP(entity, (EP * amountToMax));
                        TensuraEPCapability.setSkippingEPDrop(target, true);
                        double finalEP = EP;
                        TensuraPlayerCapability.getFrom(targetPlayer).ifPresent(given -> {
                            ITensuraPlayerCapability cap = (ITensuraPlayerCapability) given;
                            // In the area version, each of the two base stats loses EP/6.5. For
                            // example, an EP of 9750 removes 1500 from each.
                            cap.setBaseMagicule(cap.getBaseMagicule() - finalEP / 6.5, targetPlayer);
                            cap.setBaseAura(cap.getBaseAura() - finalEP / 6.5, targetPlayer);
                        });
                        TensuraPlayerCapability.sync(targetPlayer);
                    } else {//monster
                        SkillHelper.gainMaxMP(entity, (EP * amountToMax));
                        // Monster targets lose EP through reduceEP instead of changes to their
                        // capability. setSkippingEPDrop is set for both kinds of target.
                        SkillHelper.reduceEP(target, entity, 1, true, true);

                        TensuraEPCapability.setSkippingEPDrop(target, true);
                    }
                }
                // The area hunt's cooldown applies even if every target was skipped: 20 ticks if
                // mastered, otherwise 40.
                instance.setCoolDown(instance.isMastered(entity)? 20 : 40);
            }
            else{
                LivingEntity target = SkillHelper.getTargetingEntity(entity,10, false);
                if (target == null || !target.m_6084_()) {
                    if (entity instanceof Player player)
                        player.m_5661_(Component.m_237115_("tensura.targeting.not_targeted").m_130940_(ChatFormatting.RED), false);
                    level.m_6263_(null,entity.m_20185_(),entity.m_20186_(),entity.m_20189_(), SoundEvents.f_11953_, SoundSource.PLAYERS,1F,1F);
                    instance.setCoolDown(instance.isMastered(entity) ? 5 : 10);
                    return;
                }

                // The single-target version returns with no cooldown on these checks, unlike the
                // not-targeted case above.
                if ((target instanceof Player player && player.m_150110_().f_35934_)) return;
                if (target.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_EP_PLUNDER)) return;
                double targetEP = TensuraEPCapability.getEP(target);

                if(targetEP > TensuraEPCapability.getEP(entity)) return;
                if(SkillHelper.outOfMagicule(entity, targetEP)) return;
                if(!target.m_6469_(sourceWithMP(TensuraDamageSources.infiniteEater(entity),entity, instance),target.m_21233_()*10)) return;

                entity.m_21011_(InteractionHand.MAIN_HAND,true);
                addMasteryPoint(instance,entity);
                level.m_6263_(null,entity.m_20185_(),entity.m_20186_(),entity.m_20189_(), SoundEvents.f_11945_, SoundSource.PLAYERS,1F,1F);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticles.GUST.get(), 1.0D);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticles.SMALL_GUST.get(), 2.0D);

                // The single-target version records the hunted type but never reads it, so its
                // gain is not reduced for repeat types.
                if(!instance.isTemporarySkill()) {
                    CompoundTag huntedList = tag.m_128469_("huntedList");
                    String targetID = EntityType.m_20613_(target.m_6095_()).toString();
                    if (!huntedList.m_128471_(targetID)) {
                        huntedList.m_128379_(targetID, true);
                        tag.m_128365_("huntedList", huntedList);
                        instance.markDirty();
                    }
                }

                double amountToMax = .5;
                // Uses the same cap as the area version. For example, a config value of 5000 caps
                // EP at 10000.
                double EP = Math.min(SkillUtils.getEPGain(target,entity),(Double) TensuraConfig.INSTANCE.skillsConfig.maximumEPSteal.get()/amountToMax);

                if(target instanceof Player targetPlayer){
                    if (!TensuraGameRules.canEpSteal(level)) return;
                    int minEP = TensuraGameRules.getMinEp(level);
                    EP -= minEP;
                    if(EP <= 0) return;
                    SkillHelper.gainMaxMP(entity, (EP * amountToMax));
                    TensuraEPCapability.setSkippingEPDrop(target, true);
                    double finalEP = EP;
                    TensuraPlayerCapability.getFrom(targetPlayer).ifPresent(given -> {
                        ITensuraPlayerCapability cap = (ITensuraPlayerCapability)given;
                        // The single target loses more than in the area version: EP/4.5 from each
                        // stat. For example, an EP of 9000 removes 2000 from each.
                        cap.setBaseMagicule(cap.getBaseMagicule()- finalEP /4.5, targetPlayer);
                        cap.setBaseAura(cap.getBaseAura()- finalEP /4.5, targetPlayer);
                    });
                    TensuraPlayerCapability.sync(targetPlayer);
                } else {//monster
                    SkillHelper.gainMaxMP(entity, (EP * amountToMax));
                    SkillHelper.reduceEP(target, entity, 1, true, true);

                    TensuraEPCapability.setSkippingEPDrop(target, true);
                }
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance.getMode() != 3) return true;
        // Every 20 ticks, starting at tick 0, the magicule cost is charged. Running out returns
        // false and ends the hold.
        if (heldTicks % 20 == 0 && SkillHelper.outOfMagicule(entity, instance)) return false;
        if (heldTicks % 100 == 0 && heldTicks>0){
            addMasteryPoint(instance,entity);
        }
        // The effect lasts only 5 ticks, so it stays active only while the hold continues.
        entity.m_7292_(new MobEffectInstance(TensuraMobEffects.PRESENCE_CONCEALMENT.get(),5,10,false,false,false));

        List<LivingEntity> nearbyMobs = entity.m_9236_().m_6443_(LivingEntity.class,entity.m_20191_().m_82400_(15),(mob)-> mob!=entity && mob.m_6084_());
        // The user gains 5 attack for each other living entity within 15 blocks. For example, 4
        // nearby entities give +20. The count is taken again every tick.
        int attackBonus = nearbyMobs.size() * 5;

        AttributeInstance attackAttribute = entity.m_21051_(Attributes.f_22281_);
        if (attackAttribute != null) {
            UUID modifierId = UUID.nameUUIDFromBytes(("zero_sign_attack_bonus_" + entity.m_19879_()).getBytes());
            AttributeModifier bonus = new AttributeModifier(modifierId, "Zero Sign Attack Bonus", attackBonus, AttributeModifier.Operation.ADDITION);

            // The old modifier is removed before the new one is added, because adding a second
            // modifier with an existing id is not allowed. This keeps exactly one Zero Sign bonus
            // that follows the current count.
            if (attackAttribute.m_22111_(modifierId) != null) attackAttribute.m_22120_(modifierId);
            attackAttribute.m_22118_(bonus);
        }
        return true;

    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        AttributeInstance attackAttribute = entity.m_21051_(Attributes.f_22281_);
        if (attackAttribute == null) return;
        UUID modifierId = UUID.nameUUIDFromBytes(("zero_sign_attack_bonus_" + entity.m_19879_()).getBytes());
        if (attackAttribute.m_22111_(modifierId) != null) attackAttribute.m_22120_(modifierId);
    }
}
