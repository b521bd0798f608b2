/*
 * An ultimate skill that a player gains by evolving from a mastered Mathematician skill, and that
 * can be toggled and switched between three modes. Learning it goes through onLearnSkill, which
 * checks a per-server claim on the skill, then checks the essence-use statistics against
 * configured costs, then evolves, deducts those statistics and records the claim. While toggled,
 * damage the holder deals of spatial, gravity or sound type is multiplied, and while the skill is
 * in a slot, incoming damage is randomly cancelled. Pressing the skill runs appraisal, barrier or
 * re-calculation, depending on the active mode stored on the instance.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

public class ArchimedesSkill extends Skill {
    /**
     * The same id is passed when toggling on and off, so the off call works on the
     * thought-acceleration effect that the on call applied.
     */
    private static final ResourceLocation ACCELERATION = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "archimedes_thought_accel");

    public ArchimedesSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/archimedes.png");
    }

    /**
     * One million EP.
     */
    public double getObtainingEpCost() {
        return 1e6;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * The newEP argument is not read. This returns true only when the ULTIMATED_SKILLS gamerule is
     * on and the player holds a mastered Mathematician; a missing Mathematician gives false
     * through orElse.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        Skill required = UniqueSkills.MATHEMATICIAN.get();
        return entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS) &&
                storage.getSkill(required).map(s -> s.isMastered(entity)).orElse(false);
    }

    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
        // Unlocks with negative mastery and temporary copies skip the whole evolution and claim
        // logic.
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) return;
        if (!(entity instanceof Player player)) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill prevSkill = UniqueSkills.MATHEMATICIAN.get();

        // If another player already holds the claim, this player loses both Mathematician and this
        // skill and gets 2,500,000 base magicule instead. Capability sync and an EP recompute
        // follow, so the client and EP totals reflect the new magicule.
        if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
            storage.getSkill(prevSkill).ifPresent(storage::forgetSkill);
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);

            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                cap.setBaseMagicule(cap.getBaseMagicule() + 2500000, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });
            player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed")
                    .withStyle(ChatFormatting.RED), false);

            return;
        }

        // Without a mastered Mathematician the method returns before any cost check, deduction or
        // claim.
        if (!SkillUtils.isSkillMastered(player, prevSkill)) return;

        int soulEssence = 0;
        int elderEssence = 0;
        // The counts are read from server or client statistics. Any other Player subtype leaves
        // both counts at 0, which fails the check whenever a configured cost is positive.
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()));
            elderEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.ELDER_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            soulEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()));
            elderEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.ELDER_ESSENCE.get()));
        }

        int soulCost = NightmareUltimateConfig.INSTANCE.ArchimedesSoulCost.get();
        int elderCost = NightmareUltimateConfig.INSTANCE.ArchimedesElderCost.get();
        boolean hasEnoughSoul = soulEssence >= soulCost;
        boolean hasEnoughElder = elderEssence >= elderCost;
        boolean evolvedSuccessfully = false;
        // Both thresholds must hold, or no evolution is tried and no message is shown. For
        // example, 30 soul used against a cost of 25 and 4 elder used against a cost of 5 gives
        // false.
        if (hasEnoughSoul && hasEnoughElder) {
            List<TensuraSkill> requiredSkills = List.of(prevSkill);
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_success")
                        .withStyle(ChatFormatting.GOLD), false);

                if (player instanceof ServerPlayer serverPlayer) {
                    // awardStat with a negative value lowers the used-item count. Because the
                    // counts here are at least the costs, Math.max picks -cost: 30 used with a
                    // cost of 25 awards -25 and leaves 5. The deduction happens only on the server
                    // side.
                    serverPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()), Math.max(-soulEssence, -soulCost));
                    serverPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.ELDER_ESSENCE.get()), Math.max(-elderEssence, -elderCost));
                }
            } else {
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_failed")
                        .withStyle(ChatFormatting.RED), false);
            }
        }

        if (evolvedSuccessfully) {
            Skill currentSkill = (Skill) instance.getSkill();

            // Mathematician is removed only after a successful evolution, so a failed attempt
            // keeps it.
            storage.getSkill(prevSkill).ifPresent(storage::forgetSkill);

            player.displayClientMessage(Component.translatable("trnightmare.skill.archimedes.obtainment",
                    prevSkill.getName(), currentSkill.getName()).withStyle(ChatFormatting.AQUA), false);
            // Recording the claim on the server is what makes later learners by other players take
            // the heldByOther branch above.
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

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingIncomingDamageEvent event) {
        // The multipliers stack. A source that is both spatial and sound gives 25 times the
        // damage, and one of all three types gives 125 times.
        if (!instance.isToggled()) return;
        DamageSource source = event.getSource();
        float multiplier = 1f;
        if (TensuraDamageHelper.isSpatialDamage(source))
            multiplier *= 5f;
        if (TensuraDamageHelper.isGravityDamage(source))
            multiplier *= 5f;
        if (TensuraDamageHelper.isSoundDamage(source))
            multiplier *= 5f;

        // The amount is rewritten only when at least one type matched.
        if (multiplier > 1f) event.setAmount(event.getAmount() * multiplier);
    }

    public void onBeingDamaged(ManasSkillInstance instance, LivingIncomingDamageEvent event) {
        // This depends on the skill being in a slot, not on the toggle state. Each damage event
        // has a 55% chance of being cancelled.
        if (!isInSlot(event.getEntity())) return;

        if (Math.random() < 0.55)
            event.setCanceled(true);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The mode is read from the instance rather than from the mode argument. Values outside 0
        // to 2 do nothing.
        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);
        switch (activeMode) {
            case 0 -> analyticalAppraisal(instance, entity);
            case 1 -> nonEuclideanBarrier(entity, instance);
            case 2 -> reCalculation(instance, entity);
        }
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    // Cycles through modes 0..2, wrapping at both ends
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The current mode is read from the instance, not from the mode parameter. Going backward
        // from 0 gives 2, going forward from 2 gives 0, and going forward from 1 gives 2.
        return reverse ? SkillInstanceCompat.getActiveMode(null, instance) == 0 ? 2
                : SkillInstanceCompat.getActiveMode(null, instance) - 1
                : SkillInstanceCompat.getActiveMode(null, instance) == 2 ? 0
                : SkillInstanceCompat.getActiveMode(null, instance) + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Unknown mode numbers get an empty name.
        MutableComponent component = switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.archimedes.analysis");
            case 1 -> Component.translatable("trnightmare.skill.mode.archimedes.barrier");
            case 2 -> Component.translatable("trnightmare.skill.mode.archimedes.recalc");
            default -> Component.empty();
        };
        return component;
    }

    // ---------------------Analytical Appraisal-------------------------------

    private void analyticalAppraisal(ManasSkillInstance instance, LivingEntity entity) {
        // Only players carry the analysis capability, so other entities return at once.
        if (!(entity instanceof Player player)) return;

        boolean mastered = instance.isMastered(player);
        // A mastered skill gives level 2 at 10 blocks, and an unmastered one gives level 1 at 5
        // blocks.
        int level = mastered ? 2 : 1;
        int distance = mastered ? 10 : 5;

        TensuraSkillCompat.getFrom(player).ifPresent(cap -> {
            if (player.isShiftKeyDown()) {
                int currentMode = cap.getAnalysisMode();
                // Holding shift cycles the analysis mode 0 to 1 to 2 to 0. Any value outside 0 and
                // 1 also resets to 0.
                int newMode = switch (currentMode) {
                    case 0 -> 1;
                    case 1 -> 2;
                    default -> 0;
                };
                cap.setAnalysisMode(newMode);

                Component message = switch (newMode) {
                    case 1 -> Component.translatable("tensura.skill.analytical.analyzing_mode.entity").withStyle(ChatFormatting.DARK_AQUA);
                    case 2 -> Component.translatable("tensura.skill.analytical.analyzing_mode.block").withStyle(ChatFormatting.DARK_AQUA);
                    default -> Component.translatable("tensura.skill.analytical.analyzing_mode.both").withStyle(ChatFormatting.DARK_AQUA);
                };
                player.displayClientMessage(message, true);
            } else if (cap.getAnalysisLevel() != level) {
                cap.setAnalysisLevel(level);
                cap.setAnalysisDistance(distance);
                player.displayClientMessage(
                        Component.literal("§b[Archimedes] Analysis Level " + level + " at " + distance + " blocks."),
                        true
                );
                instance.addMasteryPoint(entity);
            } else {
                cap.setAnalysisLevel(0);
                player.displayClientMessage(Component.literal("§7[Archimedes] Analysis deactivated"), true);
            }

            // The sound and the capability sync run after every branch, so shift-cycling also
            // plays the sound and syncs.
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);

            TensuraSkillCompat.sync(player);
        });
    }

    // -----------------------Non-Euclidean Barrier-----------------------------------

    private static final ResourceLocation ARCHIMEDES_BARRIER = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "archimedes_barrier");

    private void nonEuclideanBarrier(LivingEntity entity, ManasSkillInstance instance) {
        // Entities without the multilayer-barrier attribute cannot use this mode.
        AttributeInstance attr = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (attr == null) return;

        if (entity.isShiftKeyDown()) {
            // Shift removes the barrier only if it exists. Removal sets no cooldown and gives no
            // mastery.
            if (attr.getModifier(ARCHIMEDES_BARRIER) == null) return;

            attr.removeModifier(ARCHIMEDES_BARRIER);
            entity.playSound(SoundEvents.SHIELD_BREAK, 1, 0.5f);
        } else {
            // The modifier is added only when absent, so repeated presses never stack it.
            if (attr.getModifier(ARCHIMEDES_BARRIER) != null) return;

            // The barrier is 8.5 times max health, so a 20 HP entity gets 170 barrier points. The
            // modifier is permanent and stays until it is removed with shift.
            double barrierPoints = entity.getMaxHealth() * 8.5;
            attr.addPermanentModifier(new AttributeModifier(
                    ARCHIMEDES_BARRIER, barrierPoints, AttributeModifier.Operation.ADD_VALUE
            ));

            entity.playSound(SoundEvents.SHIELD_BLOCK, 1, 0.75f);
            // The cooldown and mastery point apply only when a barrier is actually added.
            SkillInstanceCompat.setCooldownForInstance(instance, 10);
            instance.addMasteryPoint(entity);
        }
    }

    // ----------------------Re-Calculation---------------------

    private void reCalculation(ManasSkillInstance instance, LivingEntity user) {
        // Mastery lowers the magicule cost per healed point from 60 to 40 and the cooldown from 6
        // to 4. Effect removal costs 100 either way.
        boolean mastered = instance.isMastered(user);
        int hpCost = mastered ? 40 : 60;
        int effectCost = 100;
        int cooldown = mastered ? 4 : 6;

        // The skill looks for a target within 5 blocks. With no target, or no line of sight to it,
        // the user treats itself as the target.
        LivingEntity target = LegacySkillHelper.getTargetingEntity(user, 5, false);
        if (target == null || !user.hasLineOfSight(target))
            target = user;

        boolean success = false;

        // Each step ORs into success, so any one of clearing severance, removing a harmful effect
        // or healing counts. Severance is zeroed even when it was already 0.
        success |= TensuraEffectsCompat.getSeverance(target) > 0;
        TensuraEffectsCompat.getFrom(target).ifPresent(cap -> cap.setSeveranceAmount(0));

        Predicate<MobEffect> harmful = effect -> effect.getCategory() == MobEffectCategory.HARMFUL;
        success |= LegacySkillHelper.removePredicateEffect(target, harmful, effectCost);

        float missingHP = target.getMaxHealth() - target.getHealth();
        // The full heal price is missing HP times hpCost. Any magicule shortfall shrinks the heal
        // by shortfall divided by hpCost. For example, unmastered with 10 HP missing costs 600; a
        // shortfall of 180 cuts the heal to 10 minus 3, which is 7.
        double lack = LegacySkillHelper.outOfMagiculeStillConsume(user, missingHP * hpCost);
        if (lack > 0)
            missingHP -= (float) (lack / hpCost);

        // When the shortfall covers the whole price, missingHP drops to 0 or below and no heal
        // happens.
        if (missingHP > 0) {
            target.heal(missingHP);
            success = true;
        }

        // Mastery, cooldown, arm swing, sound and particles all happen only when something
        // changed. A press with nothing to fix costs no cooldown.
        if (success) {
            addMasteryPoint(instance, user);
            SkillInstanceCompat.setCooldownForInstance(instance, cooldown);
            user.swing(InteractionHand.MAIN_HAND, true);
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                    SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.25F);

            // The particles appear around the target, which may be the user.
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ENCHANT, 1.5);
        }
    }

    // ---------------------------SUSANOO-------------------------------------

        private static final ResourceLocation STRIP_SUSANOO_MAX_MOD =
                ResourceLocation.fromNamespaceAndPath("trnightmare", "legacy/susanoo_max_health_strip");

    }
