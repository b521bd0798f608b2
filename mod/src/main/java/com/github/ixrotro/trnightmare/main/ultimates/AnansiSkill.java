/*
 * Implements a possession skill that strengthens the holder's physical hits and, when pressed,
 * lets a player jump into a weakened target. Qualifying hits pass through onDamageEntity, which
 * wears down the target's gear, scales the damage and adds spiritual damage. onPressed checks the
 * target with canPossess, moves the player onto it for a timed window of invisibility and
 * invulnerability, leaves a static clone at the old spot and moves one skill from the target to
 * the player. The timed revert and the clone's lifetime both use POSSESSION_DURATION_TICKS.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.util.TRNShapeHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.race.RaceUtils;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.Level;

public class AnansiSkill extends PossessionSkill {
    private static final int POSSESSION_DURATION_TICKS = 100; // 5 seconds (20 ticks = 1 second)

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only hits dealt by the holder itself, with the skill in a slot and a physical source,
        // qualify. Hits through another direct entity, such as a projectile, leave the amount
        // unchanged.
        if (this.isInSlot(entity) && source.getDirectEntity() == entity && TensuraDamageHelper.isPhysicalAttack(source)) {
            // Durability damage
            int durabilityBreak = (int) Math.max(2, amount.get() / 2);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Non-hand slots always lose durability, and hand slots only when they hold a
                // shield. A 10-damage hit costs each item max(2, 5) = 5 durability, and a 3-damage
                // hit still costs 2.
                if (!slot.getType().equals(EquipmentSlot.Type.HAND) || target.getItemBySlot(slot).getItem() instanceof ShieldItem) {
                    ItemStack slotStack = target.getItemBySlot(slot);
                    slotStack.hurtAndBreak(durabilityBreak, target, slot);
                }
            }

            // 1.5x > 2x damage
            float scaled = amount.get() * (instance.isMastered(entity) ? 2 : 1.5f);
            // For a 10-damage hit, the unmastered result is 15 and the mastered result is 20. The
            // spiritual hurt below multiplies this scaled value, giving 60 or 100.
            amount.set(scaled);

            // 4x > 5x direct spiritual hurt
            TensuraDamageHelper.directSpiritualHurt(target, entity, source, scaled * (instance.isMastered(entity) ? 5 : 4));

            addMasteryPoint(instance, entity);
        }

        // Returns true in every case, whether or not the hit qualified.
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, ManasSkill skill) {
        if (!(entity instanceof Player player)) return; // Only players activate the skill

        Level level = player.level();
        // This check has to come before the ServerPlayer cast below, which only holds on the
        // server side.
        if (level.isClientSide) return; // Ensure server-side execution

        // Get the targeted entity in a 5-block range
        LivingEntity target = LegacySkillHelper.getTargetingEntity(player, 5, false);
        if (target == null || !target.isAlive() || !this.canPossess(target, player)) {
            player.displayClientMessage(Component.literal("Target cannot be possessed!").withStyle(ChatFormatting.RED), false);
            return;
        }

        // A vetoed possession returns silently with no message, before any teleport or state
        // change.
        if (TensuraEventCompat.isPossessionVetoed(target, player)) return;

        ServerPlayer serverPlayer = (ServerPlayer) player;

        // Store the possessing entity's position before teleport
        BlockPos originalPos = player.blockPosition();

        // Teleport into the target
        serverPlayer.teleportTo(target.getX(), target.getY(), target.getZ());

        // Make the player invisible and invulnerable
        player.setInvisible(true);
        // Both flags are undone by the task scheduled below, 100 ticks later.
        player.setInvulnerable(true);

        // Revert both on the server thread once the possession duration has passed
        TRNShapeHelper.TRNAnimatedShapeBuilder.TRNTickScheduler.schedule(serverPlayer.serverLevel(), () -> {
            serverPlayer.setInvisible(false);
            serverPlayer.setInvulnerable(false);
        }, POSSESSION_DURATION_TICKS);

        // The clone stands at the position saved before the teleport, wears copies of the player's
        // equipment and lives for the same 100 ticks as the invisibility window.
        CloneEntity bodyClone = new CloneEntity(HumanEntityTypes.CLONE.get(), level);
        bodyClone.setLife(POSSESSION_DURATION_TICKS); // 5 seconds
        bodyClone.setStatic(true);
        bodyClone.copyEquipments(player);
        bodyClone.setPos(originalPos.getX(), originalPos.getY(), originalPos.getZ());
        level.addFreshEntity(bodyClone);

        SkillStorage targetSkills = SkillAPI.getSkillsFrom(target);
        SkillStorage userSkills = SkillAPI.getSkillsFrom(player);
        // The loop walks a copy because forgetSkill removes entries from the target's learned
        // skills during iteration.
        for (ManasSkillInstance targetSkill : List.copyOf(targetSkills.getLearnedSkills())) {
            Skill baseSkill = (Skill) targetSkill.getSkill();
            // A skill qualifies if it is not temporary, is neither intrinsic nor ultimate, is not
            // already owned by the player, and has a mastery that is non-negative or exactly -100.
            // The first match in iteration order is the one taken.
            if (!targetSkill.isTemporarySkill() && baseSkill.getType() != Skill.SkillType.INTRINSIC && baseSkill.getType() != Skill.SkillType.ULTIMATE && !SkillUtils.hasSkill(player, baseSkill) && (targetSkill.getMastery() >= 0 || targetSkill.getMastery() == -100)) {
                // Move the skill from the target to the user
                targetSkills.forgetSkill(targetSkill);
                userSkills.learnSkill(targetSkill);
                player.displayClientMessage(Component.literal("Stolen skill: " + baseSkill.getName()).withStyle(ChatFormatting.GOLD), false);
                break; // Just one
            }
        }
        // The sync runs whether or not a skill was moved.
        TensuraPlayerCapability.sync(player);

        // Sound effect for possession
        level.playSound(null, target.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 1.0F);

        // Particle effect on target
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SOUL, 2.0D, 20);
    }

    private boolean canPossess(LivingEntity target, Player player) {
        if (RaceUtils.isSpiritual(target)) return false;
        if (player.isCreative()) return true;

        // Creative players have already passed by this point. For everyone else, a clone bypasses
        // the thresholds only when this skill made it and this player owns it.
        if (target instanceof CloneEntity clone) {
            return clone.getSkill() != null && clone.getSkill().getSkill().equals(this) && clone.getOwner() == player;
        }

        double amplifier = 1.0; // Scales the thresholds below
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
            amplifier = 0.1;
        }
        // If both skills are toggled, this later check wins and the amplifier ends at 0.4.
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
            amplifier = 0.4;
        }

        // With max health 20, the target must be below 2 at amplifier 1.0, below 0.2 with
        // resistance, or below 0.8 with nullification.
        boolean lowHealth = target.getHealth() < target.getMaxHealth() * 0.1 * amplifier;
        boolean lowSpiritual = TensuraEPCapability.getSpiritualHealth(target) < target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.1 * amplifier;
        // Here the threshold comes from the possessor's EP. A player with 1000 EP needs the target
        // below 250 at amplifier 1.0.
        boolean lowEP = TensuraEPCapability.getEP(target) < TensuraEPCapability.getEP(player) * 0.25 * amplifier;

        // Creative and spectator target players skip this branch and fall through to the any-one
        // rule below.
        if (target instanceof Player targetPlayer && !(targetPlayer.isCreative() || targetPlayer.isSpectator())) {
            // Players must meet at least two of the conditions
            int count = 0;
            if (lowHealth) count++;
            if (lowSpiritual) count++;
            if (lowEP) count++;
            return count >= 2;
        }
        // Non-player targets need only one of the three conditions.
        return lowHealth || lowSpiritual || lowEP;
    }

}
