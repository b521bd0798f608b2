/*
 * Implements an ultimate with one pressed attack and a toggled defence. onPressed strikes the
 * entity returned by SkillHelper.getTargetingEntity within 8 blocks with holy and spiritual
 * damage, then sets a 200-tick cooldown. onBeingDamaged first cancels any attack from a player who
 * has none of seven listed ultimate skills in a slot, whether or not the skill is toggled. When
 * toggled, it also blocks spiritual damage and most damage from living attackers below an EP
 * threshold; player defenders pay for this in magicule. getImmuneEffects grants five effect
 * immunities while toggled.
 */
package com.github.ixrotro.trnightmare.main.arroganz;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;
import com.google.common.collect.ImmutableList;

import io.github.Memoires.trmysticism.registry.skill.UltimateSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import org.jetbrains.annotations.NotNull;

public class OptimizedUrielSkill extends Skill {
    private static final UUID UNIVERSAL_BARRIER = UUID.fromString("2c03b682-5705-11ee-8c99-0242ac120002");

    public OptimizedUrielSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/opturiel.png");
    }

    @Override
    public double getObtainingEpCost() {
        return 1_000_000D;
    }

    @Override
    public int getMaxMastery() {
        return 3000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public Component getModeName(int mode) {
        return Component.m_237115_("trnightmare.skill.mode.uriel.nova_break");
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // Every press is checked against this fixed cost, whatever the mastery.
        return 2_000_000D;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillHelper.outOfMagicule(entity, instance)) {
            return;
        }
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 8.0, false);
        // With no target, or a player target for whom m_7500_ is true, nothing happens: no swing,
        // cooldown or mastery.
        if (target == null || (target instanceof Player p && p.m_7500_())) {
            return;
        }
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        // 5000 holy damage is followed by 3000 direct spiritual damage, whatever m_6469_ returns.
        target.m_6469_(TensuraDamageSources.holyDamage(entity), 5000.0F);
        DamageSourceHelper.directSpiritualHurt(target, entity, 3000.0F, 0.0F);
        instance.setCoolDown(200);
        instance.addMasteryPoint(entity);
        Level level = entity.m_9236_();
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12316_, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123810_, 1.0D);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123744_, 1.0D);
    }

    @Override
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        Entity attacker = event.getSource().m_7639_();
        LivingEntity entity = event.getEntity();
        if (attacker instanceof Player player) {
            // Seven skills in total: two from the trmysticism registry and five from this mod's
            // own registry. The check runs only when the source's m_7639_ is a Player.
            boolean hasNoneOfTheUltimates =
                    !TensuraSkillCapability.isSkillInSlot(player, UltimateSkills.SUSANOO.get()) && 
                    !TensuraSkillCapability.isSkillInSlot(player, UltimateSkills.URIEL.get()) && 
                    //Arroganz ultimate skills
                    !TensuraSkillCapability.isSkillInSlot(player, com.github.ixrotro.trnightmare.registry.main.UltimateSkills.GABRIEL.get()) &&
                    !TensuraSkillCapability.isSkillInSlot(player, com.github.ixrotro.trnightmare.registry.main.UltimateSkills.CTHULHU.get()) && 
                    !TensuraSkillCapability.isSkillInSlot(player, com.github.ixrotro.trnightmare.registry.main.UltimateSkills.LUCIFER.get()) && 
                    !TensuraSkillCapability.isSkillInSlot(player, com.github.ixrotro.trnightmare.registry.main.UltimateSkills.NODENS.get()) && 
                    !TensuraSkillCapability.isSkillInSlot(player, com.github.ixrotro.trnightmare.registry.main.UltimateSkills.BELETH.get());
            if (hasNoneOfTheUltimates) {
            	event.setCanceled(true);
            	return;
            }
        }
        // Skips events already cancelled before this handler, as well as those cancelled just
        // above.
        if (!event.isCanceled() && instance.isToggled()) {
            DamageSource source = event.getSource();
            if (DamageSourceHelper.isSpiritual(source)) {
                event.setCanceled(true);
            } else if (!source.m_19378_()) {
                Entity attacker1 = source.m_7639_();
                if (attacker1 instanceof LivingEntity) {
                    LivingEntity livingEntity = (LivingEntity)attacker1;
                    double attackerEP = TensuraEPCapability.getEP(livingEntity);
                    double defenderEP = TensuraEPCapability.getEP(entity);
                    // An attacker with at least eight times the defender's EP gets through. A
                    // defender with 100000 EP is hit by an attacker with 800000, but not by one
                    // with 799999.
                    if (attackerEP >= defenderEP * 8.0) {
                        return;
                    }
                    if (entity instanceof Player) {
                        Player defenderPlayer = (Player)entity;
                        // A player defender pays 80 percent of the damage in magicule, so 500
                        // damage costs 400. If they hold less, the damage passes and nothing is
                        // charged. Other defenders are protected for free.
                        double cost = event.getAmount() * 0.8;
                        if (TensuraPlayerCapability.getMagicule(defenderPlayer) < cost) {
                            return;
                        }
                        TensuraPlayerCapability.decreaseMagicule(defenderPlayer, cost);
                    }
                    event.setCanceled(true);
                }
            }
        }
    }

    @Override
    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // Returns a new empty list when not toggled.
        return instance.isToggled() ? ABSOLUTE_GUARD : new ArrayList<>();
    }

    /**
     * The field is declared after getImmuneEffects but is static, so it is filled when the class
     * initialises, before any instance method runs.
     */
    private static final ImmutableList<MobEffect> ABSOLUTE_GUARD = ImmutableList.of(
            (MobEffect) TensuraMobEffects.INFINITE_IMPRISONMENT.get(),
            (MobEffect) TensuraMobEffects.DISINTEGRATING.get(),
            (MobEffect) TensuraMobEffects.SEVERANCE_BLADE.get(),
            (MobEffect) TensuraMobEffects.BLACK_BURN.get(),
            (MobEffect) TensuraMobEffects.ANTI_SKILL.get()
    );
}
