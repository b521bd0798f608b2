/*
 * Implements an ultimate skill with six modes, cycled by nextMode. Pressing the skill in modes 1,
 * 2, 4, 5 and 6 goes through onPressed to one handler per mode, while mode 3 works only through
 * onHeld and its attack bonus is removed in onRelease. Passive hooks also apply: while toggled the
 * skill cuts incoming damage and grants effect immunities, and while it is in a slot it reshapes
 * the user's physical hits. State is shared through the instance tag, which holds the "Fox Hunt"
 * learn points and the huntedList of entity type ids. It is also shared through attack-damage
 * modifiers whose UUIDs are built from entity ids. Each handler checks the current mode again, so
 * calling one while another mode is selected does nothing.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.main.uniques.InfinitySkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.config.TensuraConfig;
import com.github.manasmods.tensura.data.TensuraTags;
import com.github.manasmods.tensura.registry.blocks.TensuraBlocks;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;
import com.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BanSkill extends Skill {

    /**
     * Fixes the skill type as ULTIMATE; the obtaining EP and learning cost are constants returned
     * by the methods below.
     */
    public BanSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/ban.png");
    }

    @Override
    public double getObtainingEpCost() {
        return 100000;
    }

    public double learningCost() {
        return 5000;
    }

    @Override
    public int modes() {
        return 6;
    }

    /**
     * Cycles through modes 1 to 6 with wrap-around. Going forward from 6 gives 1, going in reverse
     * from 1 gives 6, and any other mode moves by one step. The result therefore stays in 1..6 as
     * long as the current mode is in that range.
     */
    @Override
    public int nextMode(LivingEntity livingEntity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? 6 : instance.getMode() - 1;
        }
        return instance.getMode() == 6 ? 1 : instance.getMode() + 1;


    }

    /**
     * Maps each mode to a translation key. Mode 3 has a name here even though onPressed has no
     * case for it, because it only acts while held. Any value outside 1..6 gets an empty
     * component.
     */
    @Override
    public Component getModeName(int mode) {
        MutableComponent modeName;
        switch (mode) {
            case 1 -> modeName = Component.m_237115_("trnightmare.skill.mode.snatch.physical_hunt");
            case 2 -> modeName = Component.m_237115_("trnightmare.skill.mode.snatch.fox_hunt");
            case 3 -> modeName = Component.m_237115_("trnightmare.skill.mode.snatch.zero_sign");
            case 4 -> modeName = Component.m_237115_("trnightmare.skill.mode.snatch.gifting");
            case 5 -> modeName = Component.m_237115_("trnightmare.skill.mode.snatch.steal");
            case 6 -> modeName = Component.m_237115_("trnightmare.skill.mode.snatch.banishing");
            default -> modeName = Component.m_237119_();
        }
        return modeName;
    }


    /**
     * Toggling needs mastery first, so the damage reduction, the effect immunities and the thought
     * acceleration toggled below only exist on a mastered instance.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity);
    }

    /**
     * Both toggle hooks hand off to the shared thought-acceleration helper with InfinitySkill's
     * ACCELERATION value; the final flag decides whether it is switched on or off.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, false);
    }


    /**
     * Ticking is allowed in every state, whatever the mode, toggle or mastery.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTakenDamage(ManasSkillInstance instance, LivingDamageEvent event) {
        event.getEntity();
        // The reduction applies only while toggled. In that state every hit is scaled to 40%, so
        // 50 incoming damage becomes 20.
        if (!instance.isToggled()) return;

        float original = event.getAmount();

        float reduced = original * 0.4F;
        event.setAmount(reduced);
    }

    @Override
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity livingEntity, LivingHurtEvent event) {
        // Works only while the skill is equipped in a slot. On a random coin flip it calls drainMP
        // against the entity that was hurt, with 0.01 and true; a player user hears a sound only
        // when that call returns true.
        if (!isInSlot(livingEntity)) return;
        if (livingEntity.m_217043_().m_188499_()) {
            if (SkillHelper.drainMP(event.getEntity(), livingEntity, 0.01, true)) {
                if(livingEntity instanceof Player player) {
                    player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
            }
        }
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event){
        if (!isInSlot(entity)) return;
        // The damage source must point back at the user itself, so hits credited to any other
        // entity leave the event untouched.
        if(event.getSource().m_7640_()!= entity)return;
        if (DamageSourceHelper.isPhysicalAttack(event.getSource())){
            LivingEntity targetEntity = event.getEntity();
            float baseAmount = event.getAmount();
            boolean isMastered = instance.isMastered(entity);

            // Mastery decides the scaling. For a base hit of 10, a mastered user deals 14 normal
            // damage, 25 spiritual damage and heals 25. An unmastered user deals 5, 20 spiritual
            // damage and heals 20. Both figures come from the base amount read before setAmount.
            event.setAmount(baseAmount * (isMastered ? 1.4f : 0.5f));

            float shpDamage = baseAmount * (isMastered ? 2.5f : 2.0f);
            DamageSourceHelper.directSpiritualHurt(targetEntity, entity, event.getSource(), shpDamage);

            // The user heals by the same amount as the spiritual damage, not by the reduced
            // physical amount.
            entity.m_5634_(shpDamage);

            // Each qualifying physical hit adds one mastery point.
            addMasteryPoint(instance, entity);
        }
    }

    @Override
    public @NotNull List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> list = new ArrayList<>();
        // A new list is built on every call. It stays empty while untoggled, so immunity depends
        // on the current toggle state and not on mastery alone.
        if(!instance.isToggled())return list;
        list.addAll(AbnormalConditionNullification.getAbnormalEffects());

        list.add(TensuraMobEffects.CHILL.get());
        list.add(TensuraMobEffects.REST.get());
        list.add(TensuraMobEffects.SLEEP_MODE.get());
        return list;
    }

    @Override
    public void onPressed (ManasSkillInstance instance, LivingEntity entity){
        // The magicule check runs for every mode before dispatch, including mode 3, which has no
        // case below. The handlers then run their own extra checks.
        if (SkillHelper.outOfMagicule(entity, instance)) return;

        Level level = entity.m_9236_();
        // The 10-block target is found once here, but only the ally-empower and disarm handlers
        // use it. Snatch, Fox Hunt and the dash do their own targeting with different ranges.
        LivingEntity targetEntity = SkillHelper.getTargetingEntity(entity, 10, false);
        boolean isSneaking = entity.m_6144_();


        // Mode 3 is left out of the switch because its effect runs in onHeld. Pressing in that
        // mode only performs the magicule check above.
        switch (instance.getMode()) {
            case 1 : handleSnatch(instance, entity);// Physical Hunt
            break;
            case 2 : handleFoxHunt(instance, entity, level);// Fox Hunt
            break;
            case 4 : handleAllyEmpower(instance, entity, level, targetEntity);// Ally Empower
            break;
            case 5 : handleDisarm(instance, entity, level, targetEntity, isSneaking);// Disarm
            break;
            case 6 : handleTeleportDash(instance, entity, level);// Teleport Dash
            break;
        }
    }

    public void handleSnatch (ManasSkillInstance instance, LivingEntity entity){
        Level level = entity.m_9236_();

        if (instance.getMode() != 1) return; // Only for Physical Hunt mode

        boolean isSneaking = entity.m_6144_();
        List<LivingEntity> targets;

        // While sneaking, every living entity in the bounding box grown by 40 blocks is taken,
        // except the user and entities tagged NO_EP_PLUNDER. Otherwise only the single entity
        // targeted within 20 blocks is taken, and the tag is not checked for it.
        if (isSneaking) {
            targets = level.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(40),
                    e -> e != entity && e.m_6084_() && !e.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_EP_PLUNDER));
        } else {
            LivingEntity target = SkillHelper.getTargetingEntity(entity, 20, false);
            targets = (target != null && target.m_6084_()) ? List.of(target) : List.of();
        }

        // When there are no targets, the user gets a message and a sound, and a short cooldown of
        // 10 is set before returning, so no mastery point is given.
        if (targets.isEmpty()) {
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237115_("tensura.targeting.not_targeted").m_130940_(ChatFormatting.RED), false);
            }

            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.8F);

            instance.setCoolDown(10);
            return;
        }

        for (LivingEntity target : targets) {
            if (target instanceof Player player) {
                // Players with the instabuild ability flag are skipped, while the rest of the loop
                // still goes on for the other targets.
                if (player.m_150110_().f_35934_) continue;
            }

            target.m_7292_(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), 600, 12));
            // The user's effects are applied again for every target with the same duration and
            // amplifier. Snatching several targets therefore refreshes these effects rather than
            // stacking them.
            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 600, 40));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 600, 2));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 600, 1));


            AttributeInstance attackAttr = target.m_21051_(Attributes.f_22281_);
            if (attackAttr != null) {
                // The bonus is 2.75 times the target's attack attribute value as read here. A
                // target reading 4 gives the user +11 attack.
                double targetAttack = attackAttr.m_22115_();
                double bonus = targetAttack * 2.75;

                AttributeInstance userAttack = entity.m_21051_(Attributes.f_22281_);
                if (userAttack != null) {
                    // The modifier id comes from the target's entity id. Each victim therefore
                    // gets its own modifier on the user, and snatching the same victim again
                    // replaces its bonus instead of adding a second one.
                    UUID modId = UUID.nameUUIDFromBytes(("snatch_attack_bonus_" + target.m_19879_()).getBytes());
                    AttributeModifier mod = new AttributeModifier(modId, "Snatch Stolen Attack", bonus, AttributeModifier.Operation.ADDITION);

                    // Any modifier with the same id is removed before the new one is added, so the
                    // attribute never ends up with two modifiers under one id.
                    if (userAttack.m_22111_(modId) != null) {
                        userAttack.m_22120_(modId);
                    }

                    userAttack.m_22118_(mod);
                }
            }

            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_12313_, SoundSource.PLAYERS, 1.0F, 1.0F);

            // Visual effect
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123746_, 1.0D);
        }

        // One mastery point is given per press, even if every target was skipped as an instabuild
        // player. The area version then costs a longer cooldown of 30 against 10.
        addMasteryPoint(instance, entity);
        instance.setCoolDown(isSneaking ? 30 : 10);
    }

    public void handleFoxHunt (ManasSkillInstance instance, LivingEntity entity, Level level){
        if (instance.getMode() != 2) return;
        CompoundTag tag = instance.getOrCreateTag();
        // A missing "Fox Hunt" key reads as 0, so a new instance starts learning from zero. The
        // mode can only be used once the stored value reaches 100.
        int learnPoint = tag.m_128451_("Fox Hunt");

        // Learning phase: points from SkillUtils.getEarningLearnPoint are added to the stored
        // value. For a player, reaching 100 shows the acquired message; otherwise it sets a
        // cooldown of 10, applies the learning fail penalty and shows progress. Non-players gain
        // points without any of that.
        if (learnPoint < 100) {
            tag.m_128405_("Fox Hunt", learnPoint + SkillUtils.getEarningLearnPoint(instance, entity, true));
            if (entity instanceof Player player) {
                if (tag.m_128451_("Fox Hunt") >= 100) {
                    player.m_5661_(Component.m_237110_("tensura.skill.acquire_learning",
                            new Object[]{this.getModeName(2)}).m_130940_(ChatFormatting.GOLD), false);
                } else {
                    instance.setCoolDown(10);
                    SkillUtils.learningFailPenalty(entity);
                    player.m_5661_(Component.m_237110_("tensura.skill.learn_points_added",
                            new Object[]{this.getModeName(2)}).m_130940_(ChatFormatting.GREEN), true);
                }

                player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }

            // The tag is marked dirty whenever learn points change, so the new value is kept.
            instance.markDirty();
        } else {
            // The area variant needs a Player who is holding sneak. Any other user always takes
            // the single-target branch.
            boolean isSneaking = entity instanceof Player p && p.m_6144_();
            if (isSneaking) {
                // Area hunt: living entities within 30 blocks, excluding the user, dead entities
                // and types tagged NO_EP_PLUNDER.
                List<LivingEntity> targets = level.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(30),
                        e -> e != entity && e.m_6084_() && !e.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_EP_PLUNDER));
                if (targets.isEmpty()) {
                    if (entity instanceof Player player) {
                        player.m_5661_(Component.m_237115_("tensura.targeting.not_targeted").m_130940_(ChatFormatting.RED), false);
                    }

                    level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                            SoundEvents.f_11953_, SoundSource.PLAYERS, 1.0F, 1.0F);

                    // When there are no targets, the cooldown is 5 if mastered and 10 if not.
                    instance.setCoolDown(instance.isMastered(entity) ? 5 : 10);
                    return;
                }

                for (LivingEntity target : targets) {
                    if (target instanceof Player player) {
                        if (player.m_150110_().f_35934_) continue;
                    }

                    double targetEP = TensuraEPCapability.getEP(target);
                    double epGain = (double) SkillUtils.getEPGain(target, entity);

                    // A target is passed over when its EP is above the user's own EP, or when
                    // outOfMagicule reports true for a cost equal to the target's EP. Each check
                    // uses continue, so the other targets are still tried.
                    if (targetEP > TensuraEPCapability.getEP(entity)) continue;
                    if (SkillHelper.outOfMagicule(entity, targetEP)) continue;

                    // The hit deals ten times the target's maximum health through the
                    // infinite-eater source wrapped by sourceWithMP. Everything after this,
                    // including the EP transfer, happens only when the hurt call returns true.
                    if (target.m_6469_(sourceWithMP(TensuraDamageSources.infiniteEater(entity), entity, instance), target.m_21233_() * 10.0F)) {
                        entity.m_21011_(InteractionHand.MAIN_HAND, true);
                        addMasteryPoint(instance, entity);
                        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                                SoundEvents.f_11945_, SoundSource.PLAYERS, 1.0F, 1.0F);

                        TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.GUST.get(), 1.0D);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.SMALL_GUST.get(), 2.0D);

                        // alreadyHunted is read before the type is recorded below, so the first
                        // hunt of an entity type gives full gain and every later one gives a
                        // quarter.
                        boolean alreadyHunted = tag.m_128469_("huntedList").m_128471_(EntityType.m_20613_(target.m_6095_()).toString());
                        if (!instance.isTemporarySkill()) {
                            // When the hunted-list compound is missing, the lookup yields a
                            // detached empty one. It has to be put back into the tag for the new
                            // entry to be stored. Temporary skill instances never record types.
                            CompoundTag huntedList = tag.m_128469_("huntedList");
                            String targetID = EntityType.m_20613_(target.m_6095_()).toString();

                            if (!huntedList.m_128471_(targetID)) {
                                huntedList.m_128379_(targetID, true);
                                tag.m_128365_("huntedList", huntedList);
                                instance.markDirty();
                            }
                        }

                        if (alreadyHunted) epGain *= 0.25;

                        double amountToMax = 0.5;
                        // The gain is capped at the configured maximumEPSteal divided by 0.5, and
                        // the user's maximum MP then grows by half of the capped value. With a
                        // config of 1000 and an epGain of 3000, the cap is 2000 and the user gains
                        // 1000.
                        double EP = Math.min(epGain, (Double) TensuraConfig.INSTANCE.skillsConfig.maximumEPSteal.get() / amountToMax);

                        if (target instanceof Player targetPlayer) {
                            if (TensuraGameRules.canEpSteal(level)) {
                                // EP is stolen from players only when the game rule allows it. The
                                // minimum-EP rule value is subtracted first, and a result of 0 or
                                // less skips the target. Note that the user's gain below uses the
                                // reduced value.
                                int minEP = TensuraGameRules.getMinEp(level);
                                EP -= minEP;
                                if (EP <= 0) continue;

                                SkillHelper.gainMaxMP(entity, EP * amountToMax);
                                TensuraEPCapability.setSkippingEPDrop(target, true);
                                double finalEP = EP;

                                TensuraPlayerCapability.getFrom(targetPlayer).ifPresent((capability) -> {
                                    // The target's base magicule and base aura each drop by EP /
                                    // 6.5. An EP of 1300 takes 200 from each, and the capability
                                    // is then synced to that player.
                                    capability.setBaseMagicule(capability.getBaseMagicule() - finalEP / 6.5D, targetPlayer);
                                    capability.setBaseAura(capability.getBaseAura() - finalEP / 6.5D, targetPlayer);
                                });

                                TensuraPlayerCapability.sync(targetPlayer);
                            }
                        } else {
                            // Non-player targets give the same MP gain, and their EP is reduced
                            // through SkillHelper.reduceEP with a factor of 1.
                            SkillHelper.gainMaxMP(entity, EP * amountToMax);
                            SkillHelper.reduceEP(target, entity, 1D, true, true);
                            TensuraEPCapability.setSkippingEPDrop(target, true);
                        }
                    }
                }

                // After an area hunt the cooldown is 20 if mastered and 40 if not, no matter how
                // many targets were actually drained.
                instance.setCoolDown(instance.isMastered(entity) ? 20 : 40);
            } else {
                // The single-target hunt searches 10 blocks and skips the NO_EP_PLUNDER tag check.
                LivingEntity target = SkillHelper.getTargetingEntity(entity, 10, false);
                if (target == null || !target.m_6084_()) {
                    if (entity instanceof Player player) {
                        player.m_5661_(Component.m_237115_("tensura.targeting.not_targeted").m_130940_(ChatFormatting.RED), false);
                    }

                    level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                            SoundEvents.f_11953_, SoundSource.PLAYERS, 1.0F, 1.0F);

                    // When there is no living target, the cooldown is 5 if mastered and 10 if not.
                    instance.setCoolDown(instance.isMastered(entity) ? 5 : 10);
                    return;
                }

                // An instabuild player, a target with more EP, or a failed magicule check ends the
                // press here without setting a cooldown.
                if (target instanceof Player player) {
                    if (player.m_150110_().f_35934_) return;
                }

                double targetEP = TensuraEPCapability.getEP(target);
                if (targetEP > TensuraEPCapability.getEP(entity)) return;
                if (SkillHelper.outOfMagicule(entity, targetEP)) return;

                if (target.m_6469_(sourceWithMP(TensuraDamageSources.infiniteEater(entity), entity, instance), target.m_21233_() * 10.0F)) {
                    entity.m_21011_(InteractionHand.MAIN_HAND, true);
                    addMasteryPoint(instance, entity);
                    level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                            SoundEvents.f_11945_, SoundSource.PLAYERS, 1.0F, 1.0F);

                    TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.GUST.get(), 1.0D);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.SMALL_GUST.get(), 2.0D);

                    // Types are recorded in huntedList the same way as in the area branch, but
                    // this branch never reads the list, so repeat hunts are not reduced to a
                    // quarter.
                    if (!instance.isTemporarySkill()) {
                        CompoundTag huntedList = tag.m_128469_("huntedList");
                        String targetID = EntityType.m_20613_(target.m_6095_()).toString();

                        if (!huntedList.m_128471_(targetID)) {
                            huntedList.m_128379_(targetID, true);
                            tag.m_128365_("huntedList", huntedList);
                            instance.markDirty();
                        }
                    }

                    double amountToMax = 0.5;
                    // Same cap as the area hunt: at most twice maximumEPSteal, with half of it
                    // going to the user's maximum MP.
                    double EP = Math.min(SkillUtils.getEPGain(target, entity), (Double) TensuraConfig.INSTANCE.skillsConfig.maximumEPSteal.get() / amountToMax);

                    if (target instanceof Player targetPlayer) {
                        if (TensuraGameRules.canEpSteal(level)) {
                            int minEP = TensuraGameRules.getMinEp(level);
                            EP -= minEP;
                            if (EP <= 0) return;

                            SkillHelper.gainMaxMP(entity, EP * amountToMax);
                            TensuraEPCapability.setSkippingEPDrop(target, true);
                            double finalEP = EP;

                            TensuraPlayerCapability.getFrom(targetPlayer).ifPresent((capability) -> {
                                // A single-target steal from a player uses a divisor of 4.5, so
                                // 900 EP takes 200 from both base magicule and base aura.
                                capability.setBaseMagicule(capability.getBaseMagicule() - finalEP / 4.5D, targetPlayer);
                                capability.setBaseAura(capability.getBaseAura() - finalEP / 4.5D, targetPlayer);
                            });

                            TensuraPlayerCapability.sync(targetPlayer);
                        }
                    } else {
                        SkillHelper.gainMaxMP(entity, EP * amountToMax);
                        SkillHelper.reduceEP(target, entity, 1D, true, true);
                        TensuraEPCapability.setSkippingEPDrop(target, true);
                    }
                }
            }
        }
    }

    public void handleAllyEmpower(ManasSkillInstance instance, LivingEntity entity, Level level, @Nullable LivingEntity targetEntity) {
        if (instance.getMode() != 4) return;

        // The crouching variant empowers every living entity within 30 blocks that isAlliedTo
        // reports as the user's ally. The plain variant needs the entity targeted in onPressed to
        // be alive and allied.
        if (entity.m_6047_()) {
            AABB area = entity.m_20191_().m_82400_(30);
            List<LivingEntity> allies = level.m_6443_(LivingEntity.class, area,
                    e -> e != entity && e.m_6084_() && entity.m_7307_(e));

            // When no allies are found, the user gets a message and a sound, and a cooldown of 10
            // is set.
            if (allies.isEmpty()) {
                if (entity instanceof Player player) {
                    player.m_5661_(Component.m_237115_("tensura.targeting.not_targeted").m_130940_(ChatFormatting.RED), false);
                }

                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.8F);

                instance.setCoolDown(10);
                return;
            }

            // The user gets three vanilla effects for 200 ticks at amplifier 4. This happens once
            // per press, not once per ally.
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 4));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 4));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 200, 4));

            // Each ally gets STRENGTHEN for 500 ticks at amplifier 5, plus two vanilla effects
            // lasting 200 and 500 ticks.
            for (LivingEntity ally : allies) {
                ally.m_7292_(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 500, 5));
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 200, 1));
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 500, 2));
            }

            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237113_("You empowered all nearby allies.").m_130940_(ChatFormatting.AQUA), true);
            }

            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 0.9F);

            // The area version costs a cooldown of 100, while the single-target version below
            // costs 80.
            instance.setCoolDown(100);
        } else {
            // Null, dead or non-allied targets are rejected the same way as an empty ally list.
            if (targetEntity == null || !targetEntity.m_6084_() || !entity.m_7307_(targetEntity)) {
                if (entity instanceof Player player) {
                    player.m_5661_(Component.m_237115_("tensura.targeting.not_targeted").m_130940_(ChatFormatting.RED), false);
                }

                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.8F);

                instance.setCoolDown(10);
                return;
            }

            // The user and the single target get the same effects as in the area variant.
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 4));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 4));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 200, 4));

            targetEntity.m_7292_(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 500, 5));
            targetEntity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 200, 1));
            targetEntity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 500, 2));

            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237113_("You empowered " + targetEntity.m_7755_().getString() + ".").m_130940_(ChatFormatting.AQUA), true);
            }

            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 0.9F);

            instance.setCoolDown(80);
        }
    }

    public void handleDisarm(ManasSkillInstance instance, LivingEntity entity, Level level, @Nullable LivingEntity targetEntity, boolean isSneaking) {
        if (instance.getMode() != 5) return;

        // Disarm has no ally check and no range check beyond the 10-block targeting done in
        // onPressed. A missing or dead target sets a cooldown of 10.
        if (targetEntity == null || !targetEntity.m_6084_()) {
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237115_("tensura.targeting.not_targeted").m_130940_(ChatFormatting.RED), false);
            }

            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.8F);

            instance.setCoolDown(10);
            return;
        }

        // The sneak flag comes from onPressed. Sneaking strips armour slots in head-to-feet order;
        // otherwise the main hand is tried before the off hand.
        List<EquipmentSlot> slots = isSneaking
                ? List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)
                : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);

        // Only the first non-empty slot in that order is taken, because the loop breaks after one
        // item.
        for (EquipmentSlot slot : slots) {
            ItemStack item = targetEntity.m_6844_(slot);
            if (item.m_41619_()) continue;

            // The slot is emptied before the copy is handed over. The user equips the copy in an
            // empty main hand; otherwise it is dropped at the user 0.5 blocks up.
            targetEntity.m_8061_(slot, ItemStack.f_41583_);

            if (entity.m_6844_(EquipmentSlot.MAINHAND).m_41619_()) {
                entity.m_8061_(EquipmentSlot.MAINHAND, item.m_41777_());
            } else {
                entity.m_5552_(item.m_41777_(), 0.5f);
            }

            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12019_, SoundSource.PLAYERS, 1.0F, 1.2F);

            if (targetEntity instanceof Player targetPlayer) {
                targetPlayer.m_5661_(Component.m_237113_("You've been disarmed!").m_130940_(ChatFormatting.RED), true);
            }

            break;
        }

        // The cooldown of 60 is set even when every slot checked was empty and nothing was taken.
        instance.setCoolDown(60);
    }

    public void handleTeleportDash(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance.getMode() != 6) return;
        // The dash checks aura here on top of the magicule check already made in onPressed.
        if (SkillHelper.outOfAura(entity, instance)) return;

        // The mastery point is given before either branch runs, so it is earned even when the
        // teleport is later stopped by a barrier block or the world border.
        addMasteryPoint(instance, entity);

        // Crouching performs a dash: the look vector scaled to 3.5 becomes the velocity, and the
        // entity is flagged so the new motion is sent to clients.
        if (entity.m_6047_()) {
            Vec3 forward = entity.m_20154_().m_82490_(3.5D);
            entity.m_20256_(forward);
            entity.f_19864_ = true;

            // Setting velocity does not move the entity within this call, so the 7.5-block box is
            // centred on where the dash starts. Allies of the user and the user itself are
            // excluded.
            AABB area = entity.m_20191_().m_82400_(7.5D);
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                    e -> !e.m_7307_(entity) && e != entity && e.m_6084_());

            double userEP = TensuraEPCapability.getEP(entity);
            float bonus = instance.isMastered(entity) ? 300.0F : 75.0F;
            // Damage is computed as (attack × crit multiplier + bonus) × multiplier. With attack
            // 10 and crit 1.5, this gives (15 + 75) × 5 = 450 unmastered and (15 + 300) × 10 =
            // 3150 mastered.
            float baseDamage = (float) (entity.m_21133_(Attributes.f_22281_) * entity.m_21133_(ManasCoreAttributes.CRIT_MULTIPLIER.get()));
            int multiplier = instance.isMastered(entity) ? 10 : 5;

            for (LivingEntity target : targets) {
                float totalDamage = (baseDamage + bonus) * multiplier;
                double targetEP = TensuraEPCapability.getEP(target);

                // Targets with less than 70% of the user's EP are hit by the soul-consume source
                // for ten times their maximum health instead. With a user EP of 10000, anything
                // under 7000 goes this way.
                if (targetEP < userEP * 0.7D) {
                    target.m_6469_(sourceWithMP(TensuraDamageSources.soulConsume(entity), entity, instance), target.m_21233_() * 10.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.SOUL.get(), 1.0D);
                } else if (target.m_6469_(sourceWithMP(DamageSource.m_19344_((Player) entity), entity, instance), totalDamage)) {
                    ItemStack held = entity.m_21205_();
                    held.m_41720_().m_7579_(held, target, entity);

                    level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                            SoundEvents.f_12317_, entity.m_5720_(), 1.0F, 1.0F);
                }
            }

            entity.m_21011_(InteractionHand.MAIN_HAND, true);

            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            // Without crouching, the skill teleports instead: a ray ignoring fluids is cast 25
            // blocks if mastered or 20 if not.
            int range = instance.isMastered(entity) ? 25 : 20;
            BlockHitResult result = SkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, range);
            // The landing block is the one next to the face that was hit, so the user arrives on
            // the near side of a wall rather than inside it.
            BlockPos resultPos = result.m_82425_().m_121945_(result.m_82434_());
            Vec3 vec3 = SkillHelper.getFloorPos(resultPos);

            // When the material check on the landing block fails, the floor position is taken from
            // the block below instead.
            if (!level.m_8055_(resultPos).m_60767_().m_76333_()) {
                vec3 = SkillHelper.getFloorPos(resultPos.m_7495_());
            }

            // A labyrinth barrier block at the landing spot stops the teleport with only a sound;
            // no move and no cooldown follow.
            if (level.m_8055_(resultPos).m_60713_(TensuraBlocks.LABYRINTH_BARRIER_BLOCK.get())) {
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }

            // Destinations outside the world border are refused, and a player user is told why.
            if (!level.m_6857_().m_61937_(new BlockPos(vec3))) {
                if (entity instanceof Player player) {
                    player.m_5661_(Component.m_237115_("tensura.skill.teleport.out_border").m_130940_(ChatFormatting.RED), false);
                }
                return;
            }

            // The start point, at the user's mid-height, is captured before teleporting so the
            // particle trail runs from where the user was.
            Vec3 source = entity.m_20182_().m_82520_(0.0D, (double) entity.m_20206_() / 2.0D, 0.0D);
            Vec3 offset = vec3.m_82546_(source);

            TensuraEPCapability.getEP(entity);

            entity.m_6021_(vec3.f_82479_, vec3.f_82480_, vec3.f_82481_);

            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);

            // One particle is placed per whole block of distance, leaving out both ends. A
            // 5.7-block jump floors to 5 and gives particles at 1, 2, 3 and 4 blocks. Particles
            // are only sent on a server level.
            for (int i = 1; i < Mth.m_14107_(offset.m_82553_()); i++) {
                Vec3 particlePos = source.m_82549_(offset.m_82541_().m_82490_((double) i));
                if (level instanceof ServerLevel serverLevel) {
                    serverLevel.m_8767_(ParticleTypes.f_123760_, particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                            1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }
        }
    }


    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // In any other mode, holding does nothing but returns true, so the hold is not ended.
        if (instance.getMode() != 3) return true;

        // The magicule check runs every 20 ticks, starting at tick 0. A failed check returns false
        // and ends the hold.
        if (heldTicks % 20 == 0) {
            if (SkillHelper.outOfMagicule(entity, instance)) return false;
        }

        // One mastery point is added every 100 held ticks; tick 0 is excluded.
        if (heldTicks % 100 == 0 && heldTicks > 0) {
            addMasteryPoint(instance, entity);
        }

        // The concealment effect lasts only 5 ticks but is reapplied on every held tick, so it
        // lapses soon after the hold ends.
        entity.m_7292_(new MobEffectInstance(
                TensuraMobEffects.PRESENCE_CONCEALMENT.get(), 5, 10, false, false, false
        ));

        List<LivingEntity> nearbyMobs = entity.m_9236_().m_6443_(LivingEntity.class,
                entity.m_20191_().m_82400_(15),
                e -> e != entity && e.m_6084_());

        // The bonus is 5 attack per living entity within 15 blocks, excluding the user. Three
        // nearby entities give +15.
        int attackBonus = nearbyMobs.size() * 5;

        AttributeInstance attackAttribute = entity.m_21051_(Attributes.f_22281_);
        if (attackAttribute != null) {
            // The id comes from the user's own entity id. It is replaced on each tick, so the
            // bonus follows the current count of nearby entities instead of piling up.
            UUID modId = UUID.nameUUIDFromBytes(("zero_sign_attack_bonus_" + entity.m_19879_()).getBytes());
            AttributeModifier mod = new AttributeModifier(modId, "Zero Sign Attack Bonus", attackBonus, AttributeModifier.Operation.ADDITION);

            if (attackAttribute.m_22111_(modId) != null) {
                attackAttribute.m_22120_(modId);
            }

            attackAttribute.m_22118_(mod);
        }

        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // The release hook clears the modifier with the same id that onHeld builds, and it does so
        // in every mode, not only mode 3.
        AttributeInstance attackAttribute = entity.m_21051_(Attributes.f_22281_);
        if (attackAttribute != null) {
            attackAttribute.m_22120_(UUID.nameUUIDFromBytes(("zero_sign_attack_bonus_" + entity.m_19879_()).getBytes()));
        }
    }



}
