/*
 * Implements an ultimate skill that copies abilities from other entities into sub-slots and
 * forwards input and entity events to those copies. Mode 0 (Arroganz) opens a copy menu, mode 1 is
 * reserved, and each mode from 2 upward maps to sub-slot index mode − 2, whose copied sub-instance
 * handles the call. Copies are gained in three ways: by ocular analysis of a targeted projectile
 * or creature, by being damaged by a skill, and by receiving an effect that a skill applied.
 * Copied modes are stored through LuciferNodensCopyHelper in a canonical copy holder, which may be
 * a different instance than this one, so changes to that holder are also marked dirty and synced.
 * Learning requires gamerules, a config flag and Pride fully known, and the skill keeps Godspeed
 * Regeneration granted while it ticks.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.TrNightmarePayloads;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;

import org.jetbrains.annotations.NotNull;

public class LuciferSkill extends UltimateSkill implements ISubAbilityModeHolder {
    /**
     * Arroganz mode. Pressing it opens the copy menu. Its cooldown gates copy-on-damage and
     * copy-on-effect, and copy mastery and copy cooldowns are written to it.
     */
    protected static final int MODE_ARROGANZ = 0;

    /**
     * Cached Lucifer config section. It stays null until the first getCfg call.
     */
    private NightmareUltSkillConfig.Lucifer cfg;
    /**
     * Fetches the config from ConfigRegistry on first use and keeps that object for later calls.
     * getMaxMastery and DefaultConfig skip this cache and read the registry on every call.
     */
    private NightmareUltSkillConfig.Lucifer getCfg() {
        if (cfg == null) {
            NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            this.cfg = full.Lucifer;
        }
        return cfg;
    }

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/ultimate/lucifer.png");

    public LuciferSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public boolean canBeToggled(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        // Toggling is refused while mastery is negative. The same negative-mastery test also stops
        // the Godspeed Regeneration grant in onLearnSkill and rejects copy targets.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public boolean canBeSlotted(ManasSkillInstance instance, @NotNull LivingEntity entity, int mode) {
        // Only mode 0 and the copy modes can be slotted, so mode 1 is always refused. Example:
        // with 3 sub-slots getModes is 5, so modes 0, 2, 3 and 4 pass.
        return mode == MODE_ARROGANZ || (mode >= getSubModeOffset(instance) && mode < instance.getModes());
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // A temporary or negative-mastery instance gets no bonus skill, because the return comes
        // before the extra skill is learned.
        if (instance.getMastery() < 0.0 || instance.isTemporarySkill()) return;
        var manipulation = new TensuraSkillInstance(ExtraSkills.GODSPEED_REGENERATION.get());
        // The NoMagiculeCost flag is put on the tag before learning, so the instance is stored
        // with the flag already set.
        manipulation.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        SkillHelper.learnSkill(entity, manipulation);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return getCfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        // Reads the registry directly on each call instead of the cached cfg.
        NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return full.ultMasteryConfig.masterySinUlt;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The gamerule is checked first, then the config switch, and only then whether Pride is
        // fully known.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!getCfg().enableUltimateEvolution) return false;

        return SkillUtils.hasSkillFully(entity, UniqueSkills.PRIDE.get());
    }

    @Override
    public boolean checkAcquiringRequirement(@NotNull Player entity, double newEP) {
        // Automatic evolution runs only with its gamerule on. It returns false once Lucifer is
        // already learned, then repeats the canLearnSkill gates. The final decision goes to
        // UltimateEvolutionHelper, with Pride named as the unique skill being evolved from.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;

        List<ManasSkill> knownSkills = SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList();
        if (knownSkills.contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.PRIDE.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!getCfg().enableUltimateEvolution) return false;

        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.LUCIFER.get(),
                EvolutionConditions.PRIDE_TO_LUCIFER, Component.translatable("nightmare.evolution.lucifer"),
                UniqueSkills.PRIDE.get());
    }

    @Override
    public int getSubModeOffset(ManasSkillInstance instance) {
        // The first copy mode is 2, which leaves room for Arroganz at 0 and the reserved mode 1.
        return 1 + 1;
    }

    @Override
    public int getModes(@NotNull ManasSkillInstance instance) {
        // Two built-in modes plus one per sub-slot. With no copies this returns 2, so nextMode
        // always has a valid mode to land on.
        return 1 + 1 + ISubAbilityModeHolder.getSubSlots(instance).size();
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Built-in modes, out-of-range modes and slots with no usable copy all fall back to the
        // parent cost. A working copy costs its own magicule cost for the slot's mode, times
        // copiedMagiculeCostMultiplier. Every branch ends in the Ego ultimate cost adjustment.
        // Example: a copied unique mode costing 400 gives a base of 200 before that adjustment.
        int offset = getSubModeOffset(instance);
        if (mode < offset) {
            double base = super.getMagiculeCost(entity, instance, mode);
            return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, base);
        }

        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - offset;

        if (index < 0 || index >= slots.size()) {
            double base = super.getMagiculeCost(entity, instance, mode);
            return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, base);
        }

        AbilitySlot slot = slots.get(index);
        ManasSkillInstance copied = instance.getSubInstances().get(slot.getSkill());
        if (copied == null || !(copied.getSkill() instanceof TensuraSkill copiedSkill)) {
            double base = super.getMagiculeCost(entity, instance, mode);
            return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, base);
        }

        double base = copiedSkill.getMagiculeCost(entity, copied, slot.getMode()) * copiedMagiculeCostMultiplier(copiedSkill);
        return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, base);
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Modes 0 and 1 use the parent's activation rules. Copy modes need a matching slot and a
        // sub-instance that agrees to activate.
        if (mode < getSubModeOffset(instance)) return super.canActivateSkill(instance, entity, mode);

        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.isEmpty()) return false;

        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(index);
            ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
            return canActivateCopiedSkill(sub, entity, slot.getMode());
        }

        return false;
    }

    protected double copiedMagiculeCostMultiplier(TensuraSkill copiedSkill) {
        // Copied ultimate skills keep their full cost. Every other copied skill, including a
        // TensuraSkill that is not a Skill, costs half.
        return copiedSkill instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE ? 1.0 : 0.5;
    }

    private boolean canActivateCopiedSkill(ManasSkillInstance sub, LivingEntity entity, int mode) {
        // Fails when the slot's skill has no stored sub-instance or when that instance's skill is
        // not a TensuraSkill. Otherwise the copy's own activation check decides, using the slot's
        // mode rather than Lucifer's mode.
        if (sub == null || !(sub.getSkill() instanceof TensuraSkill copiedSkill)) return false;
        return copiedSkill.canActivateSkill(sub, entity, mode);
    }

    @Override
    public int nextMode(@NotNull LivingEntity entity, @NotNull ManasSkillInstance instance, int mode, boolean reverse) {
        // Steps one mode forward or back and wraps at both ends, then skips over mode 1. Example
        // with max 4: forward from 0 gives 1, which is skipped, so the result is 2. Reverse from 2
        // gives 1, which is skipped, so the result is 0. With no copies max is 2: forward from 0
        // reaches 1 and wraps to 0, so the loop always ends.
        int max = instance.getModes();

        int candidate = reverse
                ? (mode == 0 ? max - 1 : mode - 1)
                : (mode == max - 1 ? 0 : mode + 1);

        // Mode 1 is never selectable, so it is skipped when cycling
        while (candidate == 1) {
            candidate = reverse
                    ? (candidate == 0 ? max - 1 : candidate - 1)
                    : (candidate == max - 1 ? 0 : candidate + 1);
        }

        return candidate;
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance,
                                                       LivingEntity entity,
                                                       int keyNumber,
                                                       int mode) {
        // Built-in modes use the parent's answer. A copy mode asks the copied skill using the
        // slot's own mode. An index outside the slot list also falls back to the parent.
        if (mode < getSubModeOffset(instance)) return super.shouldTriggerReleaseOnHeldInterrupt(instance, entity, keyNumber, mode);

        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - getSubModeOffset(instance);

        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(index);
            ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());

            // A slot whose sub-instance is missing, or whose skill is not a TensuraSkill, never
            // triggers release.
            return sub != null
                    && sub.getSkill() instanceof TensuraSkill copiedSkill
                    && copiedSkill.shouldTriggerReleaseOnHeldInterrupt(sub, entity, keyNumber, slot.getMode());
        }

        return super.shouldTriggerReleaseOnHeldInterrupt(instance, entity, keyNumber, mode);
    }

    @Override
    public String getModeId(@NotNull ManasSkillInstance instance, int mode) {
        // Every mode except 0 reports the copied id, including reserved mode 1.
        if (mode == MODE_ARROGANZ) return "lucifer.arroganz";
        return "lucifer.copied";
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The parent tick runs first. On the server, Godspeed Regeneration is learned again
        // whenever storage lacks it. Both the instance and the skill storage are then marked dirty
        // so the change is synced. Copied toggle access is enforced on the server only, while
        // copied sub-skills tick on both sides.
        super.onTick(instance, entity);

        if (!entity.level().isClientSide()
                && SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.GODSPEED_REGENERATION.get()).isEmpty()) {
            SkillHelper.learnSkill(entity, ExtraSkills.GODSPEED_REGENERATION.get());
            instance.markDirty();
            SkillAPI.getSkillsFrom(entity).markDirty();
        }

        if (!entity.level().isClientSide()) {
            LuciferNodensCopyHelper.enforceCopiedToggleAccess(instance, entity);
        }

        LuciferNodensCopyHelper.tickCopiedSubSkills(instance, entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking continues while Godspeed Regeneration is missing, so onTick can restore it. It
        // also continues while the helper reports copies that need ticking.
        return SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.GODSPEED_REGENERATION.get()).isEmpty() || LuciferNodensCopyHelper.canCopiedSubSkillsTick(instance, entity);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // A copy mode is named after the copied skill's mode. When that mode's id is "default", or
        // there is no sub-instance, the skill's plain name is used. A slot holding a non-Tensura
        // skill uses that skill's name. Mode 1 and out-of-range modes fall through to the parent
        // name.
        if (mode == MODE_ARROGANZ) return Component.translatable("skill.lucifer.arroganz");

        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - getSubModeOffset(instance);

        if (index >= 0 && index < slots.size()) {
            var abSlot = slots.get(index);
            var manasSkill = abSlot.getSkill();

            if (manasSkill instanceof TensuraSkill tensuraSkill) {
                Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
                var subInstance = subInstances.get(abSlot.getSkill());

                if (subInstance != null) {
                    if (Objects.equals(tensuraSkill.getModeId(subInstance, abSlot.getMode()), "default")) return tensuraSkill.getName();
                    else return tensuraSkill.getModeName(subInstance, abSlot.getMode());
                } else return tensuraSkill.getName();
            }

            if (manasSkill != null) return manasSkill.getName();
        }

        return super.getModeName(instance, mode);
    }

    /**
     * Tries a targeted TensuraProjectile first. When one is found and alive, the projectile branch
     * always returns, so a creature behind it is never analysed. Without one, it targets a living
     * entity. Every failure path here puts the ocular cooldown on mode 1, separate from the
     * Arroganz cooldown on mode 0.
     */
    public void performOcularAnalysis(LivingEntity entity, ManasSkillInstance instance) {
        NightmareUltSkillConfig.Lucifer config = getCfg();

        // The projectile search uses the ranged copy distance (copyRanged), which is a different
        // config field from the creature search distance (copyRange).
        TensuraProjectile projectile = ObjectSelectionHelper.getTargetingEntity(TensuraProjectile.class, entity, config.copyRanged, 0.5, true, true, false);

        if (projectile != null && projectile.isAlive()) {
            var targetInstance = projectile.getSkill();

            // A projectile that carries no skill, or whose skill has negative mastery, cannot be
            // analysed.
            if (targetInstance == null || targetInstance.getMastery() < 0.0) {
                entity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
                instance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
                return;
            }

            // The same copyability filter as the creature path: no temporary, unplunderable, magic
            // or resist skills, and only the listed skill types.
            if (!canCopyForOcularAnalysis(targetInstance)) {
                entity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
                instance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
                return;
            }

            ManasSkill skill = targetInstance.getSkill();
            entity.swing(InteractionHand.MAIN_HAND, true);

            Changeable<ManasSkill> changeable = Changeable.of(skill);
            Entity ownerEnt = projectile.getOwner();

            double learnChance = (ownerEnt instanceof LivingEntity ownerLiving && SubordinateHelper.isSubordinate(ownerLiving, entity)) ? 100.0 : (instance.isMastered(entity) ? config.copyChanceMastered : config.copyChance);

            // If a plunder listener vetoes the copy, the method returns with no message, no sound
            // and no cooldown.
            if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(projectile.getOwner(), entity, false, changeable).isFalse()) return;

            // The mastery point is added before the copy attempt, so it is earned even when
            // copying then fails.
            instance.addMasteryPoint(entity);
            ManasSkillInstance copyHolder = LuciferNodensCopyHelper.getCanonicalCopyHolder(entity).orElse(instance);
            LivingEntity skillOwner = ownerEnt instanceof LivingEntity ol ? ol : entity;
            boolean booli = false;
            // Mastered: tries every missing mode of a fresh default instance of the skill, with
            // fallback mode 0 and a chance of 101. Unmastered: tries one random mode of the
            // projectile's own skill instance, with chance 20.
            if (instance.isMastered(entity))  {
                booli = LuciferNodensCopyHelper.copyPlunderModes(instance, entity, skill.createDefaultInstance(), skillOwner, MODE_ARROGANZ, 101, false);
            } else {
                booli = LuciferNodensCopyHelper.copyPlunderSingular(entity.getRandom().nextInt(targetInstance.getModes()), instance, entity, targetInstance, 20, true);
            }

            // Success starts the ocular cooldown and plays the cast sound. Failure names the skill
            // in red and starts the same cooldown.
            if (booli) {
                instance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F );
            } else {
                entity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed.plunder", targetInstance.getChatDisplayName(true)).withStyle(ChatFormatting.RED));
                instance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
            }

            return;
        }

        // Creature path, used only when no live projectile was targeted.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, config.copyRange, false);

        if (target == null || !target.isAlive()) {
            entity.sendSystemMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED));
            instance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
            return;
        }

        // Players with invulnerable abilities cannot be analysed, and the attempt still costs the
        // cooldown.
        if (target instanceof Player p && p.getAbilities().invulnerable) {
            entity.sendSystemMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED));
            instance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
            return;
        }

        entity.swing(InteractionHand.MAIN_HAND, true);

        double rollChance;
        // Copying from one's own subordinate always succeeds the roll. Otherwise the config chance
        // depends on whether Lucifer is mastered.
        if (SubordinateHelper.isSubordinate(target, entity)) rollChance = 100.0;
        else rollChance = (instance.isMastered(entity)) ? config.copyChanceMastered : config.copyChance;

        boolean failed = true;
        // nextInt(100) gives 0 to 99, so a chance of 100 always passes.
        if (entity.getRandom().nextInt(100) <= rollChance) {
            ManasSkillInstance copyHolder = LuciferNodensCopyHelper.getCanonicalCopyHolder(entity).orElse(instance);
            // Keeps only copyable skills that still have at least one mode missing from the
            // canonical copy holder. A target whose skills are all fully copied therefore yields
            // the empty-plunder message.
            List<ManasSkillInstance> candidates = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                    .filter(this::canCopyForOcularAnalysis)
                    .filter(inst -> !LuciferNodensCopyHelper.collectMissingCopyModes(copyHolder, target, inst).isEmpty())
                    .toList();

            if (!candidates.isEmpty()) {
                // Picks one candidate uniformly at random.
                ManasSkillInstance chosen = candidates.get(entity.getRandom().nextInt(candidates.size()));
                ManasSkill skill = chosen.getSkill();
                LuciferNodensCopyHelper.collectMissingCopyModes(copyHolder, target, chosen);

                Changeable<ManasSkill> changeable = Changeable.of(skill);
                // A veto leaves failed set to true, so the fail sound and cooldown below still
                // apply.
                if (!TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, entity, false, changeable).isFalse()) {
                    instance.addMasteryPoint(entity);
                    // Copies every missing mode of the chosen skill with chance 101, using mode 0
                    // as fallback.
                    if (LuciferNodensCopyHelper.copyPlunderModes(instance, entity, skill.createDefaultInstance(), target, MODE_ARROGANZ, 101, false)) {
                        instance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
                        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F );
                        failed = false;
                    } else {
                        entity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed.plunder", skill.getChatDisplayName(true)).withStyle(ChatFormatting.RED));
                    }
                }
            } else {
                entity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed.plunder.empty").withStyle(ChatFormatting.RED));
            }
        } else {
            entity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
        }

        // failed stays true for a missed roll, no candidates, a vetoed plunder and a failed copy.
        // Each of these plays the fail sound and sets the cooldown once.
        if (failed) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F );
            instance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
        }
    }

    /**
     * Negative-mastery instances are never in a preset. Otherwise the ability storage decides, and
     * a missing storage counts as not present.
     */
    private boolean isModeInActivePreset(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (instance.getMastery() < 0.0) return false;
        IAbility ability = TensuraStorages.getAbilityFrom(entity);

        return ability != null && ability.isAbilityInActivePreset(instance.getSkill(), mode);
    }

    /**
     * The order of checks matters. The temporary, negative-mastery, no-plundering, magic and
     * resist checks run before the battlewill check, so they reject a skill even when it is tagged
     * battlewill. Battlewill skills then pass without a type check. Any remaining skill passes
     * only as a Skill of type common, extra, ultimate, unique or intrinsic.
     */
    public boolean canCopyForOcularAnalysis(ManasSkillInstance instance) {
        if (instance.isTemporarySkill() || instance.getMastery() < 0.0) return false;
        if (instance.is(TensuraSkillTags.NO_PLUNDERING) || instance.is(TensuraSkillTags.MAGIC)) return false;
        if (instance.getSkill() instanceof ResistSkill) return false;
        if (instance.is(TensuraSkillTags.BATTLEWILL)) return true;
        ManasSkill s = instance.getSkill();
        if (s instanceof Skill sk) {
            return sk.getType() == Skill.SkillType.COMMON
                    || sk.getType() == Skill.SkillType.EXTRA
                    || sk.getType() == Skill.SkillType.ULTIMATE
                    || sk.getType() == Skill.SkillType.UNIQUE
                    || sk.getType() == Skill.SkillType.INTRINSIC;
        }

        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The Ego animosity check runs before any mode logic and can cancel the press outright.
        if (EgoSkillCostHelper.failActivationFromAnimosity(entity, this, instance, mode)) return;

        if (mode == MODE_ARROGANZ) {
            // Only a server player gets the menu. The shared copy storage is synced before the
            // open-menu payload is sent, so the menu reflects current copies. Other entities do
            // nothing in this mode.
            if (entity instanceof ServerPlayer sp) {
                LuciferNodensCopyHelper.syncSharedCopyStomach(entity, instance);
                NightmareNetwork.sendTo(new TrNightmarePayloads.OpenArroganzMenu(sp.getId(), getRegistryName()), sp);
            }

            return;
        }

        // Copy mode: does nothing when there are no slots, the index is out of range, the
        // sub-instance is missing, or the copy refuses activation.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.isEmpty()) return;

        int index = mode - getSubModeOffset(instance);

        if (index < 0 || index >= slots.size()) return;

        var slot = slots.get(index);
        var sub = instance.getSubInstances().get(slot.getSkill());
        if (sub == null) return;

        if (!canActivateCopiedSkill(sub, entity, slot.getMode())) return;

        // The press goes to the copy using the slot's mode, and the copy's held attribute
        // modifiers are applied. Its cooldown then moves onto Lucifer's mode by taking the larger
        // of the two, and the copy's own cooldown is cleared. Example: the copy sets 40 while
        // Lucifer's mode has 10, so the mode gets 40 and the copy 0.
        sub.onPressed(entity, keyNumber, slot.getMode());
        sub.addHeldAttributeModifiers(entity, slot.getMode());
        instance.setCoolDown(Math.max(sub.getCoolDown(slot.getMode()), instance.getCoolDown(mode)), mode);
        sub.setCoolDown(0, slot.getMode());
    }

    public double copyOnDamage(LivingEntity owner, @NotNull ManasSkillInstance lucifer, ManasSkillInstance sourceAbility, @NotNull DamageSource source) {
        // Returns the copy chance for a damaging ability. It is 0 for temporary or sub-instance
        // sources, for magic not tagged copiable, and for damage whose source skill type is
        // ultimate. Any other source gets the mastered or unmastered config chance.
        if (sourceAbility.isTemporarySkill() || sourceAbility.isSubInstance()) {
            return 0;
        } else if (sourceAbility.is(TensuraSkillTags.MAGIC) && !sourceAbility.is(TensuraSkillTags.COPIABLE_MAGIC)) {
            return 0;
        } else if (source instanceof TensuraDamageSource tensura && (tensura.tensura$getSkillType() == Skill.SkillType.ULTIMATE)) {
            return 0;
        } else {
            return lucifer.isMastered(owner) ? getCfg().copyChanceMastered : getCfg().copyChance;
        }
    }

    private double copyOnEffect(LivingEntity owner, @NotNull ManasSkillInstance lucifer, ManasSkill sourceAbility) {
        // Only the magic filter applies here. The tags are read from a fresh default instance of
        // the skill, not from the attacker's own instance.
        var copy = sourceAbility.createDefaultInstance();
        if (copy.is(TensuraSkillTags.MAGIC) && !copy.is(TensuraSkillTags.COPIABLE_MAGIC)) {
            return 0;
        } else {
            return lucifer.isMastered(owner) ? getCfg().copyChanceMastered : getCfg().copyChance;
        }
    }

    @Override
    public void onLearnFail(ManasSkillInstance instance, LivingEntity entity, ManasSkill toCopy) {
        // A failed copy of non-copiable magic or an ultimate skill gives nothing. A TensuraSkill
        // gives mastery equal to its acquiring cost times copyMasteryFail, plus the default
        // increment. It also sets an Arroganz cooldown of copyCooldownFail times that mastery, at
        // least 1. Example: cost 1000 and factor 0.01 give 10 mastery, and with copyCooldownFail
        // 20 the cooldown is 200. Any other skill gives one mastery point.
        var copy = toCopy.createDefaultInstance();
        if (copy.is(TensuraSkillTags.MAGIC) && !copy.is(TensuraSkillTags.COPIABLE_MAGIC)) {
            return;
        } else if ((toCopy instanceof Skill sk && sk.getType() == Skill.SkillType.ULTIMATE)) {
            return;
        } else if (toCopy instanceof TensuraSkill tensuraSkill) {
            double mastery = tensuraSkill.getAcquiringMagiculeCost(instance) * getCfg().copyMasteryFail;
            addMasteryPoint(instance, entity, (int)(mastery + this.getDefaultMasteryIncrement(instance, entity, MODE_ARROGANZ)));
            instance.setCoolDown(Math.max((int) (getCfg().copyCooldownFail * mastery), 1), MODE_ARROGANZ);
        } else {
            instance.addMasteryPoint(entity);
        }
    }

    @Override
    public void removeSubSkill(ManasSkillInstance instance, LivingEntity entity, ManasSkill skill, int mode) {
        // Acts only when some slot holds this skill in the given mode.
        List<AbilitySlot> matchingSlots = ISubAbilityModeHolder.getSubSlots(instance).stream()
                .filter(slot -> slot.getSkill() == skill)
                .toList();

        boolean hasTargetMode = matchingSlots.stream()
                .anyMatch(slot -> slot.getMode() == mode);

        if (!hasTargetMode) return;

        var subInstance = instance.getSubInstances().get(skill);
        // Counted before the interface removes the slot. A single matching slot means this removal
        // takes the copy's last mode.
        boolean removingLastMode = matchingSlots.size() <= 1;

        // Before the last mode is removed, a toggled copy is switched off and then forgets itself,
        // so its effects end while it is still stored.
        if (removingLastMode && subInstance != null) {
            if (subInstance.isToggled()) {
                subInstance.setToggled(false);
                subInstance.onToggleOff(entity);
            }
            subInstance.onForgetSkill(entity);
        }

        ISubAbilityModeHolder.super.removeSubSkill(instance, entity, skill, mode);

        // The sub-instance is dropped only if no slot for the skill remains after removal, so a
        // skill with several modes keeps its instance until its last slot goes.
        if (removingLastMode && ISubAbilityModeHolder.getSubSlots(instance).stream().noneMatch(slot -> slot.getSkill() == skill)) {
            instance.getSubInstances().remove(skill);
        }

        // Marking both the instance and storage dirty and syncing the shared copy storage keeps
        // clients and the Arroganz menu current.
        instance.markDirty();
        SkillAPI.getSkillsFrom(entity).markDirty();
        LuciferNodensCopyHelper.syncSharedCopyStomach(entity, instance);
    }

    private void applyPrisonBarrierBypass(ManasSkillInstance instance, LivingEntity attacker, DamageSource source) {
        // Applies only while Lucifer is toggled, when the attacker has Infinity Prison, and when
        // the attacker is the damage source's entity. The bypass level is raised to at least 2.0
        // and never lowered. Non-Tensura damage sources are left unchanged.
        if (!instance.isToggled()) return;
        if (!SkillUtils.hasSkill(attacker, UniqueSkills.INFINITY_PRISON.get())) return;
        if (source.getEntity() != attacker) return;

        if (source instanceof TensuraDamageSource src) {
            float cur = src.tensura$getBarrierBypassLevel();
            src.tensura$setBarrierBypassLevel(Math.max(cur, 2.0F));
        }
    }

    public void copySkillIgnoringStandaloneOwnership(ManasSkillInstance instance, LivingEntity entity, ManasSkill skill, int mode, double chance) {
        // Copies from the entity's own skill with no standalone-ownership block, so already
        // knowing the skill outside Lucifer does not stop the copy.
        copySkillInternal(instance, entity, skill, mode, chance, false);
    }

    private void copySkillInternal(ManasSkillInstance instance, LivingEntity entity, ManasSkill skill, int mode, double chance, boolean blockIfAlreadyKnowSkillStandalone) {
        // The entity is both the copier and the skill owner here, and the returned copy count is
        // not used.
        copyPlunderModes(instance, entity, targetInstanceForPlunder(entity, skill, mode), entity, mode, chance, blockIfAlreadyKnowSkillStandalone);
    }

    private ManasSkillInstance targetInstanceForPlunder(LivingEntity entity, ManasSkill skill, int mode) {
        // Uses the entity's learned instance of the skill when it exists, otherwise a fresh
        // default instance. The mode argument is not used.
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).orElseGet(skill::createDefaultInstance);
    }

    /**
     * Returns the number of modes copied, or 0 on any failure. A chance of 0 or less fails at
     * once. Missing modes are found by comparing the canonical holder with skillOwner's instance.
     * If none are missing and fallbackMode is not negative, only that fallback mode is tried.
     * Empty mode lists, and a standalone-known skill when blocking is requested, give the
     * empty-plunder feedback.
     */
    protected int copyPlunderModes(ManasSkillInstance instance, LivingEntity entity, ManasSkillInstance targetInstance, LivingEntity skillOwner, int fallbackMode, double chance, boolean blockIfAlreadyKnowSkillStandalone) {
        if (chance <= 0) {
            plunderFailFeedback(entity);
            return 0;
        }

        ManasSkill skill = targetInstance.getSkill();
        if (blockIfAlreadyKnowSkillStandalone && SkillUtils.hasSkill(entity, skill)) {
            plunderFailFeedback(entity);
            return 0;
        }

        ManasSkillInstance copyHolder = LuciferNodensCopyHelper.getCanonicalCopyHolder(entity).orElse(instance);
        List<Integer> modes = LuciferNodensCopyHelper.collectMissingCopyModes(copyHolder, skillOwner, targetInstance);
        // Example: an effect from mode 3 of a skill whose modes are all already copied retries
        // just mode 3.
        if (modes.isEmpty() && fallbackMode >= 0) modes = List.of(fallbackMode);
        if (modes.isEmpty()) {
            plunderFailFeedback(entity);
            return 0;
        }

        int copied = LuciferNodensCopyHelper.applyMissingCopyModes(entity, copyHolder, skill, modes, chance);
        if (copied <= 0) {
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("tensura.ability.activation_failed.plunder", skill.getChatDisplayName(false)).withStyle(ChatFormatting.RED), true);
                p.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            }

            return 0;
        }

        // Mastery and cooldown are awarded only after at least one mode was copied. When the
        // holder is another instance, this instance is also marked dirty so its state syncs.
        awardPlunderMastery(instance, entity, skill);
        if (copyHolder != instance) instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
        return copied;
    }

    /**
     * Feedback only reaches players, as an action-bar message and a fail sound. Other entities get
     * nothing.
     */
    private void plunderFailFeedback(LivingEntity entity) {
        if (entity instanceof Player p) {
            p.displayClientMessage(Component.translatable("tensura.ability.activation_failed.plunder.empty").withStyle(ChatFormatting.RED), true);
            p.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * masteryGain is the skill's acquiring cost times copyMastery. The total adds the default
     * increment and is truncated to an int. The Arroganz cooldown is copyCooldown times
     * masteryGain, at least 1. Example: cost 500 and copyMastery 0.02 give a gain of 10, and with
     * copyCooldown 20 the cooldown is 200. A non-Tensura skill gives one point and no cooldown.
     */
    protected void awardPlunderMastery(ManasSkillInstance instance, LivingEntity entity, ManasSkill skill) {
        if (skill instanceof TensuraSkill tensuraSkill) {
            double masteryGain = tensuraSkill.getAcquiringMagiculeCost(instance) * getCfg().copyMastery;
            int total = (int) (masteryGain + getDefaultMasteryIncrement(instance, entity, MODE_ARROGANZ));

            addMasteryPoint(instance, entity, total);

            int cd = Math.max((int) (getCfg().copyCooldown * masteryGain), 1);
            instance.setCoolDown(cd, MODE_ARROGANZ);
        } else {
            instance.addMasteryPoint(entity);
        }
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Built-in modes never scroll. A copy mode scrolls only if its sub-instance exists and
        // allows scrolling in the slot's mode.
        if (mode < getSubModeOffset(instance)) return false;

        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.isEmpty()) return false;

        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(mode - getSubModeOffset(instance));
            ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
            return sub != null && sub.canScroll(entity, slot.getMode());
        }

        return false;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Arroganz always ignores cooldown and mode 1 never does. A copy mode delegates to its
        // sub-instance, and a missing sub-instance means no.
        if (mode == MODE_ARROGANZ) return true;

        if (mode < getSubModeOffset(instance)) return false;

        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.isEmpty()) return false;

        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(mode - getSubModeOffset(instance));
            ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
            return sub != null && sub.canIgnoreCoolDown(entity, slot.getMode());
        }

        return false;
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Arroganz shows its timer exactly while mode 0 is on cooldown. Other modes follow the
        // parent.
        if (mode == MODE_ARROGANZ) {
            return instance.onCoolDown(MODE_ARROGANZ);
        } else {
            return super.shouldShowCoolDown(instance, entity, mode);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Built-in modes are not held. A copy re-checks activation on every held tick and stops as
        // soon as it may no longer activate.
        if (mode < getSubModeOffset(instance)) return false;

        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.isEmpty()) return false;

        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(mode - getSubModeOffset(instance));
            ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
            return sub != null && canActivateCopiedSkill(sub, entity, slot.getMode()) && sub.onHeld(entity, heldTicks, slot.getMode());
        }

        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Mirrors onPressed. It removes the attribute modifiers that the press added and moves the
        // copy's cooldown onto Lucifer's mode by taking the larger value, then clears the copy's
        // cooldown.
        if (mode < getSubModeOffset(instance)) return;

        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.isEmpty()) return;

        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(mode - getSubModeOffset(instance));
            ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
            if (subInstance == null) return;

            subInstance.onRelease(entity, heldTicks, keyNumber, slot.getMode());
            subInstance.removeAttributeModifiers(entity, slot.getMode());
            instance.setCoolDown(Math.max(subInstance.getCoolDown(slot.getMode()), instance.getCoolDown(mode)), mode);
            subInstance.setCoolDown(0, slot.getMode());
        }
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        // Built-in modes ignore scrolling. A copy receives the scroll delta with the slot's mode.
        if (mode < getSubModeOffset(instance)) return;

        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.isEmpty()) return;

        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(mode - getSubModeOffset(instance));
            ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
            if (sub != null) sub.onScroll(entity, delta, slot.getMode());
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount){
        // Forwards to each copy whose mode is currently slotted. The first copy that returns false
        // stops the loop and cancels the damage, and later copies are not called.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            if (isInSlot(owner, instance, slots.indexOf(slot) + getSubModeOffset(instance))) {
                ManasSkillInstance sub = subInstances.get(slot.getSkill());
                if (sub != null && !sub.onDamageEntity(owner, target, source, amount)) {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount){
        // The Infinity Prison bypass is applied before copies see the touch, so every copy works
        // with the raised level.
        applyPrisonBarrierBypass(instance, owner, source);

        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            if (isInSlot(owner, instance, slots.indexOf(slot) + getSubModeOffset(instance))) {
                ManasSkillInstance sub = subInstances.get(slot.getSkill());
                if (sub != null && !sub.onTouchEntity(owner, target, source, amount)) {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Same gating as onDamageEntity: only slotted copy modes are asked, and the first false
        // cancels.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            if (isInSlot(entity, instance, slots.indexOf(slot) + getSubModeOffset(instance))) {
                ManasSkillInstance sub = subInstances.get(slot.getSkill());
                if (sub != null && !sub.onTakenDamage(entity, source, amount)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Each copied skill is asked once, however many of its modes hold slots, and whether or
        // not any is slotted. The first false return is passed back.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (ManasSkill copiedSkill : slots.stream().map(AbilitySlot::getSkill).distinct().toList()) {
            ManasSkillInstance sub = subInstances.get(copiedSkill);
            if (sub != null && !sub.onDeath(entity, source)) return false;
        }

        return true;
    }

    public void onRespawn(ManasSkillInstance instance, ServerPlayer entity, boolean conqueredEnd) {
        // Each distinct copied skill that still has a sub-instance is notified once, and no result
        // is collected.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (ManasSkill copiedSkill : slots.stream().map(AbilitySlot::getSkill).distinct().toList()) {
            ManasSkillInstance sub = subInstances.get(copiedSkill);
            if (sub != null) sub.onRespawn(entity, conqueredEnd);
        }
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Slotted copies are asked first, and any false cancels the damage. Copy-on-damage runs
        // after that and always returns true, so it never cancels damage.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            int idx = slots.indexOf(slot) + getSubModeOffset(instance);
            if (isInSlot(entity, instance, idx)) {
                ManasSkillInstance sub = subInstances.get(slot.getSkill());
                if (sub != null && !sub.onBeingDamaged(entity, source, amount)) return false;
            }
        }

        // Copy-on-damage needs all of these: Arroganz off cooldown and slotted, not
        // self-inflicted, not invulnerability-bypassing damage, and an attacker not tagged
        // NO_SKILL_PLUNDER.
        if (instance.onCoolDown(MODE_ARROGANZ)) return true;
        if (!isInSlot(entity, instance, MODE_ARROGANZ)) return true;
        if (source.getEntity() == entity) return true;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;

        Entity damagingEntity = source.getEntity();
        if (damagingEntity != null && damagingEntity.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) return true;

        TensuraDamageSource tensuraSource = (TensuraDamageSource)source;
        // Damage with a barrier bypass level of 1.75 or more is not copied.
        if (tensuraSource.tensura$getBarrierBypassLevel() >= 1.75F) return true;

        ManasSkillInstance targetInstance = tensuraSource.tensura$getAbilityInstance();
        int mode = tensuraSource.tensura$getAbilityMode();
        // A negative mode means no ability mode is recorded. Lucifer's own damage is never copied.
        if (targetInstance == null || targetInstance.isTemporarySkill() || mode < 0 || targetInstance.getSkill() == this) return true;

        if (source.getEntity() instanceof Player p && p.getAbilities().invulnerable) return true;

        double chance = copyOnDamage(entity, instance, targetInstance, source);
        // Unmastered: tries only the mode that dealt the damage. Mastered: tries every missing
        // mode with fallback mode 0, but only when the attacker is a living entity.
        if (!instance.isMastered(entity)) {
            LuciferNodensCopyHelper.copyPlunderSingular(mode, instance, entity, targetInstance, chance, true);
        } else if (damagingEntity instanceof LivingEntity attacker) {
            LuciferNodensCopyHelper.copyPlunderModes(instance, entity, targetInstance, attacker, MODE_ARROGANZ, chance, false);
        }

        return true;
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        // Slotted copies can veto the effect first, before any copy or countermeasure runs.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            int idx = slots.indexOf(slot) + getSubModeOffset(instance);
            if (isInSlot(entity, instance, idx)) {
                ManasSkillInstance sub = subInstances.get(slot.getSkill());
                if (sub != null && !sub.onEffectAdded(entity, source, effect)) return false;
            }
        }

        MobEffectInstance eff = effect.get();
        // Effects applied by the entity itself, and null effects, are not copied.
        if (eff != null && source != entity) {
            if (source != null && source.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) return true;

            if (!instance.onCoolDown(MODE_ARROGANZ) && isInSlot(entity, instance, MODE_ARROGANZ)) {
                // The effect is read as a TensuraMobEffectInstance to find the skill and mode that
                // applied it. Copying needs a known skill, a non-negative mode, and a skill other
                // than Lucifer.
                TensuraMobEffectInstance tensura = (TensuraMobEffectInstance)eff;
                AbilitySlot slot = tensura.tensura$getSourceAbility();
                if (slot != null && slot.getSkill() != null && slot.getMode() >= 0 && slot.getSkill() != this) {
                    if (source instanceof Player p && p.getAbilities().invulnerable) return true;

                    // A non-living source falls back to the entity itself as skill owner. Copying
                    // happens only if the owner actually has the skill, and it is blocked when the
                    // entity already knows that skill outside Lucifer.
                    LivingEntity skillOwner = source instanceof LivingEntity living ? living : entity;
                    double chance = copyOnEffect(entity, instance, slot.getSkill());
                    SkillAPI.getSkillsFrom(skillOwner).getSkill(slot.getSkill()).ifPresent(targetInst -> copyPlunderModes(instance, entity, targetInst, skillOwner, slot.getMode(), chance, true));
                }
            }
        }

        // A mastery point is added for every call that reaches this point, including effects the
        // entity applied to itself. The countermeasure check then uses the canonical copy holder
        // and can reject the effect.
        instance.addMasteryPoint(entity);
        ManasSkillInstance counterHolder = LuciferNodensCopyHelper.getCanonicalCopyHolder(entity).orElse(instance);
        if (LuciferCountermeasureHelper.isLuciferCountermeasureActive(entity, instance)
                && LuciferCountermeasureHelper.blocksEffect(entity, counterHolder, effect.get())) {
            return false;
        }
        return true;
    }

    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult hitResult, Projectile projectile, Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
        // Nothing is forwarded unless Lucifer is slotted at all.
        if (!isInSlot(entity)) return;

        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        // Every slotted copy is notified. There is no early stop here, and results pass only
        // through the deflection and result Changeables.
        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null && isInSlot(entity, instance, slots.indexOf(slot) + getSubModeOffset(instance))) {
                subInstance.onProjectileHit(entity, hitResult, projectile, deflection, result);
            }
        }
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.@NotNull Default DefaultConfig() {
        // Reads the Lucifer section from the registry directly rather than through the cached cfg.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Lucifer;
    }
}
