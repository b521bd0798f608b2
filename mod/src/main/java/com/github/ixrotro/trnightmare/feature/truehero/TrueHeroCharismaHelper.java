/*
 * Drives the charisma side of the True Hero skill. A periodic tick and an equip hook keep a short
 * ally boost on the caster and nearby allies. A key press either charms every eligible creature
 * around the caster or, when the caster is sneaking and aiming at a non-player subordinate, turns
 * that subordinate into a heroic memory stored in the banner. Every public entry point first
 * checks TrueHeroSkill.isCharismaInSlot and does nothing when charisma is not slotted. The charm
 * radius, durations and eligibility test are taken from the Chosen One skill's config and
 * canApplyCharisma.
 */
package com.github.ixrotro.trnightmare.feature.truehero;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueHeroSkill;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.unique.ChosenOneSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class TrueHeroCharismaHelper {
    private TrueHeroCharismaHelper() {
    }

    /**
     * Refreshes the ally boost, then runs the hero boons.
     */
    public static void tickInSlot(Player player, ManasSkillInstance instance) {
        if (!TrueHeroSkill.isCharismaInSlot(player)) {
            return;
        }
        applyAllyBoost(player, instance);
        TrueHeroHandler.tickHeroBoons(player);
    }

    /**
     * Applies the ally boost at once on equip; hero boons are left to the tick.
     */
    public static void onEquipped(Player player, ManasSkillInstance instance) {
        if (!TrueHeroSkill.isCharismaInSlot(player)) {
            return;
        }
        applyAllyBoost(player, instance);
    }

    /**
     * Sneaking while looking at a subordinate captures it as a heroic memory;
     * otherwise charms every valid target around the caster.
     */
    public static void onPressed(ServerPlayer player, ManasSkillInstance instance, LivingEntity entity) {
        if (!TrueHeroSkill.isCharismaInSlot(player)) {
            return;
        }

        // The look target uses the same control radius as the charm area, so aiming at a
        // subordinate beyond that range finds nothing and falls through to the area charm.
        LivingEntity lookedAt = ObjectSelectionHelper.getTargetingEntity(player, ChosenOneSkill.CONFIG.controlRadius, false);
        // Capture needs all four conditions; players are excluded even if they count as
        // subordinates.
        if (player.isShiftKeyDown() && lookedAt != null && !(lookedAt instanceof Player) && SubordinateHelper.isSubordinate(player, lookedAt)) {
            captureSubordinateAsMemory(player, instance, lookedAt);
            return;
        }

        Level level = entity.level();
        // The search box is centred on entity, not player, and grows by the control radius on
        // every side.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(ChosenOneSkill.CONFIG.controlRadius), candidate -> ChosenOneSkill.canApplyCharisma(candidate, entity));
        // The empty check runs before the energy check, so a press with no targets fails with
        // feedback and costs no energy.
        if (targets.isEmpty()) {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), true);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }

        if (EnergyHelper.isOutOfEnergy(entity, instance, 3)) {
            return;
        }

        // Mastery is gained once per successful press, not once per charmed target.
        instance.addMasteryPoint(entity);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        ManasSkill trueHero = UltimateSkills.TRUE_HERO.get();

        for (LivingEntity target : targets) {
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            // Targets the caster already owns temporarily are skipped, so pressing again neither
            // reapplies effects nor fires the tame event again.
            if (Objects.equals(existence.getTemporaryOwner(), entity.getUUID())) {
                continue;
            }

            // Targets with Spiritual Attack Resistance toggled get the resisted duration. A
            // duration of -1 means no mind-control effect is applied, and the tame event receives
            // that as its last argument.
            int duration = SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get()) ? ChosenOneSkill.CONFIG.controlResistedDuration : ChosenOneSkill.CONFIG.controlDuration;
            // A false result from the tame event vetoes the charm for this target only.
            if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, entity, duration != -1).isFalse()) {
                continue;
            }

            if (duration != -1) {
                MobEffectInstance mindControl = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), duration, 1, false, false, false);
                TensuraMobEffect.addEffect(target, mindControl, entity, trueHero, 3);
                // If addEffect did not leave mind control on the target, ownership is not taken
                // and the target is left alone.
                if (!target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))) {
                    continue;
                }
            }

            // Ownership is written to the target's existence data and marked dirty further down so
            // it is saved. Mobs also drop their current attack target.
            existence.setTemporaryOwner(entity.getUUID());
            if (target instanceof Mob mob) {
                SubordinateHelper.removeTarget(mob);
            }

            // Only ISubordinate targets are formally tamed, and only when the caster is a player.
            if (target instanceof ISubordinate subordinate && entity instanceof Player owner) {
                subordinate.tame(owner);
            }

            existence.markDirty();
            entity.swing(InteractionHand.MAIN_HAND, true);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.TRIAL_OMEN);
        }
    }

    private static void captureSubordinateAsMemory(ServerPlayer player, ManasSkillInstance instance, LivingEntity subordinate) {
        // Dead or already removed entities are ignored without feedback.
        if (subordinate.isRemoved() || !subordinate.isAlive()) {
            return;
        }
        ItemStack memory = TrueHeroMemoryHelper.createMemory(subordinate, player);
        // An empty stack means no memory could be made, so the subordinate is kept.
        if (memory.isEmpty()) {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), true);
            return;
        }

        // The memory is stored before the subordinate is discarded, so a failed creation above
        // never loses the entity.
        TrueHeroMemoryHelper.storeMemoryInBanner(player, instance, memory);
        subordinate.discard();
        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(subordinate, ParticleTypes.TRIAL_OMEN);
        player.displayClientMessage(Component.translatable("trnightmare.true_hero.memory_stored", subordinate.getName()).withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * Targets every living entity within the blessing radius that is allied to the player, plus
     * the player itself.
     */
    private static void applyAllyBoost(Player player, ManasSkillInstance instance) {
        List<LivingEntity> allies = player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(ChosenOneSkill.CONFIG.blessingRadius), living -> living.isAlive() && (living.isAlliedTo(player) || living == player));
        if (allies.isEmpty()) {
            return;
        }

        ManasSkill trueHero = UltimateSkills.TRUE_HERO.get();
        for (LivingEntity target : allies) {
            // 240 ticks is twelve seconds at 20 ticks per second, so the boost stays up as long as
            // calls keep reapplying it. The cast on the next line only works because
            // MobEffectInstance implements TensuraMobEffectInstance at runtime; otherwise it
            // throws ClassCastException.
            MobEffectInstance allyBoost = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ALLY_BOOST), 240, 1, false, false, false);
            ((TensuraMobEffectInstance) allyBoost).tensura$setOverride(true);
            TensuraMobEffect.addEffect(target, allyBoost, player, trueHero, 3);
        }
    }
}
