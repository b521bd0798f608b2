/*
 * Implements a toggleable unique skill with three key-press modes and passive defences while it is
 * on. onPressed reads the active mode through SkillInstanceCompat and runs useAnalysis,
 * usePerfectAction or useUltimateStrike for modes 0, 1 and 2. While toggled, onTick adds a +0.3
 * luck modifier under a fixed id that onToggleOff removes by the same id, onBeingDamaged cancels a
 * hit on 80% of rolls, and getImmuneEffects returns four effects. getModes, nextMode and
 * getModeName describe the same three modes, cycling 0, 1, 2 and back to 0.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class UltimateEyeSkill extends Skill {

    public UltimateEyeSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/ultimate_eye.png");
    }

    public double learningCost() {
        return 1000.0; // 1k EP
    }

    public double getObtainingEpCost() {
        return 15000.0; // 15k EP
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling on only plays a sound; the luck bonus comes from the first onTick after that.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The mode comes from the instance through SkillInstanceCompat, not from the mode
        // argument; a value outside 0 to 2 matches no case, and the press does nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> useAnalysis(instance, entity);
            case 1 -> usePerfectAction(instance, entity);
            case 2 -> useUltimateStrike(instance, entity);
        }
    }

    private void useAnalysis(ManasSkillInstance instance, LivingEntity entity) {
        // Non-player entities get nothing from this mode, and unlike the other modes it spends no
        // magicules and adds no mastery.
        if (entity instanceof ServerPlayer serverPlayer) {
            // Replace the player's analysis attributes with the Ultimate Eye's values (99999, 80).
            AttributeHelper.removeAnalysisAttributes(serverPlayer, true, true, false);
            AttributeHelper.addAnalysisAttributes(serverPlayer, 99999, 80);
            // Syncs after the attribute swap so the client capability shows the new analysis
            // values.
            TensuraPlayerCapability.sync(serverPlayer);
            serverPlayer.displayClientMessage(Component.literal("Ultimate Eye: Analysis Activated"), true);
        }
    }

    private void usePerfectAction(ManasSkillInstance instance, LivingEntity entity) {
        // Perfect Action: gain future vision for 1 minute
        if (LegacySkillHelper.outOfMagicule(entity, 1000)) return;

        // Apply Future Vision for 60 seconds.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION), 1200, 0, false, false, true));

        // Reached only when outOfMagicule returned false, so mastery comes only from casts that
        // passed the 1000-magicule check.
        instance.addMasteryPoint(entity);
        entity.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private void useUltimateStrike(ManasSkillInstance instance, LivingEntity entity) {
        // Ultimate Strike: a fixed hit on the targeted entity (more when mastered), plus Burden for 5 seconds
        LivingEntity target = LegacySkillHelper.getTargetingEntity(LivingEntity.class, entity, 10, 0, false);
        // With no target, or when the lookup returns the caster, the strike does nothing: no
        // damage, no Burden and no mastery.
        if (target != null && target != entity) {
            // Example: 50 damage until isMastered is true, then 200.
            float damage = instance.isMastered(entity) ? 200.0f : 50.0f;
            // Players are credited through a player-attack source and other casters through a
            // mob-attack source, so the hit is attributed to the caster either way.
            target.hurt(entity instanceof net.minecraft.world.entity.player.Player player
                    ? entity.damageSources().playerAttack(player)
                    : entity.damageSources().mobAttack(entity), damage);
            // Burden runs 100 ticks, the 5 seconds named above, at amplifier 0, with the caster
            // recorded as its source.
            LegacySkillHelper.addEffectWithSource(target, entity, TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 100, 0, false, false, true, false);
            instance.addMasteryPoint(entity);
            entity.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            return;
        }
    }

    // When toggled on, 80% chance to cancel a single damage instance.
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Only toggled instances defend, and damage types tagged as bypassing invulnerability are
        // never rolled against.
        if (instance.isToggled() && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // 80% chance to deduct all damage
            if (entity.getRandom().nextFloat() < 0.8f) {
                entity.level().playSound(null, entity.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0F, 1.0F);
                return false; // This effectively deducts all damage from this instance
            }
        }
        // True lets the damage apply unchanged when the skill is off, when the source bypasses
        // invulnerability, or when the roll fails.
        return true;
    }

    public java.util.List<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // When untoggled the list is empty, so the four immunities exist only while the skill is
        // on.
        if (!instance.isToggled()) return java.util.List.of();
        // Immune to Anti-Skill, Magicule Poison, Spatial Blockade, Severance Blade
        java.util.List<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> list = new java.util.ArrayList<>();
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE));
        return list;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.isToggled()) {
            // Passive luck bonus while toggled.
            net.minecraft.world.entity.ai.attributes.AttributeInstance luck = entity.getAttribute(Attributes.LUCK);
            if (luck != null) {
                // onToggleOff rebuilds this same id, and the two must match for the bonus to be
                // removed.
                net.minecraft.resources.ResourceLocation dodgeId = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "ultimate_eye_dodge");
                // Checking for the modifier first means this per-tick code adds the +0.3 luck once
                // per toggle, not once per tick.
                if (luck.getModifier(dodgeId) == null) {
                    luck.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(dodgeId, 0.3, AttributeModifier.Operation.ADD_VALUE));
                }
            }
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Removes the luck bonus by the id that onTick registered it under.
        AttributeHelper.removeAttribute(entity, Attributes.LUCK, ResourceLocation.fromNamespaceAndPath("trnightmare", "ultimate_eye_dodge"));
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Example with 3 modes: reverse from 0 wraps to 2, forward from 2 wraps to 0, and any
            // other mode moves by one.
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        }
        return mode == instance.getModes() - 1 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.ultimate_eye.analysis");
            case 1 -> Component.translatable("trnightmare.skill.mode.ultimate_eye.future_sight");
            case 2 -> Component.translatable("trnightmare.skill.mode.ultimate_eye.ultimate_strike");
            default -> Component.empty();
        };
    }
}
