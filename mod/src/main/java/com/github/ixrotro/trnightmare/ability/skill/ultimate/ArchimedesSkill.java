/*
 * Defines an ultimate skill that a player obtains by evolving from the mastered Mathematician
 * unique skill, gated by game rules, a one-owner claim and spent essence statistics.
 * checkAcquiringRequirement decides whether the unlock may happen; onLearnSkill then either
 * refunds magicule when another player holds the claim, or runs the evolution, removes
 * Mathematician and records the claim. Once held, toggling switches a thought-acceleration effect
 * keyed by ACCELERATION, outgoing spatial, gravity and sound damage is multiplied while toggled,
 * and incoming hits can be dodged while the skill sits in a slot. Pressing the skill dispatches on
 * the active mode to analysis settings, a barrier attribute modifier, or a cleanse-and-heal paid
 * for with magicule.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.util.PlayerStats;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class ArchimedesSkill extends Skill {

    /**
     * The same id is passed on toggle on and toggle off, so both calls refer to one acceleration
     * entry.
     */
    private static final ResourceLocation ACCELERATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "archimedes_thought_accel");

    public ArchimedesSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/archimedes.png");
    }

    public double getObtainingEpCost() {
        return 1e6;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        return true;
    }

    /**
     * Succeeds only when AUTOMATIC_EVOLUTION and ULTIMATED_SKILLS are both on, this skill is not
     * yet learned, and a Mathematician instance exists and is mastered; a missing instance yields
     * false through orElse, and newEP is never consulted.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Maps learned instances to their skill objects so contains(this) can detect an existing
        // copy.
        java.util.List<ManasSkill> learnedSkills = SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList();
        if (learnedSkills.contains(this)) return false;
        io.github.manasmods.manascore.skill.impl.SkillStorage storage = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity);
        io.github.manasmods.tensura.ability.skill.Skill required = UniqueSkills.MATHEMATICIAN.get();
        return entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS) &&
                storage.getSkill(required).map((s) -> s.isMastered(entity)).orElse(false);
    }

    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, SkillEvents.@NotNull UnlockSkillEvent event) {
        // Negative mastery, temporary grants and non-player entities end the method before any
        // claim, refund or evolution logic runs.
        if (instance.getMastery() < 0.0 || instance.isTemporarySkill()) return;
        if (!(entity instanceof Player player)) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill prevSkill = UniqueSkills.MATHEMATICIAN.get();

        // Only the first wielder of Archimedes may evolve into it
        if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
            // Another player already owns Archimedes — remove the prerequisite skill and grant magicule instead
            storage.getSkill(prevSkill).ifPresent(storage::forgetSkill);
            // The just-unlocked instance is forgotten too, so the losing player keeps neither
            // skill; when getServer() is null the claim check is skipped altogether.
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                // Compensation is a flat 2,500,000 added to base magicule, followed by sync and an
                // EP update so the new base is reflected.
                cap.setBaseMagicule(cap.getBaseMagicule() + 2500000.0, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });
            player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED), false);
            return;
        }

        // Without a mastered Mathematician no evolution is attempted and no claim is recorded, yet
        // the unlocked instance is kept.
        if (!SkillUtils.isSkillMastered(player, prevSkill)) return;

        // Check essence cost and attempt ultimate evolution
        int soulEssence = 0;
        int elderEssence = 0;
        // Essence balances come from the ITEM_USED statistic of each essence item, not from
        // inventory, so they count items used minus anything deducted below.
        soulEssence = PlayerStats.value(player, Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()));
        elderEssence = PlayerStats.value(player, Stats.ITEM_USED.get(NightmareMobDrops.ELDER_ESSENCE.get()));
        int soulCost = NightmareUltimateConfig.INSTANCE.ArchimedesSoulCost.get();
        int elderCost = NightmareUltimateConfig.INSTANCE.ArchimedesElderCost.get();
        // Both thresholds must hold; with a soul cost of 10 and 12 soul essence used,
        // hasEnoughSoul is true, but an elder count below its cost still skips evolution silently.
        boolean hasEnoughSoul = soulEssence >= soulCost;
        boolean hasEnoughElder = elderEssence >= elderCost;
        boolean evolvedSuccessfully = false;
        if (hasEnoughSoul && hasEnoughElder) {
            java.util.List<TensuraSkill> requiredSkills = java.util.List.of(prevSkill);
            boolean success = TRNHelper.ultimateEvolution(player, requiredSkills);
            if (success) {
                evolvedSuccessfully = true;
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_success").withStyle(ChatFormatting.GOLD), false);
                if (player instanceof ServerPlayer serverPlayer) {
                    // Deducts by awarding a negative amount of max(-balance, -cost); since the
                    // balance was checked to be at least the cost this equals -cost, e.g. 12 used
                    // with cost 10 leaves 2.
                    serverPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()), Math.max(-soulEssence, -soulCost));
                    serverPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.ELDER_ESSENCE.get()), Math.max(-elderEssence, -elderCost));
                }
            } else {
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_failed").withStyle(ChatFormatting.RED), false);
            }
        }

        // Mathematician is forgotten only after a successful evolution; on failure or insufficient
        // essence the player keeps both skills, and recording the claim sends later learners of
        // this skill id into the refund branch.
        if (evolvedSuccessfully) {
            Skill currentSkill = (Skill) instance.getSkill();
            storage.getSkill(prevSkill).ifPresent(storage::forgetSkill);
            player.displayClientMessage(Component.translatable("trnightmare.skill.archimedes.obtainment", prevSkill.getName(), currentSkill.getName()).withStyle(ChatFormatting.AQUA), false);
            if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Untoggled instances leave the amount unchanged; every path returns true.
        if (!instance.isToggled()) return true;

        float multiplier = 1.0f;
        // Multipliers stack: a source that is both spatial and gravity scales by 25, and one
        // matching all three scales by 125.
        if (io.github.manasmods.tensura.damage.TensuraDamageHelper.isSpatialDamage(source)) multiplier *= 5.0f;
        if (io.github.manasmods.tensura.damage.TensuraDamageHelper.isGravityDamage(source)) multiplier *= 5.0f;
        if (io.github.manasmods.tensura.damage.TensuraDamageHelper.isSoundDamage(source)) multiplier *= 5.0f;

        if (multiplier > 1.0f) {
            amount.set(amount.get() * multiplier);
        }
        return true;
    }

    private static final ResourceLocation STRIP_SUSANOO_MAX_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "legacy/susanoo_max_health_strip");

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Dodging applies whenever the skill is in a slot, toggled or not; Math.random() is in
        // [0,1), so the method returns false for about 55% of hits and true otherwise.
        if (!isInSlot(entity)) return true;

        // Evasion: 55% chance to fully dodge incoming attack
        return Math.random() >= 0.55;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Uses the active mode stored on the instance rather than the mode argument; values
        // outside 0 to 2 do nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> analyticalAppraisal(instance, entity);
            case 1 -> nonEuclideanBarrier(entity, instance);
            case 2 -> reCalculation(instance, entity);
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles 0, 1, 2 with wraparound based on the instance's active mode, not the mode
        // argument: forward from 2 gives 0, reverse from 0 gives 2.
        return reverse ? (SkillInstanceCompat.getActiveMode(null, instance) == 0 ? 2 : SkillInstanceCompat.getActiveMode(null, instance) - 1) :
                (SkillInstanceCompat.getActiveMode(null, instance) == 2 ? 0 : SkillInstanceCompat.getActiveMode(null, instance) + 1);
    }

    @Override
    public net.minecraft.network.chat.Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> net.minecraft.network.chat.Component.translatable("trnightmare.skill.mode.archimedes.analysis");
            case 1 -> net.minecraft.network.chat.Component.translatable("trnightmare.skill.mode.archimedes.barrier");
            case 2 -> net.minecraft.network.chat.Component.translatable("trnightmare.skill.mode.archimedes.recalc");
            default -> net.minecraft.network.chat.Component.empty();
        };
    }

    private void analyticalAppraisal(ManasSkillInstance instance, LivingEntity entity) {
        // Only players are handled; unmastered use sets level 1 at 5 blocks, mastered use level 2
        // at 10 blocks.
        if (!(entity instanceof Player player)) return;

        boolean mastered = instance.isMastered(player);
        int analysisLevel = mastered ? 2 : 1;
        int analysisRange = mastered ? 10 : 5;

        TensuraSkillCompat.getFrom(player).ifPresent(cap -> {
            if (player.isShiftKeyDown()) {
                int currentMode = cap.getAnalysisMode();
                // Sneaking cycles the analysis target 0, 1, 2, 0, which the messages below label
                // both, entity and block.
                int newMode = (currentMode == 0) ? 1 : (currentMode == 1) ? 2 : 0;
                cap.setAnalysisMode(newMode);
                net.minecraft.network.chat.Component message = switch (newMode) {
                    case 1 -> net.minecraft.network.chat.Component.translatable("tensura.skill.analytical.analyzing_mode.entity").withStyle(ChatFormatting.DARK_AQUA);
                    case 2 -> net.minecraft.network.chat.Component.translatable("tensura.skill.analytical.analyzing_mode.block").withStyle(ChatFormatting.DARK_AQUA);
                    default -> net.minecraft.network.chat.Component.translatable("tensura.skill.analytical.analyzing_mode.both").withStyle(ChatFormatting.DARK_AQUA);
                };
                player.displayClientMessage(message, true);
            } else if (cap.getAnalysisLevel() != analysisLevel) {
                cap.setAnalysisLevel(analysisLevel);
                cap.setAnalysisDistance(analysisRange);
                player.displayClientMessage(Component.literal("§b[Archimedes] Analysis Level " + analysisLevel + " at " + analysisRange + " blocks."), true);
                instance.addMasteryPoint(entity);
            } else {
                cap.setAnalysisLevel(0);
                player.displayClientMessage(Component.literal("§7[Archimedes] Analysis deactivated"), true);
            }

            // The sound and the capability sync run after every branch, including the mode cycle
            // and switching off.
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraSkillCompat.sync(player);
        });
    }

    private static final ResourceLocation ARCHIMEDES_BARRIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "archimedes_barrier");

    private void nonEuclideanBarrier(LivingEntity entity, ManasSkillInstance instance) {
        // Entities without the multilayer barrier attribute are ignored.
        AttributeInstance attr = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (attr == null) return;

        // Sneaking removes the modifier only if present; otherwise one is added only when absent,
        // so repeated presses never stack.
        if (entity.isShiftKeyDown()) {
            if (attr.getModifier(ARCHIMEDES_BARRIER) != null) {
                attr.removeModifier(ARCHIMEDES_BARRIER);
                entity.playSound(SoundEvents.SHIELD_BREAK, 1.0F, 0.5F);
            }
        } else {
            if (attr.getModifier(ARCHIMEDES_BARRIER) == null) {
                // Sized from max health at cast time, e.g. 20 max health gives 170 points, and it
                // does not follow later changes in max health.
                double barrierPoints = entity.getMaxHealth() * 8.5;
                // Being a permanent modifier, the barrier stays until a sneaking press removes it;
                // cooldown and mastery apply only when it is added.
                attr.addPermanentModifier(new AttributeModifier(
                        ARCHIMEDES_BARRIER, barrierPoints, AttributeModifier.Operation.ADD_VALUE));
                entity.playSound(SoundEvents.SHIELD_BLOCK, 1.0F, 0.75F);
                SkillInstanceCompat.setCooldownForInstance(instance, 10);
                instance.addMasteryPoint(entity);
            }
        }
    }

    private void reCalculation(ManasSkillInstance instance, LivingEntity user) {
        boolean master = instance.isMastered(user);
        // Magicule charged per health point: 60 unmastered, 40 mastered.
        int healPer = master ? 40 : 60;
        int clearCost = 100;
        LivingEntity target = LegacySkillHelper.getTargetingEntity(user, 5.0, false);
        // Falls back to the user when no entity is targeted within 5 blocks or the target is out
        // of sight.
        if (target == null || !user.hasLineOfSight(target)) target = user;
        boolean healed = false;

        // Clear severance and harmful effects, then heal missing health paid for with magicule
        healed |= TensuraEffectsCompat.getSeverance(target) > 0.0;
        // Severance is zeroed every time, but counts as healing only if it was above zero
        // beforehand.
        TensuraEffectsCompat.getFrom(target).ifPresent((cap) -> cap.setSeveranceAmount(0.0F));
        Predicate<MobEffect> harmful = (effect) -> effect.getCategory() == MobEffectCategory.HARMFUL;
        healed |= LegacySkillHelper.removePredicateEffect(target, harmful, clearCost);
        float missingHP = target.getMaxHealth() - target.getHealth();
        // Charges missingHP times healPer; the helper returns the shortfall, which shrinks the
        // heal by shortfall/healPer, e.g. 10 missing HP at 60 costs 600, and a 240 shortfall cuts
        // the heal to 10 - 4 = 6.
        double lack = LegacySkillHelper.outOfMagiculeStillConsume(user, missingHP * healPer);
        if (lack > 0.0) missingHP -= (float) (lack / healPer);
        if (missingHP > 0.0F) {
            target.heal(missingHP);
            healed = true;
        }

        // When nothing was cleared or healed, no cooldown, mastery, sound or particles follow.
        if (healed) {
            this.addMasteryPoint(instance, user);
            SkillInstanceCompat.setCooldownForInstance(instance, master ? 4 : 6);

            user.swing(InteractionHand.MAIN_HAND, true);
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                    SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.25F);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ENCHANT, 1.5);
        }
    }
}
