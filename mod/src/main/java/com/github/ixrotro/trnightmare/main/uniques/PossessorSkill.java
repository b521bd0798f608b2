/*
 * Lets a server-side player take over a weakened target: the player's body is moved onto the
 * target and hidden while a static clone stands in at the old spot. The player also gets a timed
 * copy of one of the target's skills. onPressed finds the target, gates it through canPossess and
 * a possession veto, then moves the player and spawns the clone. It next copies at most one skill
 * and syncs the player capability, then plays a sound and particles at the target. canPossess
 * scales three low-resource thresholds by the target's spiritual resistances and asks more of
 * non-creative, non-spectator player targets.
 */
package com.github.ixrotro.trnightmare.main.uniques;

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
     * Passed to setRemoveTime on the copied skill instance, so the borrowed skill carries this
     * removal time in ticks.
     */
    private static final int POSSESSION_DURATION_TICKS = 100; // 5 seconds

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, ManasSkill skill) {
        // Non-players and the client side do nothing, so every change below happens only on the
        // server.
        if (!(entity instanceof Player player)) return;
        Level level = player.level();
        if (level.isClientSide) return;

        LivingEntity target = LegacySkillHelper.getTargetingEntity(player, 5.0, false);
        // A missing, dead or ineligible target gets the same red message and stops before anything
        // moves.
        if (target == null || !target.isAlive() || !canPossess(target, player)) {
            player.displayClientMessage(Component.literal("Target cannot be possessed!").withStyle(ChatFormatting.RED), false);
            return;
        }
        // A veto ends the press silently, with no message, before any teleport or clone.
        if (TensuraEventCompat.isPossessionVetoed(target, player)) return;

        ServerPlayer serverPlayer = (ServerPlayer) player;

        // Captured before the teleport so the clone can be placed where the player stood.
        BlockPos originalPos = player.blockPosition();

        // The player is teleported to the target and hidden; a clone stays at the original position.
        serverPlayer.teleportTo(target.getX(), target.getY(), target.getZ());
        player.setInvisible(true);
        player.setInvulnerable(true);

        // We spawn the entity and sync it up
        CloneEntity bodyClone = new CloneEntity(HumanEntityTypes.CLONE.get(), level);
        bodyClone.setLife(100);
        bodyClone.setStatic(true);
        bodyClone.copyEquipments(player);
        bodyClone.setPos(originalPos.getX(), originalPos.getY(), originalPos.getZ());
        // The owner UUID and the skill instance set here are what canPossess checks, so the owner
        // can later possess this clone.
        bodyClone.setOwnerUUID(player.getUUID());
        bodyClone.setSkill(instance);
        level.addFreshEntity(bodyClone);

        // Temporarily copy the first eligible skill (not intrinsic, unique or ultimate) and its mastery
        SkillStorage targetSkills = SkillAPI.getSkillsFrom(target);
        SkillStorage userSkills = SkillAPI.getSkillsFrom(player);
        // Walks a snapshot of the target's learned skills in storage order, and the first one
        // passing every filter is the one copied.
        for (ManasSkillInstance targetSkill : List.copyOf(targetSkills.getLearnedSkills())) {
            if (targetSkill.isTemporarySkill()) continue;
            if (!(targetSkill.getSkill() instanceof io.github.manasmods.tensura.ability.skill.Skill s)) continue;

            Skill.SkillType type = s.getType();
            if (type == Skill.SkillType.INTRINSIC || type == Skill.SkillType.UNIQUE || type == Skill.SkillType.ULTIMATE) {
                continue;
            }

            double mastery = targetSkill.getMastery();
            // Keeps mastery of zero or more, or exactly -100; for example -50 is skipped while 0
            // and -100 are copied.
            if (!(mastery >= 0.0) && mastery != -100.0) continue;

            // Copy this one skill
            ManasSkillInstance copy = s.createDefaultInstance();
            copy.setMastery(mastery);
            copy.setRemoveTime(POSSESSION_DURATION_TICKS);
            userSkills.learnSkill(copy);

            player.displayClientMessage(Component.literal("Copied skill: " + s.getName()).withStyle(ChatFormatting.GOLD), false);
            // Only one skill is copied per press; if none qualify, no message is shown, but the
            // sync, sound and particles still run.
            break;
        }

        // Sync after copying
        TensuraPlayerCapability.sync(player);

        // Sound effect to the target that just got possessed
        level.playSound(null, target.blockPosition(),
                SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 1.0F, 1.0F
        );
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SOUL, 2.0, 20); // Particle effect to target
    }

    private boolean canPossess(LivingEntity target, Player player) {
        // Spiritual life forms are rejected before the creative check, so even creative players
        // cannot possess them.
        if (TensuraGameplayCompat.isSpiritualLifeForm(target)) return false;
        if (player.isCreative()) return true;
        if (target instanceof CloneEntity clone) {
            // Another entity's clone, or one made by a different skill, is never eligible,
            // whatever its health.
            return clone.getSkill() != null && clone.getSkill().getSkill() == this && clone.getOwner() == player;
        }

        // Each toggled resistance lowers all three thresholds: resistance alone gives 0.5,
        // nullification alone 0.8, both 0.4.
        double amplifier = 1.0;
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) amplifier *= 0.5;
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) amplifier *= 0.8;

        // A target is eligible when it has very low physical health, SHP or EP
        boolean lowHealth = target.getHealth() < target.getMaxHealth() * 0.1 * amplifier;
        boolean lowSHP = TensuraEPCapability.getSpiritualHealth(target) < target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.1 * amplifier;
        // Compares against the possessor's EP: a player with 10000 EP can possess a target holding
        // under 2500 EP, or under 1000 with both resistances.
        boolean lowEP = TensuraEPCapability.getEP(target) < TensuraEPCapability.getEP(player) * 0.25 * amplifier;

        // Players can only be possessed if at least two of the above are true
        if (target instanceof Player target_player){
            // Creative or spectator target players skip this stricter count and fall through to
            // the single-condition rule below.
            if (!target_player.isCreative() && !target_player.isSpectator()) {
                int count = 0;
                if (lowHealth) count++;
                if (lowSHP) count++;
                if (lowEP) count++;
                return count >= 2; // Only limit the possession if the target player is not creative or spectator
            }
        }

        // Non-player targets need just one of the three conditions to hold.
        return lowHealth || lowSHP || lowEP;
    }

}
