package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.session.TemptationHelper;
import com.github.ixrotro.trnightmare.ability.session.TemptationSessionHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.TrNightmarePayloads;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Tempter unique skill.
 * <p>
 * The first five modes are Charm, Temptation World, Reality Exchange,
 * Solicitation and End of World. Solicitation and End of World must be
 * learned separately before use.
 * <p>
 * Modes {@code >=} the sub mode offset expose copied skills as additional
 * mode slots; they are only available while the caster's inner world is active.
 */
public class TempterSkill extends Skill implements ISubAbilityModeHolder {
    public static final int MODE_CHARM = 0;
    public static final int MODE_TEMPTATION_WORLD = 1;
    public static final int MODE_REALITY_EXCHANGE = 2;
    public static final int MODE_SOLICITATION = 3;
    public static final int MODE_END_OF_WORLD = 4;

    public static final String LEARN_SOLICITATION = "tempter.solicitation";
    public static final String LEARN_END_OF_WORLD = "tempter.end_of_world";

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/tempter.png");

    public TempterSkill() {
        super(SkillType.UNIQUE);
    }

    private static NightmareUniqueSkillConfig.Tempter tempterCfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        // A missing config, or a missing Tempter section, falls back to a fresh default section,
        // so the getters below never see null here.
        return root != null && root.Tempter != null ? root.Tempter : new NightmareUniqueSkillConfig.Tempter();
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return tempterCfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masterySinUlt;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // An entity that already has Tempter never passes, so the evolution message is not sent
        // again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this))
            return false;
        return this.checkAcquiringRequirement(entity, newEP, SkillAPI.getSkillsFrom(entity));
    }

    /**
     * Acquired through the Seeker to Tempter evolution conditions.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP, SkillStorage storage) {
        // The message goes out on every check where all conditions pass, so callers should invoke
        // this only when acquisition is actually being decided.
        if (EvolutionConditions.SEEKER_TO_TEMPER != null
                && EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.SEEKER_TO_TEMPER)) {
            entity.sendSystemMessage(Component.translatable("trnightmare.evolution.tempter").withStyle(ChatFormatting.DARK_PURPLE));
            return true;
        }
        return false;
    }

    @Override
    public void openSubAbilitySelectionMenu(ServerPlayer player, ManasSkill skill) {
        NightmareNetwork.sendTo(new TrNightmarePayloads.OpenArroganzMenu(player.getId(), skill.getRegistryName()), player);
    }

    @Override
    public int getSubModeOffset(ManasSkillInstance instance) {
        // Must equal the number of fixed modes (Charm through End of World, 0..4). Copied slot i
        // maps to mode 5 + i; for example, slot 0 is mode 5 and slot 2 is mode 7.
        return 5;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        int offset = this.getSubModeOffset(instance);

        // Copied modes (appended after the five main Tempter slots) are a
        // session-only feature. Outside the inner world the slot panel
        // shows only Charm / Temptation World / Reality Exchange /
        // Solicitation / End of World.
        if (!TemptationSessionHelper.hasInnerWorldActive(instance)) {
            // Outside the inner world only modes 0..4 exist, even if copied slots are stored.
            return offset;
        }
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        return offset + slots.size();
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps in both directions over the current mode count. With 7 modes, max is 6: forward
        // from 6 goes to 0, and reverse from 0 goes to 6. The count drops back to 5 when the inner
        // world ends.
        int max = instance.getModes() - 1;
        return reverse ? (mode == 0 ? max : mode - 1) : (mode >= max ? 0 : mode + 1);
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // Only these two modes need learning points; the other fixed modes are usable without
        // learning.
        return List.of(MODE_SOLICITATION, MODE_END_OF_WORLD);
    }

    /**
     * Solicitation and End of World each use their own learning point thresholds from the config.
     * Other modes fall back to the base implementation.
     */
    @Override
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode == MODE_SOLICITATION) {
            return tempterCfg().solicitationLearnPoints;
        }
        if (mode == MODE_END_OF_WORLD) {
            return tempterCfg().endOfWorldLearnPoints;
        }
        return super.getLearningPointRequirement(instance, entity, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_CHARM -> Component.translatable("trnightmare.skill.mode.tempter.charm");
            case MODE_TEMPTATION_WORLD -> Component.translatable("trnightmare.skill.mode.tempter.temptation_world");
            case MODE_REALITY_EXCHANGE -> Component.translatable("trnightmare.skill.mode.tempter.reality_exchange");
            case MODE_SOLICITATION -> Component.translatable("trnightmare.skill.mode.tempter.solicitation");
            case MODE_END_OF_WORLD -> Component.translatable("trnightmare.skill.mode.tempter.end_of_world");
            default -> copiedModeName(instance, mode);
        };
    }

    private Component copiedModeName(ManasSkillInstance instance, int mode) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - this.getSubModeOffset(instance);
        // An index outside the stored slots gives an empty name rather than throwing.
        if (index < 0 || index >= slots.size()) {
            return Component.empty();
        }
        AbilitySlot slot = slots.get(index);
        ManasSkill manasSkill = slot.getSkill();
        if (manasSkill instanceof TensuraSkill tensuraSkill) {
            ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
            // Without a sub instance the copied skill's plain name is shown instead of its mode
            // name.
            return sub != null ? tensuraSkill.getModeName(sub, slot.getMode()) : tensuraSkill.getName();
        }
        return manasSkill != null ? manasSkill.getName() : Component.empty();
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Fixed modes can always scroll. Copied modes can only while their slot exists, with no
        // inner-world check here.
        if (mode < this.getSubModeOffset(instance)) {
            return true;
        }
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - this.getSubModeOffset(instance);
        return index >= 0 && index < slots.size();
    }

    /**
     * Handles presses for the Tempter's own modes (Charm / Temptation World /
     * Reality Exchange / Solicitation / End of World); any other mode is
     * forwarded to the copied sub skill in that slot.
     * Solicitation opens the sub skill selector inside the caster's inner world.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses are handled only on the server; on the client every mode returns here with no
        // effect.
        if (entity.level().isClientSide()) return;

        if (mode == MODE_CHARM) {
            TemptationHelper.charm(instance, entity);
            return;
        }

        if (mode == MODE_TEMPTATION_WORLD && entity instanceof ServerPlayer player) {
            if (TemptationSessionHelper.isOwnerInnerWorld(player)) {
                // Pressing Temptation World while already inside the inner
                // world exits it, same toggle behavior as Reality Exchange.
                TemptationSessionHelper.forceEndSession(player, true);
                // 1200 ticks is 60 seconds at 20 ticks per second.
                instance.setCoolDown(1200, mode);
                return;
            }
            TemptationSessionHelper.castTemptationWorld(player, instance, true);
            // Mastery is gained only when the pull reports true; casting alone gives none.
            if (TemptationSessionHelper.pullNearbyNonAlliesIntoInnerWorld(player, true)) {
                instance.addMasteryPoint(entity);
            }
            return;
        }

        if (mode == MODE_REALITY_EXCHANGE) {
            // Exit path: while inside the inner world Reality Exchange pressed
            // again ends the session. We only check this when the caster is the
            // session owner so another player's tempter set doesn't accidentally
            // collapse someone else's inner world.
            if (entity instanceof ServerPlayer player && NightmareDimensions.isInnerWorld(player.level())) {
                UUID ownerId = NightmareDimensions.ownerFromInnerWorld(player.level());
                if (ownerId != null && ownerId.equals(player.getUUID())) {
                    TemptationSessionHelper.forceEndSession(player, true);
                    instance.setCoolDown(1200, mode);
                }
                // Inside any inner world this press ends here, so a non-owner's Reality Exchange
                // does nothing at all.
                return;
            }
            // Entry path: requires the skill to be mastered; pulls every
            // marked creature into the inner world.
            if (!instance.isMastered(entity)) {
                return;
            }
            if (entity instanceof ServerPlayer player) {
                TemptationSessionHelper.pullMarkedIntoInnerWorld(player);
                // A mastery point is added on every entry press, whatever the pull brought in.
                instance.addMasteryPoint(entity);
            }
            return;
        }

        if (mode == MODE_SOLICITATION) {
            // When learnMode returns true the press was spent on learning, so nothing else runs
            // this time.
            if (learnMode(instance, entity, mode)) {
                return;
            }
            if (this.isModeLearned(instance, entity, mode) && instance.isMastered(entity)) {
                if (entity instanceof ServerPlayer sp) {
                    if (!TemptationSessionHelper.isOwnerInnerWorld(sp)) {
                        // Solicitation is refused outside the caster's own inner world, even when
                        // learned and mastered.
                        sp.sendSystemMessage(Component.translatable("trnightmare.temptation.solicitation.inner_world_only").withStyle(ChatFormatting.RED));
                        return;
                    }
                    this.openSubAbilitySelectionMenu(sp, this);
                }
            }
            return;
        }

        if (mode == MODE_END_OF_WORLD) {
            // This requires normal mode learning before an End of World cast.
            if (learnMode(instance, entity, mode)) return;
            if (!this.isModeLearned(instance, entity, mode) || !instance.isMastered(entity)) return;
            if (entity instanceof ServerPlayer player && TemptationSessionHelper.isOwnerInnerWorld(player)) {
                TemptationSessionHelper.collapseDimension(player, 1000.0F, 500.0F, 0.3F);
                // 500 ticks is 25 seconds. The collapse, cooldown and mastery only happen for the
                // owner inside their own inner world.
                instance.setCoolDown(500, mode);
                instance.addMasteryPoint(entity);
            }
            return;
        }

        // Everything else is a copied subskill mode.
        this.useCopiedMode(instance, entity, keyNumber, mode);
    }

    /** Dispatches onPressed to the copied child skill for the given Tempter mode slot. */
    private void useCopiedMode(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!this.canUseCopiedModes(instance, entity)) return;
        AbilitySlot slot = this.getCopiedSlot(instance, mode);
        if (slot == null) return;
        ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
        if (sub == null) return;
        sub.onPressed(entity, keyNumber, slot.getMode());
        sub.addHeldAttributeModifiers(entity, slot.getMode());
        // Copy the child's current cooldown onto Tempter's outer slot so
        // the hotbar reflects the active cooldown, then reset the child's
        // value so the cooldown is only tracked on Tempter's slot.
        instance.setCoolDown(Math.max(sub.getCoolDown(slot.getMode()), instance.getCoolDown(mode)), mode);
        sub.setCoolDown(0, slot.getMode());
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!this.canUseCopiedModes(instance, entity)) return false;
        AbilitySlot slot = this.getCopiedSlot(instance, mode);
        if (slot == null) return false;
        ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
        return sub != null && sub.onHeld(entity, heldTicks, slot.getMode());
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!this.canUseCopiedModes(instance, entity)) return;
        AbilitySlot slot = this.getCopiedSlot(instance, mode);
        if (slot == null) return;
        ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
        if (sub == null) return;
        sub.onRelease(entity, heldTicks, keyNumber, slot.getMode());
        sub.removeAttributeModifiers(entity, slot.getMode());
        // See useCopiedMode for why we transfer cooldown to Tempter's
        // hotbar slot and then reset the child's value back to 0.
        instance.setCoolDown(Math.max(sub.getCoolDown(slot.getMode()), instance.getCoolDown(mode)), mode);
        sub.setCoolDown(0, slot.getMode());
    }

    /** Forwards scroll events to the copied child skill so it can handle its own scrolling. */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (!this.canUseCopiedModes(instance, entity)) return;
        AbilitySlot slot = this.getCopiedSlot(instance, mode);
        if (slot == null) return;
        ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
        if (sub != null) {
            sub.onScroll(entity, delta, slot.getMode());
        }
    }

    /**
     * For copied modes, delegates to the copied child skill's
     * {@code shouldTriggerReleaseOnHeldInterrupt}; otherwise uses the default.
     */
    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        AbilitySlot slot = this.getCopiedSlot(instance, mode);
        // This delegates whenever a slot exists for the mode, with no inner-world or owner check.
        if (slot != null) {
            ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
            if (sub != null && sub.getSkill() instanceof Skill copiedSkill) {
                return copiedSkill.shouldTriggerReleaseOnHeldInterrupt(sub, entity, keyNumber, slot.getMode());
            }
        }
        return super.shouldTriggerReleaseOnHeldInterrupt(instance, entity, keyNumber, mode);
    }

    private boolean canUseCopiedModes(ManasSkillInstance instance, LivingEntity entity) {
        // Tempter copied modes only fire for the inner-world session owner
        // while their inner world is actually active.
        if (entity instanceof Player player) {
            return TemptationSessionHelper.hasInnerWorldActive(instance)
                    && TemptationSessionHelper.isOwnerInnerWorld(player);
        }
        return false;
    }

    private AbilitySlot getCopiedSlot(ManasSkillInstance instance, int mode) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - this.getSubModeOffset(instance);
        return index >= 0 && index < slots.size() ? slots.get(index) : null;
    }

    private boolean isModeLearned(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Points are read under the getModeId key. Every copied mode shares the "tempter.copied"
        // key.
        return instance.getOrCreateTag().getDouble(this.getModeId(instance, mode)) >= this.getLearningPointRequirement(instance, entity, mode);
    }

    /**
     * Passively copies skills that hit the caster, using Tempter's configured
     * copy chances and cooldown. Ultimate skills and skills tagged as
     * non-plunderable are never copied.
     */
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Every path returns true, so this passive never cancels damage; it only decides whether
        // the hitting skill is copied.
        if (!solicitationPassiveActive(entity, instance)) {
            return true;
        }
        // Mode 0 is Charm's slot, so the copy cooldown and Charm's cooldown are the same value: a
        // copy puts Charm on cooldown, and a Charm cooldown blocks copying. Self-inflicted damage
        // is never copied.
        if (instance.onCoolDown(MODE_CHARM) || source.getEntity() == entity) {
            return true;
        }
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        if (!(source instanceof TensuraDamageSource tensuraSource)) {
            return true;
        }
        ManasSkillInstance targetInstance = tensuraSource.tensura$getAbilityInstance();
        // A null instance or negative mastery means there is nothing to copy.
        if (targetInstance == null || targetInstance.getMastery() < 0) {
            return true;
        }
        ManasSkill skill = targetInstance.getSkill();
        if (skill instanceof Skill s && s.getType() == SkillType.ULTIMATE) {
            return true;
        }
        if (targetInstance.is(TensuraSkillTags.NO_PLUNDERING)) {
            return true;
        }
        double chance = instance.isMastered(entity) ? tempterCfg().copyChanceMastered : tempterCfg().copyChance;
        // Rolls 0..99, and the copy goes ahead when the roll does not exceed chance. A chance of
        // 99 or more therefore always copies, and a negative chance never does.
        if (entity.getRandom().nextInt(100) > chance) {
            return true;
        }
        // The copied skill keeps the mode the attacker had active when it hit.
        this.learnSubSkill(instance, entity, skill, SkillInstanceCompat.getActiveMode(entity, targetInstance), 100.0);
        instance.setCoolDown(tempterCfg().copyCooldown, MODE_CHARM);
        return true;
    }

    // Active only when mastered and any Tempter mode is in the active ability preset.
    private boolean solicitationPassiveActive(LivingEntity entity, ManasSkillInstance tempter) {
        if (!tempter.isMastered(entity)) {
            return false;
        }
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        // Outside the inner world this loop only covers modes 0..4, so a copied mode in the preset
        // does not count then.
        for (int m = 0; m < this.getModes(tempter); m += 1) {
            if (ability.isAbilityInActivePreset(tempter.getSkill(), m)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_CHARM -> "tempter.charm";
            case MODE_TEMPTATION_WORLD -> "tempter.temptation_world";
            case MODE_REALITY_EXCHANGE -> "tempter.reality_exchange";
            // Keys for modes 3 and 4 match LEARN_SOLICITATION and LEARN_END_OF_WORLD, so learning
            // points stored under either name are the same value.
            case MODE_SOLICITATION -> "tempter.solicitation";
            case MODE_END_OF_WORLD -> "tempter.end_of_world";
            default -> "tempter.copied";
        };
    }
}
