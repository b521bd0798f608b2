/*
 * Implements a toggleable unique skill that shuts down other skills. Pressing it marks each entity
 * in a 20-block box around the user with ARROGANZ_ANTISKILL and strips their qualifying skill
 * effects. While it is toggled or slotted, it cancels incoming attacks that come from skills or
 * cost MP or AP. In the same state, the user's bare-handed physical hits either reset a target's
 * barrier or apply a shorter anti-skill mark. onPressed and onTouchEntity share one removal
 * predicate, which is backed by getNonSkillMobEffects.
 */
package com.github.ixrotro.trnightmare.main.arroganz;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.effect.template.SkillMobEffect;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class OptimiziedAntiSkill extends Skill {
    public OptimiziedAntiSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/opanti.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity){
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.f_19853_;

        BlockPos center = entity.m_20183_();
        int radius = 20;

        // The box starts as the one block at the user's position and grows by 20 on every side, so
        // it spans 41 blocks per axis.
        AABB area = new AABB(center).m_82400_(radius);

        // The filter drops the user itself, armor stands and anything failing m_6084_.
        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                area,
                e -> e != entity && e.m_6084_() && !(e instanceof ArmorStand)
        );


        MobEffect antiSkillEffect = NightmareMobEffects.ARROGANZ_ANTISKILL.get();

        for (LivingEntity target : targets) {
            // 300 ticks is 15 seconds at 20 ticks per second, with amplifier 0.
            target.m_7292_(new MobEffectInstance(antiSkillEffect, 300, 0, false, false, false));

            // Only effects that pass m_19486_, are SkillMobEffect instances and are not in the
            // exempt list are removed; effects of other classes stay.
            SkillHelper.removePredicateEffect(target, effect ->
                    effect.m_19486_() && effect instanceof SkillMobEffect && !getNonSkillMobEffects().contains(effect));
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123808_, 1.0);
        }

        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_12052_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        if (event.isCanceled()) return;

        LivingEntity entity = event.getEntity();
        // Bails out only when the skill is both untoggled and not in a slot; either one alone
        // keeps the defense active.
        if(!instance.isToggled() && !isInSlot(entity)) return;

        DamageSource damageSource = event.getSource();

        // Sources flagged by m_19378_ are never blocked.
        if(damageSource.m_19378_()) return;

        // A TensuraDamageSource with ignoreBarrier of 2.0 or more pierces this defense, while 1.5
        // is still checked below.
        if (damageSource instanceof TensuraDamageSource tensuraDamageSource)
            if (tensuraDamageSource.getIgnoreBarrier() >= 2.0F)
                return;
        boolean anti = false;
        // Any TensuraDamageSource tied to a skill or carrying a nonzero MP or AP cost counts as
        // skill damage, even when m_19387_ is false.
        if(damageSource instanceof TensuraDamageSource skillDamage && (skillDamage.getSkill() != null || skillDamage.getMpCost() != 0 || skillDamage.getApCost() != 0))
            anti = true;

        if (damageSource.m_19387_() || anti) {
            entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12318_, SoundSource.PLAYERS, 2.0f, 1.f);
            // Cancelling the attack event stops the hit entirely. The isCanceled check at the top
            // keeps the sound from playing for attacks already blocked elsewhere.
            event.setCanceled(true);
        }
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent e){
        if(!instance.isToggled() && !isInSlot(entity)) return;

        // Applies only to physical hits whose m_7640_ is the holder, and only when both hands are
        // empty.
        if (e.getSource().m_7640_() == entity && DamageSourceHelper.isPhysicalAttack(e.getSource())
                && entity.m_21205_().m_41619_() && entity.m_21206_().m_41619_()) {
            LivingEntity target = e.getEntity();
            AttributeInstance barrier = target.m_21051_((Attribute) TensuraAttributeRegistry.BARRIER.get());
            // With no barrier attribute or a value of zero or less there is nothing to reset, so
            // no sound plays either.
            if (barrier == null || barrier.m_22135_() <= 0.0)
                return;

            entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0f, 1.0f);
            // Resets the target's barrier attribute instance through m_22132_; the user's own
            // stats are untouched.
            barrier.m_22132_();
        }
    }

    public void onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent e) {
        if(!instance.isToggled() && !isInSlot(entity)) return;

        if (e.getSource().m_7640_() == entity && DamageSourceHelper.isPhysicalAttack(e.getSource())) {

            // Mastery relaxes the bare-hand rule: mastered users need only an empty main hand,
            // others need both hands empty.
            if(instance.isMastered(entity)){
                if(!entity.m_21205_().m_41619_()) return;

            } else if (!entity.m_21205_().m_41619_() || !entity.m_21206_().m_41619_()) return;

            LivingEntity target = e.getEntity();

            // The touch mark lasts 100 ticks, a third of the 300 ticks from onPressed.
            target.m_7292_(new MobEffectInstance(NightmareMobEffects.ARROGANZ_ANTISKILL.get(), 100, 0, false, false, false));
            SkillHelper.removePredicateEffect(target, effect ->
                    effect.m_19486_() && effect instanceof SkillMobEffect && !getNonSkillMobEffects().contains(effect)
            );

            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123808_, 1.0);

            entity.m_9236_().m_6263_(
                    null,
                    entity.m_20185_(),
                    entity.m_20186_(),
                    entity.m_20189_(),
                    SoundEvents.f_12052_,
                    SoundSource.PLAYERS,
                    1.0F,
                    1.0F
            );
        }
    }


    // Skill effects that are never stripped by this skill
    private List<MobEffect> getNonSkillMobEffects() {
        // The list is built anew on each call, and the removal predicate calls it once per
        // examined effect, matching by List.contains.
        return List.of(
                TensuraMobEffects.AURA_SWORD.get(),
                TensuraMobEffects.DIAMOND_PATH.get(),
                TensuraMobEffects.OGRE_GUILLOTINE.get(),
                TensuraMobEffects.BATS_MODE.get(),
                TensuraMobEffects.MAGICULE_REGENERATION.get()
        );
    }
}
