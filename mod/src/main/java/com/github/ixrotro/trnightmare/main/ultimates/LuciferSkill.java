/*
 * Lets its holder copy other skills into sub-slots of this ultimate and use them as extra modes.
 * Mode 0 opens a sub-ability menu, mode 1 runs a targeted copy, and each mode from
 * getSubModeOffset (2) upward stands for one copied slot; every input and combat hook is forwarded
 * to that slot's sub-instance. Copying also happens passively in onBeingDamaged and onEffectAdded,
 * but only while mode 0 is slotted and off cooldown. Both paths get a chance from copyOnDamage or
 * copyOnEffect and pass it to copySkill, which first removes slots to stay under a 2-or-4 cap and
 * then calls learnSubSkill. Config values come from a lazily cached section, and meetEPRequirement
 * grants this skill to Pride holders.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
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
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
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
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class LuciferSkill extends Skill implements ISubAbilityModeHolder {

    /**
     * Cached Lucifer config section. It stays null until the first getCfg call and is then kept
     * for the life of this skill object, because nothing here clears it.
     */
    private NightmareUltSkillConfig.Lucifer cfg;

    /**
     * Loads the Lucifer section from the registry on first use and returns the cached reference
     * afterwards, so every method that reads copy chances, ranges or cooldowns shares one object.
     */
    private NightmareUltSkillConfig.Lucifer getCfg() {
        if (cfg == null) {
            NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            cfg = full.Lucifer;
        }
        return cfg;
    }

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/lucifer.png");
    public LuciferSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling needs non-negative mastery and the Infinity Prison unique skill. The toggle
        // state is only read by the event-based onTouchEntity overload, which raises barrier
        // bypass on the holder's own hits.
        return instance.getMastery() >= 0 && SkillUtils.hasSkill(entity, UniqueSkills.INFINITY_PRISON.get());
    }

    public double getDefaultAcquiringMagiculeCost() {
        return getCfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        // Reads the registry on every call instead of using the cached cfg, taking the shared
        // sin-ultimate mastery cap rather than a Lucifer-specific value.
        NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return full.ultMasteryConfig.masterySinUlt;
    }

    /**
     * Evolution hook. It only acts when it is given a Pride instance, the nightmare-ultimates
     * gamerule is on, the config flag allows evolution and every PRIDE_TO_LUCIFER condition holds.
     * It then teaches a fresh Lucifer instance that starts at this skill's acquirement mastery.
     */
    public void meetEPRequirement(ManasSkillInstance pride, LivingEntity livingEntity) {
        if(pride.getSkill() != UniqueSkills.PRIDE.get())
            return;
        if(!livingEntity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS))
            return;
        if (!getCfg().enableUltimateEvolution)
            return;
        if (EvolutionCondition.EvolutionUtil.checkAll(livingEntity, EvolutionConditions.PRIDE_TO_LUCIFER)) {
            TensuraSkillInstance lucifer = UltimateSkills.LUCIFER.get().createDefaultInstance();
            lucifer.setMastery(UltimateSkills.LUCIFER.get().getAcquirementMastery(livingEntity));
            SkillHelper.learnSkill(livingEntity, lucifer);
            livingEntity.sendSystemMessage(Component.translatable("nightmare.evolution.lucifer"));
        }
    }

    @Override
    public int getSubModeOffset(ManasSkillInstance instance) {
        // Modes 0 and 1 are built in, so copied slot i is reached through mode i + 2. Every
        // dispatch method below subtracts this offset to find the slot index.
        return 2;
    }

    public int getModes(ManasSkillInstance instance) {
        // Example: with three copied slots the skill has 2 + 3 = 5 modes, numbered 0 to 4.
        return 2 + ISubAbilityModeHolder.getSubSlots(instance).size();
    }

    @Override
    public int nextMode(LivingEntity livingEntity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles with wrap-around over instance.getModes(). Example with 5 modes: forward from 4
        // goes to 0, and reverse from 0 goes to 4.
        int max = instance.getModes();
        return reverse ? (mode == 0 ? max - 1 : mode - 1) : (mode == max - 1 ? 0 : mode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Every copied mode shares the single id "lucifer.copied". Only the display name below
        // tells copied modes apart.
        if (mode == 0) {
            return "lucifer.arroganz";
        }
        if (mode == 1) {
            return "lucifer.ocular_analysis";
        }
        return "lucifer.copied";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode == 0) {
            return Component.translatable("skill.lucifer.arroganz");
        }
        if (mode == 1) {
            return Component.translatable("skill.lucifer.ocular_analysis");
        }
        // A copied mode is named after what it holds. The slot index is mode - 2, and an index out
        // of range falls back to the superclass name. For a Tensura skill the sub-instance's own
        // mode name is used, or the plain skill name when that mode's id is "default" or no
        // sub-instance exists.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - this.getSubModeOffset(instance);
        if (index < 0 || index >= slots.size()) {
            return super.getModeName(instance, mode);
        }
        AbilitySlot abSlot = slots.get(index);
        ManasSkill manasSkill = abSlot.getSkill();
        if (manasSkill instanceof TensuraSkill tensuraSkill) {
            Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
            ManasSkillInstance subInstance = subInstances.get(abSlot.getSkill());
            if (subInstance != null) {
                // A copied default mode shows the skill's own name
                if (Objects.equals(tensuraSkill.getModeId(subInstance, abSlot.getMode()), "default")) {
                    return tensuraSkill.getName();
                }
                return tensuraSkill.getModeName(subInstance, abSlot.getMode());
            }
            return tensuraSkill.getName();
        }
        return manasSkill != null ? manasSkill.getName() : super.getModeName(instance, mode);
    }

    // ------------------------------------------------------------------
    // Ocular Analysis: projectile/entity copy
    // ------------------------------------------------------------------

    public void performOcularAnalysis(LivingEntity livingEntity, ManasSkillInstance manasSkillInstance) {
        NightmareUltSkillConfig.Lucifer config = getCfg();
        // The first choice is a Tensura projectile within copyRanged blocks. When none is
        // targeted, or it is no longer alive, the else branch looks for a living target instead.
        TensuraProjectile targetProjectile = ObjectSelectionHelper.getTargetingEntity(TensuraProjectile.class, livingEntity, config.copyRanged, 0.5, true, true, false);
        if (targetProjectile != null && targetProjectile.isAlive()) {
            ManasSkillInstance targetInstance = targetProjectile.getSkill();
            // A projectile that carries no skill, or one with negative mastery, fails at once.
            // Each failure path in this method also puts ocular analysis on cooldown.
            if (targetInstance == null || targetInstance.getMastery() < 0) {
                livingEntity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
                manasSkillInstance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
                return;
            }
            if (!canCopyForOcularAnalysis(targetInstance)) {
                livingEntity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
                manasSkillInstance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
                return;
            }
            ManasSkill skill = targetInstance.getSkill();
            int subMode = targetProjectile.getMode();
            livingEntity.swing(InteractionHand.MAIN_HAND, true);
            Changeable<ManasSkill> changeableSkill = Changeable.of(skill);
            Entity ownerEnt = targetProjectile.getOwner();
            double learnChance;
            // Projectiles fired by one of the caster's subordinates are always copied. Otherwise
            // the copy chance is the mastered or the unmastered config value.
            if (ownerEnt instanceof LivingEntity ownerLiving && SubordinateHelper.isSubordinate(ownerLiving, livingEntity)) {
                learnChance = 100.0;
            } else {
                learnChance = manasSkillInstance.isMastered(livingEntity) ? config.copyChanceMastered : config.copyChance;
            }
            // The plunder event may veto the copy (isFalse) or swap the skill through the
            // Changeable, which is why changeableSkill.get() is read afterwards. On a veto nothing
            // else happens: no message and no cooldown.
            if (!TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(targetProjectile.getOwner(), livingEntity, false, changeableSkill).isFalse()) {
                // A mastery point is granted before the learn roll, so it is kept even when
                // learning fails. Unlike copySkill, this path calls learnSubSkill directly and so
                // skips the slot cap and the copyMastery gain.
                manasSkillInstance.addMasteryPoint(livingEntity);
                boolean learned = this.learnSubSkill(manasSkillInstance, livingEntity, changeableSkill.get(), subMode, learnChance);
                if (learned) {
                    manasSkillInstance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
                    livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1, 1);
                } else {
                    livingEntity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed.plunder", targetInstance.getChatDisplayName(true)).withStyle(ChatFormatting.RED));
                    manasSkillInstance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
                }
            }
        } else {
            // Entity path: the target is looked up within copyRange. Invulnerable (creative-style)
            // players are refused with a cooldown.
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(livingEntity, config.copyRange, false);
            if (target != null && target.isAlive()) {
                if (target instanceof Player p && p.getAbilities().invulnerable) {
                    livingEntity.sendSystemMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED));
                    manasSkillInstance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
                    return;
                }
                livingEntity.swing(InteractionHand.MAIN_HAND, true);
                // The chance is 100 when the target is the caster's subordinate, otherwise the
                // mastered or unmastered copy chance.
                double rollChance = SubordinateHelper.isSubordinate(target, livingEntity) ? 100.0 :
                        manasSkillInstance.isMastered(livingEntity) ? config.copyChanceMastered : config.copyChance;
                // Stays true unless a skill is actually learned. Every other outcome, a plunder
                // veto included, ends in the fail sound and the cooldown below.
                boolean failed = true;
                // nextInt(100) yields 0 to 99 and the test uses <=. A chance of 30 therefore
                // passes on 31 of the 100 values, and 100 always passes.
                if (livingEntity.getRandom().nextInt(100) <= rollChance) {
                    // Only skills that pass canCopyForOcularAnalysis are candidates, and one is
                    // picked uniformly at random.
                    List<ManasSkillInstance> candidates = SkillAPI.getSkillsFrom(target).getLearnedSkills()
                            .stream().filter(this::canCopyForOcularAnalysis).toList();
                    if (!candidates.isEmpty()) {
                        ManasSkillInstance chosen = candidates.get(livingEntity.getRandom().nextInt(candidates.size()));
                        ManasSkill skill = chosen.getSkill();
                        // The copy keeps the target's currently active mode, clamped to 0 when it
                        // falls outside [0, max(1, modes)). Example: a skill reporting 0 modes
                        // gives maxModes 1, so only mode 0 is accepted.
                        int subMode = SkillInstanceCompat.getActiveMode(target, chosen);
                        int maxModes = Math.max(1, chosen.getModes());
                        if (subMode < 0 || subMode >= maxModes) {
                            subMode = 0;
                        }
                        Changeable<ManasSkill> changeableSkill = Changeable.of(skill);
                        if (!TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, livingEntity, false, changeableSkill).isFalse()) {
                            manasSkillInstance.addMasteryPoint(livingEntity);
                            // The chance was already rolled above, so learnSubSkill receives 100
                            // here to avoid a second roll.
                            boolean learned = this.learnSubSkill(manasSkillInstance, livingEntity, changeableSkill.get(), subMode, 100.0);
                            if (learned) {
                                manasSkillInstance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
                                livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1, 1);
                                failed = false;
                            } else {
                                livingEntity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed.plunder", skill.getChatDisplayName(true)).withStyle(ChatFormatting.RED));
                            }
                        }
                    } else {
                        livingEntity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed.plunder.empty").withStyle(ChatFormatting.RED));
                    }
                } else {
                    livingEntity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
                }
                if (failed) {
                    livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1, 1);
                    manasSkillInstance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
                }
            } else {
                livingEntity.sendSystemMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED));
                manasSkillInstance.setCoolDown((int) config.ocularAnalysisCooldown, 1);
            }
        }
    }

    /**
     * Filters valid skills for Ocular Analysis
     * Rejects temporary skills, magic, resist-skills, etc.
     */
    public boolean canCopyForOcularAnalysis(ManasSkillInstance instance) {
        if (instance.isTemporarySkill()) return false;
        if (instance.getMastery() < 0) return false;

        // Rejects unplunderable and magic skills
        if (instance.is(io.github.manasmods.tensura.data.TensuraSkillTags.NO_PLUNDERING)) return false;
        if (instance.is(io.github.manasmods.tensura.data.TensuraSkillTags.MAGIC)) return false;

        // Reject resist skills
        if (instance.getSkill() instanceof ResistSkill) return false;
        // Battlewill skills are always allowed
        if (instance.is(io.github.manasmods.tensura.data.TensuraSkillTags.BATTLEWILL)) return true;

        // Only these skill types may be copied
        ManasSkill s = instance.getSkill();
        if (s instanceof Skill) {
            Skill sk = (Skill) s;
            // Any SkillType not listed here is rejected.
            return sk.getType() == SkillType.COMMON ||
                    sk.getType() == SkillType.EXTRA ||
                    sk.getType() == SkillType.ULTIMATE ||
                    sk.getType() == SkillType.UNIQUE ||
                    sk.getType() == SkillType.INTRINSIC;
        }
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Mode 0 - arroganz mode open menu
        if(mode == 0) {
            // The menu is opened only for a server-side player. Other entities pressing mode 0 do
            // nothing.
            if (entity instanceof ServerPlayer player) {
                this.openSubAbilitySelectionMenu(player, this);
            }
            return;
        }

        // Mode 1 - ocular analysis
        if(mode == 1) {
            this.performOcularAnalysis(entity, instance);
            return;
        }

        // Everything else - delegate to sub-skill
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.isEmpty()) {
            return;
        }

        int index = mode - this.getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(index);
            ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
            if (sub != null) {
                sub.onPressed(entity, keyNumber, slot.getMode());
                // Attribute modifiers added while the key is held are removed again in onRelease.
                sub.addHeldAttributeModifiers(entity, slot.getMode());
                // The cooldown moves onto Lucifer's own mode, which takes the larger of the two
                // values, and the sub-instance's cooldown is reset to 0. Example: the sub sets 40
                // and Lucifer's mode holds 10, so the mode gets 40 and the sub gets 0.
                instance.setCoolDown(Math.max(sub.getCoolDown(slot.getMode()),
                        instance.getCoolDown(mode)), mode);
                sub.setCoolDown(0, slot.getMode());
            }
        }

    }

    /**
     * Returns the copy chance for an incoming damaging ability, or 0 to block copying. Temporary
     * skills, sub-instances (so copied abilities can't be re-copied from another copier),
     * non-copiable magic and ultimate-type damage sources all give 0, and copySkillInternal treats
     * a chance of 0 or less as a failure.
     */
    public double copyOnDamage(LivingEntity player, ManasSkillInstance lucifer, ManasSkillInstance sourceAbility, DamageSource damageSource) {
        if (sourceAbility.isTemporarySkill() || sourceAbility.isSubInstance()) {
            return 0;
        } else {
            if (sourceAbility.is(TensuraSkillTags.MAGIC) && !sourceAbility.is(TensuraSkillTags.COPIABLE_MAGIC)) {
                return 0;
            }

            if (damageSource instanceof TensuraDamageSource tensuraDamageSource) {
                if (tensuraDamageSource.tensura$getSkillType() == Skill.SkillType.ULTIMATE) {
                    return 0;
                }
            }

            return lucifer.isMastered(player) ? getCfg().copyChanceMastered : getCfg().copyChance;
        }
    }

    /**
     * Applies the copyOnDamage rules to an effect's source skill. The magic tags are checked on a
     * freshly created default instance, and the ultimate check reads the skill's type directly
     * because no damage source exists.
     */
    private double copyOnEffect(LivingEntity player, ManasSkillInstance lucifer, ManasSkill sourceAbility) {
        ManasSkillInstance copy = sourceAbility.createDefaultInstance();
        if (copy.is(TensuraSkillTags.MAGIC) && !copy.is(TensuraSkillTags.COPIABLE_MAGIC)) {
            return 0;
        }

        if (sourceAbility instanceof Skill skill) {
            if (skill.getType() == Skill.SkillType.ULTIMATE) {
                return 0;
            }
        }

        return lucifer.isMastered(player) ? getCfg().copyChanceMastered : getCfg().copyChance;
    }

    /**
     * Consolation on a failed copy of a non-ultimate skill that isn't non-copiable magic. Mastery
     * grows by acquiring cost times copyMasteryFail plus the default increment, and mode 0 gets a
     * cooldown of copyCooldownFail times the cost-based part, at least 1. Example: cost 1000 and
     * factor 0.01 give 10 mastery plus the increment; with copyCooldownFail 2 the cooldown is 20.
     */
    public void onLearnFail(ManasSkillInstance lucifer, LivingEntity player, ManasSkill toCopy) {
        ManasSkillInstance copy = toCopy.createDefaultInstance();
        if (!copy.is(TensuraSkillTags.MAGIC) || copy.is(TensuraSkillTags.COPIABLE_MAGIC)) {
            if (toCopy instanceof TensuraSkill tensuraSkill) {
                if (toCopy instanceof Skill skill) {
                    if (skill.getType() == Skill.SkillType.ULTIMATE) {
                        return;
                    }
                }

                double mastery = tensuraSkill.getAcquiringMagiculeCost(lucifer) * getCfg().copyMasteryFail;
                this.addMasteryPoint(lucifer, player, (int)(mastery + this.getDefaultMasteryIncrement(lucifer, player, 0)));
                lucifer.setCoolDown(Math.max((int)(getCfg().copyCooldownFail * mastery), 1), 0);
            } else {
                lucifer.addMasteryPoint(player);
            }
        }
    }

    /**
     * While the skill is toggled and the holder has Infinity Prison, the holder's own hits get a
     * barrier bypass level of at least 2.0. That clears the 1.75 threshold in onBeingDamaged, so
     * another Lucifer holder cannot passively copy from these hits.
     */
    public void onTouchEntity(ManasSkillInstance lucifer, LivingEntity player, LivingIncomingDamageEvent event) {
        if (!lucifer.isToggled()) {
            return;
        }

        if (!SkillUtils.hasSkill(player, UniqueSkills.INFINITY_PRISON.get())) {
            return;
        }

        if (event.getSource().getEntity() != player) {
            return;
        }

        // The cast assumes every damage source reaching this hook is a TensuraDamageSource.
        TensuraDamageSource source = (TensuraDamageSource)event.getSource();
        float cur = source.tensura$getBarrierBypassLevel();
        source.tensura$setBarrierBypassLevel(Math.max(cur, 2.0F));
    }

    /**
     * Refuses to copy a skill the entity already owns as a standalone skill.
     */
    public void copySkill(ManasSkillInstance lucifer, LivingEntity player, ManasSkill skill, int mode, double chance) {
        copySkillInternal(lucifer, player, skill, mode, chance, true);
    }

    /**
     * Same as copySkill without the standalone-ownership refusal, so a skill the entity already
     * has can still be taken into a slot.
     */
    public void copySkillIgnoringStandaloneOwnership(ManasSkillInstance lucifer, LivingEntity player, ManasSkill skill,
                                                     int mode, double chance) {
        copySkillInternal(lucifer, player, skill, mode, chance, false);
    }

    /**
     * Common copy routine. A chance of 0 or less, or an owned skill when blocking is on, ends with
     * an action-bar message and fail sound (players only) and nothing is learned.
     */
    private void copySkillInternal(ManasSkillInstance lucifer, LivingEntity player, ManasSkill skill, int mode,
                                   double chance, boolean blockIfAlreadyKnowSkillStandalone) {
        if (chance <= 0) {
            if (player instanceof Player p) {
                p.displayClientMessage(Component.translatable("tensura.ability.activation_failed.plunder.empty").withStyle(ChatFormatting.RED), true);
                p.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1, 1);
            }

            return;
        } else if (blockIfAlreadyKnowSkillStandalone && SkillUtils.hasSkill(player, skill)) {
            if (player instanceof Player p) {
                p.displayClientMessage(Component.translatable("tensura.ability.activation_failed.plunder.empty").withStyle(ChatFormatting.RED), true);
                p.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1, 1);
            }

            return;
        } else {
            // Mastered Lucifer holds up to 4 copied slots, unmastered up to 2.
            int maxCopiedModes = lucifer.isMastered(player) ? 4 : 2;
            List<AbilitySlot> slots;
            // Removes the slot at index 0 and re-reads the list until there is room for one more.
            // Example: unmastered with 2 slots removes one, leaving 1, and the new copy makes 2.
            // Removal happens before learning, so a failed learn still loses the removed slot.
            for(slots = ISubAbilityModeHolder.getSubSlots(lucifer); slots.size() >= maxCopiedModes && !slots.isEmpty(); slots = ISubAbilityModeHolder.getSubSlots(lucifer)) {
                AbilitySlot oldest = slots.get(0);
                this.removeSubSkill(lucifer, player, oldest.getSkill(), oldest.getMode());
            }

            boolean learned = this.learnSubSkill(lucifer, player, skill, mode, chance);
            if (!learned) {
                if (player instanceof Player p) {
                    p.displayClientMessage(Component.translatable("tensura.ability.activation_failed.plunder", skill.getChatDisplayName(false)).withStyle(ChatFormatting.RED), true);
                    p.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1, 1);
                }

                return;
            } else {
                if (skill instanceof TensuraSkill tensuraSkill) {
                    // Mastery gain scales with the copied skill's acquiring cost. Example: cost
                    // 2000 and copyMastery 0.005 give 10, plus the default increment. With
                    // copyCooldown 3, mode 0 then gets a cooldown of 30 (at least 1), and that
                    // cooldown pauses passive copying.
                    double masteryGain = tensuraSkill.getAcquiringMagiculeCost(lucifer) * getCfg().copyMastery;
                    int total = (int) (masteryGain + (double) this.getDefaultMasteryIncrement(lucifer, player, 0));
                    this.addMasteryPoint(lucifer, player, total);
                    int cd = Math.max((int)(getCfg().copyCooldown * masteryGain), 1);
                    lucifer.setCoolDown(cd, 0);
                } else {
                    lucifer.addMasteryPoint(player);
                }

                player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
            }
        }
    }

    /**
     * Scrolling is only possible on copied modes, and the answer comes from the slot's
     * sub-instance. Modes 0 and 1 and out-of-range indexes give false.
     */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity livingEntity, int mode) {
        if (mode < this.getSubModeOffset(instance)) {
            return false;
        } else {
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            if (slots.isEmpty()) {
                return false;
            } else {
                int index = mode - this.getSubModeOffset(instance);
                if (index >= 0 && index < slots.size()) {
                    AbilitySlot slot = slots.get(mode - this.getSubModeOffset(instance));
                    ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
                    return sub != null && sub.canScroll(livingEntity, slot.getMode());
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Mode 0 (the menu) can always be used on cooldown. Mode 1 cannot, and copied modes ask their
     * sub-instance.
     */
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity livingEntity, int mode) {
        if (mode == 0) {
            return true;
        } else if (mode < this.getSubModeOffset(instance)) {
            return false;
        } else {
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            if (slots.isEmpty()) {
                return false;
            } else {
                int index = mode - this.getSubModeOffset(instance);
                if (index >= 0 && index < slots.size()) {
                    AbilitySlot slot = slots.get(mode - this.getSubModeOffset(instance));
                    ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
                    return sub != null && sub.canIgnoreCoolDown(livingEntity, slot.getMode());
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity player, int mode) {
        // Mode 0's cooldown is only set by copying, so it is shown just while it is running.
        if (mode == 0) {
            return instance.onCoolDown(mode);
        } else {
            return super.shouldShowCoolDown(instance, player, mode);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks, int mode) {
        if (mode < this.getSubModeOffset(instance)) {
            return false;
        } else {
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            if (slots.isEmpty()) {
                return false;
            } else {
                int index = mode - this.getSubModeOffset(instance);
                if (index >= 0 && index < slots.size()) {
                    AbilitySlot slot = slots.get(mode - this.getSubModeOffset(instance));
                    ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
                    return sub != null && sub.onHeld(livingEntity, heldTicks, slot.getMode());
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks, int keyNumber, int mode) {
        if (mode < this.getSubModeOffset(instance)) {
            return;
        } else {
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            if (slots.isEmpty()) {
                return;
            }

            int index = mode - this.getSubModeOffset(instance);
            if (index >= 0 && index < slots.size()) {
                AbilitySlot slot = slots.get(mode - this.getSubModeOffset(instance));
                ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
                if (subInstance != null) {
                    subInstance.onRelease(livingEntity, heldTicks, keyNumber, slot.getMode());
                    subInstance.removeAttributeModifiers(livingEntity, slot.getMode());
                    instance.setCoolDown(Math.max(subInstance.getCoolDown(slot.getMode()), instance.getCoolDown(mode)), mode);
                    subInstance.setCoolDown(0, slot.getMode());
                }
            }
        }
    }

    /**
     * Forwards the scroll delta to the slot's sub-instance, using the mode stored in the slot.
     */
    public void onScroll(ManasSkillInstance instance, LivingEntity livingEntity, double delta, int mode) {
        if (mode < this.getSubModeOffset(instance)) {
            return;
        } else {
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            if (slots.isEmpty()) {
                return;
            }

            int index = mode - this.getSubModeOffset(instance);
            if (index >= 0 && index < slots.size()) {
                AbilitySlot slot = slots.get(mode - this.getSubModeOffset(instance));
                ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
                if (sub != null) {
                    sub.onScroll(livingEntity, delta, slot.getMode());
                }
            }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> baseAmount) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            if (this.isInSlot(owner, instance, slots.indexOf(slot) + this.getSubModeOffset(instance))) {
                ManasSkillInstance sub = subInstances.get(slot.getSkill());
                if (sub != null && !sub.onDamageEntity(owner, target, source, baseAmount)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same gating and short-circuit as onDamageEntity, applied to the touch hook.
     */
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            if (this.isInSlot(owner, instance, slots.indexOf(slot) + this.getSubModeOffset(instance))) {
                ManasSkillInstance sub = subInstances.get(slot.getSkill());
                if (sub != null && !sub.onTouchEntity(owner, target, source, amount)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Equipped copied slots may cancel incoming damage by returning false; otherwise the result is
     * true.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            if (this.isInSlot(entity, instance, slots.indexOf(slot) + this.getSubModeOffset(instance))) {
                ManasSkillInstance sub = subInstances.get(slot.getSkill());
                if (sub != null && !sub.onTakenDamage(entity, source, amount)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Death is passed to every copied skill whether or not it is equipped. distinct() ensures that
     * a skill copied into several slots (different modes, one sub-instance) is called only once.
     */
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (ManasSkill copiedSkill : slots.stream().map(AbilitySlot::getSkill).distinct().toList()) {
            ManasSkillInstance sub = subInstances.get(copiedSkill);
            if (sub != null && !sub.onDeath(entity, source)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Like onDeath, every distinct copied skill's sub-instance gets the respawn call whether or
     * not it is equipped.
     */
    public void onRespawn(ManasSkillInstance instance, ServerPlayer entity, boolean conqueredEnd) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (ManasSkill copiedSkill : slots.stream().map(AbilitySlot::getSkill).distinct().toList()) {
            ManasSkillInstance sub = subInstances.get(copiedSkill);
            if (sub != null) {
                sub.onRespawn(entity, conqueredEnd);
            }
        }
    }

    /**
     * Sub-instances of equipped copied slots are asked first and may cancel the damage. Then
     * passive copying runs, but only with mode 0 slotted and off cooldown. Every later branch
     * returns true, so copying never cancels damage.
     */
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            int idx = slots.indexOf(slot) + this.getSubModeOffset(instance);
            if (this.isInSlot(entity, instance, idx)) {
                ManasSkillInstance sub = subInstances.get(slot.getSkill());
                if (sub != null && !sub.onBeingDamaged(entity, source, amount)) {
                    return false;
                }
            }
        }

        if (!instance.onCoolDown(0) && this.isInSlot(entity, instance, 0)) {
            // Damage the holder causes to itself, invulnerability-bypassing damage, and attackers
            // tagged NO_SKILL_PLUNDER are never copied.
            if (source.getEntity() == entity) {
                return true;
            } else if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                return true;
            } else {
                Entity damagingEntity = source.getEntity();
                if (damagingEntity != null && damagingEntity.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) {
                    return true;
                } else {
                    // The cast assumes a Tensura damage source. A bypass level of 1.75 or more,
                    // which includes the 2.0 set by the toggled onTouchEntity, prevents copying.
                    TensuraDamageSource tensuraSource = (TensuraDamageSource)source;
                    if (tensuraSource.tensura$getBarrierBypassLevel() >= 1.75F) {
                        return true;
                    } else {
                        ManasSkillInstance targetInstance = tensuraSource.tensura$getAbilityInstance();
                        int mode = tensuraSource.tensura$getAbilityMode();
                        // Copying needs a non-temporary ability with a valid mode that isn't
                        // Lucifer itself, and the attacker must not be an invulnerable player.
                        if (targetInstance != null && !targetInstance.isTemporarySkill() && mode >= 0 && targetInstance.getSkill() != this) {
                            if (source.getEntity() instanceof Player) {
                                Player p = (Player)source.getEntity();
                                if (p.getAbilities().invulnerable) {
                                    return true;
                                }
                            }

                            // copySkill still runs when the chance is 0, in which case it only
                            // shows the failure message and sound.
                            double chance = this.copyOnDamage(entity, instance, targetInstance, source);
                            this.copySkill(instance, entity, targetInstance.getSkill(), mode, chance);
                            return true;
                        } else {
                            return true;
                        }
                    }
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Equipped copied slots handle the effect first and may reject it. Passive copying of the
     * effect's source ability then needs mode 0 slotted, off cooldown and mastered, which is
     * stricter than the damage path.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            int idx = slots.indexOf(slot) + this.getSubModeOffset(instance);
            if (this.isInSlot(entity, instance, idx)) {
                ManasSkillInstance sub = subInstances.get(slot.getSkill());
                if (sub != null && !sub.onEffectAdded(entity, source, effect)) {
                    return false;
                }
            }
        }

        MobEffectInstance eff = effect.get();
        if (eff == null) {
            return true;
        } else if (source == entity) {
            return true;
        } else if (source != null && source.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) {
            return true;
        } else if (!instance.onCoolDown(0) && instance.isMastered(entity)) {
            if (this.isInSlot(entity, instance, 0)) {
                // The cast assumes every MobEffectInstance is a TensuraMobEffectInstance that
                // records the ability slot that created it. A missing slot, skill or valid mode,
                // or Lucifer itself as the source, stops the copy.
                TensuraMobEffectInstance tensura = (TensuraMobEffectInstance)eff;
                AbilitySlot slot = tensura.tensura$getSourceAbility();
                if (slot != null && slot.getSkill() != null && slot.getMode() >= 0 && slot.getSkill() != this) {
                    if (source instanceof Player) {
                        Player p = (Player)source;
                        if (p.getAbilities().invulnerable) {
                            return true;
                        }
                    }

                    // The chance comes from copyOnEffect, and the copy keeps the source slot's
                    // mode. Returning true leaves the effect applied whatever the copy outcome.
                    double chance = this.copyOnEffect(entity, instance, slot.getSkill());
                    this.copySkill(instance, entity, slot.getSkill(), slot.getMode(), chance);
                    return true;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public void onProjectileHit(ManasSkillInstance instance, LivingEntity target, EntityHitResult result, Projectile projectile, Changeable<ProjectileDeflection> hitInfo, Changeable<EntityEvents.ProjectileHitResult> hitResult) {
        // Only acts when the one-argument isInSlot check passes. Each copied slot whose mode is
        // equipped then gets the hit, and sub-instances adjust the result through the Changeable
        // deflection and hit-result holders.
        if (this.isInSlot(target)) {
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

            for(AbilitySlot slot : slots) {
                ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
                if (subInstance != null && this.isInSlot(target, instance, slots.indexOf(slot) + this.getSubModeOffset(instance))) {
                    subInstance.onProjectileHit(target, result, projectile, hitInfo, hitResult);
                }
            }

        }
    }
}
