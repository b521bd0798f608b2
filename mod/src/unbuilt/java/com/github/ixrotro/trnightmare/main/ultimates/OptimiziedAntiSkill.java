/*
 * Implements an ultimate skill that suppresses other skills around and against its owner.
 * meetEPRequirement allows it only when a gamerule is on and both the Anti Skill unique and the
 * Lucifer ultimate are mastered, and learning it normally removes Anti Skill. Once mastered,
 * pressing it applies the anti-skill effect to nearby living entities and strips their skill
 * effects. While toggled or slotted it cancels some incoming damage and reacts to the owner's own
 * physical attacks. getNonSkillMobEffects lists the effects that are exempt from stripping.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.effect.template.SkillMobEffect;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;

public class OptimiziedAntiSkill extends Skill {

    public OptimiziedAntiSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/opanti.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity);
    }

    /**
     * Fields on the skill object itself, so every caller shares their state; messageSent makes the
     * failure message go out at most once for the life of this object.
     */
    private UUID skillOwner = null;
    private boolean messageSent = false;

    /**
     * newEP is not used. The result is false when the gamerule is off or either skill is missing
     * from storage (orElse(false)), and true only when both Anti Skill and Lucifer are mastered.
     */
    @Override
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill survivorSkill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.ANTI_SKILL.getId());
        ManasSkill berserkerSkill = SkillAPI.getSkillRegistry().getValue(UltimateSkills.LUCIFER.getId());
        return storage.getSkill(survivorSkill).map(instance -> instance.isMastered(entity)).orElse(false)
                && storage.getSkill(berserkerSkill).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Reacts only to a permanent learn, meaning mastery 0 or more and not temporary, by a
        // player.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill() && entity instanceof Player player) {

            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill antiSkill = UniqueSkills.ANTI_SKILL.get();
            // When a different owner is recorded, Anti Skill is still removed from this player,
            // and the failure message is sent once.
            if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
                storage.getSkill(antiSkill).ifPresent(storage::forgetSkill);
                if (!messageSent) {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                    messageSent = true;
                }
            } else if (SkillUtils.isSkillMastered(player, UltimateSkills.LUCIFER.get())) {

                // On success Anti Skill is forgotten, and the message names it as the skill
                // replaced.
                Skill previousSkill = antiSkill;
                // The cast relies on the instance wrapping a Skill, which holds when the instance
                // belongs to this class.
                Skill currentSkill = (Skill) instance.getSkill();

                storage.getSkill(previousSkill).ifPresent(storage::forgetSkill);

                player.m_5661_(Component.m_237110_("trnightmare.skill.upgrade_success", previousSkill.getName(), currentSkill.getName()).m_130940_(ChatFormatting.DARK_PURPLE), false);
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // Unmastered presses do nothing at all, not even the sound.
        if (!instance.isMastered(entity)) return;

        Level level = entity.f_19853_;
        BlockPos center = entity.m_20183_();
        int radius = 20;

        AABB area = new AABB(center).m_82400_(radius);
        // Targets are taken from a radius-20 area around the owner's block position, excluding the
        // owner, armor stands and entities failing m_6084_.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, candidate -> candidate != entity && candidate.m_6084_() && !(candidate instanceof ArmorStand));

        for (LivingEntity target : targets) {

            MobEffect antiSkillEffect = TensuraMobEffects.ANTI_SKILL.get();
            // 300 ticks of anti-skill at amplifier 0, with all three display flags off.
            target.m_7292_(new MobEffectInstance(antiSkillEffect, 300, 0, false, false, false));

            // Strips effects that pass m_19486_ and are SkillMobEffects, except the exempt list.
            SkillHelper.removePredicateEffect(target, effect ->
                    effect.m_19486_() && effect instanceof SkillMobEffect && !getNonSkillMobEffects().contains(effect));

            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123808_, 1.0);
        }

        // The sound plays once at the owner, whatever the number of targets.
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_12052_, SoundSource.PLAYERS, 1.0f, 1.0f);
    }


    @Override
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        // Does nothing for events already cancelled, or when the skill is neither toggled nor in a
        // slot.
        if (!event.isCanceled()) {
            LivingEntity entity = event.getEntity();
            if (instance.isToggled() || this.isInSlot(entity)) {
                DamageSource damageSource = event.getSource();
                // Sources passing m_19378_, and Tensura sources with an ignore-barrier value of
                // 2.0 or more, always get through.
                if (!damageSource.m_19378_()) {
                    if (damageSource instanceof TensuraDamageSource) {
                        TensuraDamageSource tensuraDamageSource = (TensuraDamageSource)damageSource;
                        if (tensuraDamageSource.getIgnoreBarrier() >= 2.0F) {
                            return;
                        }
                    }

                    // anti is true when a Tensura source names a skill or has a nonzero MP or AP
                    // cost. Example: ignore-barrier 1.5 with MP cost 10 is cancelled below, while
                    // the same hit at 2.0 returned above.
                    boolean anti;
                    label104: {
                        if (damageSource instanceof TensuraDamageSource) {
                            TensuraDamageSource tensuraDamageSource = (TensuraDamageSource)damageSource;
                            if (tensuraDamageSource.getSkill() != null || tensuraDamageSource.getMpCost() != 0.0 || tensuraDamageSource.getApCost() != 0.0) {
                                anti = true;
                                break label104;
                            }
                        }

                        anti = false;
                    }

                    if (damageSource.m_19387_() || anti) {
                        entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12318_, SoundSource.PLAYERS, 2.0F, 1.0F);
                        event.setCanceled(true);
                    }
                }
            }
        }
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        // Acts only when the owner is the direct source (m_7640_) of a physical attack, and both
        // m_21205_ and m_21206_ stacks pass m_41619_.
        if (instance.isToggled() || this.isInSlot(entity)) {
            if (event.getSource().m_7640_() == entity) {
                if (DamageSourceHelper.isPhysicalAttack(event.getSource())) {
                    if (entity.m_21205_().m_41619_() && entity.m_21206_().m_41619_()) {
                        LivingEntity target = event.getEntity();
                        AttributeInstance barrier = target.m_21051_((Attribute)TensuraAttributeRegistry.BARRIER.get());
                        // A missing barrier attribute, or one with value 0 or less, is left alone;
                        // otherwise the sound plays and m_22132_ is called on the attribute.
                        if (barrier != null && !(barrier.m_22135_() <= 0.0)) {
                            entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0F, 1.0F);
                            barrier.m_22132_();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors onPressed on a single hit target, with 100 ticks instead of 300. Once the skill is
     * mastered, only the m_21205_ stack must pass m_41619_; before that, both stacks must.
     */
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        if (instance.isToggled() || this.isInSlot(entity)) {
            if (event.getSource().m_7640_() == entity) {
                if (DamageSourceHelper.isPhysicalAttack(event.getSource())) {
                   if (instance.isMastered(entity)) {
                       if (!entity.m_21205_().m_41619_()) return;
                   } else if (!entity.m_21205_().m_41619_() || !entity.m_21206_().m_41619_()) return;

                    LivingEntity target = event.getEntity();
                    target.m_7292_(new MobEffectInstance(TensuraMobEffects.ANTI_SKILL.get(), 100, 0, false, false, false));

                    SkillHelper.removePredicateEffect(target, mobe -> {
                        return mobe.m_19486_() && mobe instanceof SkillMobEffect && !getNonSkillMobEffects().contains(mobe);
                    });

                    TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123808_, 1.0);
                    entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
            }
        }
    }

    /**
     * Builds a new immutable list on each call, including once per effect checked inside the
     * removal predicates. Effects in it are never stripped.
     */
    private List<MobEffect> getNonSkillMobEffects() {
        return List.of(TensuraMobEffects.AURA_SWORD.get(), TensuraMobEffects.DIAMOND_PATH.get(), TensuraMobEffects.OGRE_GUILLOTINE.get(), TensuraMobEffects.BATS_MODE.get(), TensuraMobEffects.MAGICULE_REGENERATION.get());
    }
}
