/*
 * Server-side key action that moves a player into a weakened nearby entity. canPossess checks the
 * target first. The player is then teleported onto it and made invisible and invulnerable. A
 * static clone holding this skill instance is left at the starting block. The player also borrows
 * one of the target's common or extra skills for a limited time. canPossess lets the caller
 * re-enter only its own clones, and otherwise compares the target's health, spiritual health and
 * EP against thresholds that the target's spiritual resistances make smaller.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraGameplayCompat;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class PossessorSkill extends PossessionSkill {
    /**
     * Remove time for the borrowed skill copy; the clone's life is set separately to a literal
     * 100.
     */
    private static final int POSSESSION_DURATION_TICKS = 100;

    public void onPressed(ManasSkillInstance instance, LivingEntity owner, ManasSkill skill) {
        // Non-players cannot possess, and world changes happen only on the server side.
        if (!(owner instanceof Player player)) return;
        Level level = player.level();
        if (level.isClientSide) return;

        LivingEntity target = LegacySkillHelper.getTargetingEntity(player, 5.0, false);
        if (target == null || !target.isAlive() || !canPossess(target, player)) {
            player.displayClientMessage(Component.literal("Target cannot be possessed!")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }
        // The veto check runs after eligibility and returns silently, so a vetoed attempt shows no
        // message and changes nothing.
        if (TensuraEventCompat.isPossessionVetoed(target, player)) return;

        // The cast is reached only on the server side; originalPos is captured before the teleport
        // so the clone lands on the block the player left.
        ServerPlayer serverPlayer = (ServerPlayer) player;
        BlockPos originalPos = player.blockPosition();
        serverPlayer.teleportTo(target.getX(), target.getY(), target.getZ());
        player.setInvisible(true);
        player.setInvulnerable(true);

        // The clone stands in for the body: static, wearing the player's equipment, owned by the
        // player and carrying this skill instance, which canPossess checks to let the owner
        // possess it.
        CloneEntity bodyClone = new CloneEntity(HumanEntityTypes.CLONE.get(), level);
        bodyClone.setLife(100);
        bodyClone.setStatic(true);
        bodyClone.copyEquipments(player);
        bodyClone.setPos(originalPos.getX(), originalPos.getY(), originalPos.getZ());
        bodyClone.setOwnerUUID(player.getUUID());
        bodyClone.setSkill(instance);
        level.addFreshEntity(bodyClone);

        // Temporarily copy the first eligible common/extra skill of the target
        SkillStorage targetSkills = SkillAPI.getSkillsFrom(target);
        SkillStorage userSkills = SkillAPI.getSkillsFrom(player);
        // Iterates over a copy of the learned list rather than the live collection; temporary
        // skills and entries that are not Skill are skipped.
        for (ManasSkillInstance targetSkill : List.copyOf(targetSkills.getLearnedSkills())) {
            if (targetSkill.isTemporarySkill() || !(targetSkill.getSkill() instanceof Skill baseSkill)) continue;

            Skill.SkillType type = baseSkill.getType();
            if (type == Skill.SkillType.INTRINSIC || type == Skill.SkillType.UNIQUE || type == Skill.SkillType.ULTIMATE) {
                continue;
            }

            double mastery = targetSkill.getMastery();
            // Only non-negative mastery or exactly -100 qualifies; the first match is copied with
            // the same mastery and a remove time, then the loop breaks, so at most one skill is
            // lent per press.
            if (mastery >= 0.0D || mastery == -100.0D) {
                ManasSkillInstance copy = baseSkill.createDefaultInstance();
                copy.setMastery(mastery);
                copy.setRemoveTime(POSSESSION_DURATION_TICKS);
                userSkills.learnSkill(copy);
                player.displayClientMessage(Component.literal("Copied skill: " + baseSkill.getName())
                        .withStyle(ChatFormatting.GOLD), false);
                break;
            }
        }

        TensuraPlayerCapability.sync(player);
        level.playSound(null, target.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 1.0f, 1.0f);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SOUL, 2.0D, 20);
    }

    /**
     * Tagged targets and spiritual life forms fail even for creative players; creative possessors
     * otherwise pass, and clones pass only when they carry this skill and belong to the caller.
     */
    private boolean canPossess(LivingEntity target, Player player) {
        if (TensuraGameplayCompat.hasNoPossessionTag(target)) return false;
        if (TensuraGameplayCompat.isSpiritualLifeForm(target)) return false;
        if (player.isCreative()) return true;
        if (target instanceof CloneEntity clone) {
            return clone.getSkill() != null && clone.getSkill().getSkill() == this && clone.getOwner() == player;
        }

        // Toggled spiritual resistances shrink every threshold: resistance alone gives 0.5,
        // nullification alone 0.8, both 0.4. With 20 max health and both toggled, health must fall
        // below 20 × 0.1 × 0.4 = 0.8.
        double amplifier = 1.0D;
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) amplifier *= 0.5D;
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) amplifier *= 0.8D;

        boolean lowHealth = target.getHealth() < (target.getMaxHealth() * 0.1D * amplifier);
        boolean lowSHP = TensuraEPCapability.getSpiritualHealth(target) < (target.getAttributeValue(
                TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.1D * amplifier);
        // EP is measured against the possessor's own EP, so a target under a quarter of it (times
        // the amplifier) counts as weakened.
        boolean lowEP = TensuraEPCapability.getEP(target) < (TensuraEPCapability.getEP(player) * 0.25D * amplifier);

        // Players need at least two weakened conditions to be possessed
        if (target instanceof Player targetPlayer && !targetPlayer.isCreative() && !targetPlayer.isSpectator()) {
            int count = 0;
            if (lowHealth) count++;
            if (lowSHP) count++;
            if (lowEP) count++;
            return count >= 2;
        }
        return lowHealth || lowSHP || lowEP;
    }
}
