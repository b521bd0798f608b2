/*
 * Keeps one pool of copied skill modes that the Lucifer, Nodens and Ultimate Arroganz skill
 * instances share, and decides when copies may be toggled or ticked. A plunder call picks the
 * canonical holder and works out which of the target's modes are not yet copied. It then rolls
 * each mode through forceLearnSubSkill and finishes with syncSharedCopyStomach. That sync pulls
 * the source holder's slots into a master holder, then overwrites the partner holder's subSlots
 * tag, sub-instance map and string storage with the master's. All state lives in holder NBT,
 * sub-slot lists, sub-instance maps and the entity's ability presets, so each change ends in
 * markDirty calls.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.arroganz.ArroganzModeProgressHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilityPreset;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Shared copy / storage logic for Lucifer + Nodens.
 */
public final class LuciferNodensCopyHelper {

    /**
     * NBT flag set to true on the master's tag copy and on each partner tag that
     * syncSharedCopyStomach overwrites.
     */
    public static final String TAG_SHARED_COPY = "trnightmare.lucifer_nodens_shared_copy";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private LuciferNodensCopyHelper() {}

    /**
     * Priority order is Lucifer, then Ultimate Arroganz, then Nodens. The first one the entity
     * owns becomes the master that copies are written to. If none is owned, the result is empty.
     */
    public static Optional<ManasSkillInstance> getCanonicalCopyHolder(LivingEntity entity) {
        Optional<ManasSkillInstance> lucifer = SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.LUCIFER.get());
        if (lucifer.isPresent()) {
            return lucifer;
        }
        Optional<ManasSkillInstance> arroganz = SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.ULTIMATE_ARROGANZ.get());
        if (arroganz.isPresent()) {
            return arroganz;
        }
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.NODENS.get());
    }

    /**
     * Lucifer and Nodens are partners of each other. Ultimate Arroganz and any other skill have no
     * partner and get empty, so sync and merge steps run against no second holder for them.
     */
    public static Optional<ManasSkillInstance> getOtherCopyHolder(LivingEntity entity, ManasSkillInstance source) {
        if (source.getSkill() == UltimateSkills.NODENS.get()) {
            return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.LUCIFER.get());
        }
        if (source.getSkill() == UltimateSkills.LUCIFER.get()) {
            return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.NODENS.get());
        }
        return Optional.empty();
    }

    /**
     * Checks run in a fixed order and the first failure decides the result. The order is feature
     * flag, blacklist, holder mastery, Pride authority, then the active cap. The cap is checked
     * only when activating, so turning a copy off is never refused for being over the limit.
     */
    public static CopiedToggleAccess getCopiedToggleAccess(@Nullable ManasSkillInstance holder, LivingEntity entity,
                                                           @Nullable ManasSkill copiedSkill,
                                                           boolean activating) {
        // A null holder, a null entity or a holder that is not one of the three copy holders is
        // not restricted at all.
        if (holder == null || entity == null || !isCopiedToggleHolder(holder.getSkill())) {
            return CopiedToggleAccess.ALLOWED;
        }

        ManasSkill holderSkill = holder.getSkill();
        if (!isCopiedToggleFeatureEnabled(holderSkill)) {
            return CopiedToggleAccess.FEATURE_DISABLED;
        }

        if (isCopiedToggleBlacklisted(holderSkill, copiedSkill)) {
            return CopiedToggleAccess.SKILL_BLACKLISTED;
        }

        if (!hasRequiredHolderMastery(holder, entity)) {
            return CopiedToggleAccess.NEED_MASTERED_HOLDER;
        }

        if (!hasPrideStage4OrPrideManas(entity)) {
            return CopiedToggleAccess.NEED_PRIDE_AUTHORITY;
        }

        // Uses >=, so with a cap of 2 and two copies already on, turning on a third returns
        // MAX_ACTIVE_REACHED.
        if (activating && exceedsCopiedToggleLimit(holder)) {
            return CopiedToggleAccess.MAX_ACTIVE_REACHED;
        }

        return CopiedToggleAccess.ALLOWED;
    }

    public static boolean canToggleCopiedSubSkill(@Nullable ManasSkillInstance holder, LivingEntity entity,
                                                  @Nullable ManasSkill copiedSkill,
                                                  boolean activating) {
        return getCopiedToggleAccess(holder, entity, copiedSkill, activating) == CopiedToggleAccess.ALLOWED;
    }

    /**
     * Returns null when allowed, otherwise a translatable message for the reason from
     * getCopiedToggleAccess.
     */
    @Nullable
    public static Component getCopiedToggleFailureMessage(@Nullable ManasSkillInstance holder, LivingEntity entity,
                                                          @Nullable ManasSkill copiedSkill,
                                                          boolean activating) {
        return switch (getCopiedToggleAccess(holder, entity, copiedSkill, activating)) {
            case ALLOWED -> null;
            case FEATURE_DISABLED -> Component.translatable("trnightmare.skill.lucifer.toggle_copied.disabled");
            // The argument falls back to the literal "This skill" when no copied skill was given.
            case SKILL_BLACKLISTED -> Component.translatable(
                    "trnightmare.skill.lucifer.toggle_copied.blacklisted",
                    copiedSkill == null ? Component.literal("This skill") : copiedSkill.getName()
            );
            case NEED_MASTERED_HOLDER -> Component.translatable("trnightmare.skill.lucifer.toggle_copied.require_mastery");
            case NEED_PRIDE_AUTHORITY -> Component.translatable("trnightmare.skill.lucifer.toggle_copied.require_pride");
            // Passes the configured cap as the argument. With a null holder it passes
            // getMaxCopiedToggleCount(null), which is 0.
            case MAX_ACTIVE_REACHED -> Component.translatable(
                    "trnightmare.skill.lucifer.toggle_copied.max_active",
                    getMaxCopiedToggleCount(holder == null ? null : holder.getSkill())
            );
        };
    }

    /**
     * Walks the holder's sub slots in list order and turns off each toggled copy that may no
     * longer stay on. A copy goes off if the holder has lost its right to toggles (feature,
     * mastery or Pride), if the copy is blacklisted, or if it lies past the cap. The first
     * maxActive toggled copies are kept. With a cap of 2 and copies A, B, C all on, C is switched
     * off. A cap of 0 keeps all.
     */
    public static void enforceCopiedToggleAccess(ManasSkillInstance holder, LivingEntity entity) {
        if (!isCopiedToggleHolder(holder.getSkill())) {
            return;
        }

        boolean holderMayMaintainToggles = isCopiedToggleFeatureEnabled(holder.getSkill())
                && hasRequiredHolderMastery(holder, entity)
                && hasPrideStage4OrPrideManas(entity);
        boolean changed = false;
        // A skill can fill several slots, one per copied mode, but it has one sub instance. The
        // visited set makes each sub instance count and get checked once.
        Set<ManasSkill> visited = new HashSet<>();
        int maxActive = getMaxCopiedToggleCount(holder.getSkill());
        int activeKept = 0;

        for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(holder)) {
            ManasSkill skill = slot.getSkill();
            if (skill == null || !visited.add(skill)) {
                continue;
            }

            ManasSkillInstance subInstance = holder.getSubInstances().get(skill);
            if (subInstance == null || !subInstance.isToggled()) {
                continue;
            }

            if (!holderMayMaintainToggles
                    || isCopiedToggleBlacklisted(holder.getSkill(), skill)
                    || (maxActive > 0 && activeKept >= maxActive)) {
                disableCopiedToggle(subInstance, entity);
                changed = true;
                continue;
            }

            activeKept++;
        }

        // Marks dirty only when something was switched off, so an unchanged holder is not
        // resynced.
        if (changed) {
            holder.markDirty();
            SkillAPI.getSkillsFrom(entity).markDirty();
        }
    }

    private static boolean isCopiedToggleHolder(@Nullable ManasSkill holderSkill) {
        return holderSkill == UltimateSkills.LUCIFER.get()
                || holderSkill == UltimateSkills.NODENS.get()
                || holderSkill == ExtraSkills.ULTIMATE_ARROGANZ.get();
    }

    /**
     * Nodens reads its own config section, while Lucifer and Ultimate Arroganz share the Lucifer
     * section. Any other skill falls through to true here, 0 for the cap and an empty blacklist.
     */
    private static boolean isCopiedToggleFeatureEnabled(@Nullable ManasSkill holderSkill) {
        if (holderSkill == UltimateSkills.NODENS.get()) {
            return NodensHelper.cfg().enableCopiedSkillToggles;
        }
        if (holderSkill == UltimateSkills.LUCIFER.get() || holderSkill == ExtraSkills.ULTIMATE_ARROGANZ.get()) {
            return luciferCfg().enableCopiedSkillToggles;
        }
        return true;
    }

    private static int getMaxCopiedToggleCount(@Nullable ManasSkill holderSkill) {
        if (holderSkill == UltimateSkills.NODENS.get()) {
            return NodensHelper.cfg().maxCopiedSkillToggles;
        }
        if (holderSkill == UltimateSkills.LUCIFER.get() || holderSkill == ExtraSkills.ULTIMATE_ARROGANZ.get()) {
            return luciferCfg().maxCopiedSkillToggles;
        }
        return 0;
    }

    private static List<String> getCopiedToggleBlacklist(@Nullable ManasSkill holderSkill) {
        if (holderSkill == UltimateSkills.NODENS.get()) {
            return NodensHelper.cfg().copiedSkillToggleBlacklist;
        }
        if (holderSkill == UltimateSkills.LUCIFER.get() || holderSkill == ExtraSkills.ULTIMATE_ARROGANZ.get()) {
            return luciferCfg().copiedSkillToggleBlacklist;
        }
        return List.of();
    }

    /**
     * Compares the copied skill's full registry id with each config entry after trimming and
     * ignoring case, so " Namespace:Path " matches namespace:path. A null skill, a skill with no
     * registry name, or null entries never match.
     */
    private static boolean isCopiedToggleBlacklisted(@Nullable ManasSkill holderSkill, @Nullable ManasSkill copiedSkill) {
        if (copiedSkill == null || copiedSkill.getRegistryName() == null) {
            return false;
        }

        String copiedSkillId = copiedSkill.getRegistryName().toString();
        for (String blacklisted : getCopiedToggleBlacklist(holderSkill)) {
            if (blacklisted != null && blacklisted.trim().equalsIgnoreCase(copiedSkillId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts distinct skills in the sub slots whose sub instance is toggled on. A skill copied in
     * two modes counts once.
     */
    private static int countActiveCopiedToggles(ManasSkillInstance holder) {
        int active = 0;
        Set<ManasSkill> visited = new HashSet<>();
        for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(holder)) {
            ManasSkill skill = slot.getSkill();
            if (skill == null || !visited.add(skill)) {
                continue;
            }

            ManasSkillInstance subInstance = holder.getSubInstances().get(skill);
            if (subInstance != null && subInstance.isToggled()) {
                active++;
            }
        }
        return active;
    }

    /**
     * A cap of 0 or below means unlimited, so this is then always false.
     */
    private static boolean exceedsCopiedToggleLimit(ManasSkillInstance holder) {
        int maxActive = getMaxCopiedToggleCount(holder.getSkill());
        return maxActive > 0 && countActiveCopiedToggles(holder) >= maxActive;
    }

    /**
     * Runs the skill's own toggle-off handler before clearing the flag, then marks the sub
     * instance dirty so the change is saved.
     */
    private static void disableCopiedToggle(ManasSkillInstance subInstance, LivingEntity entity) {
        subInstance.onToggleOff(entity);
        subInstance.setToggled(false);
        subInstance.markDirty();
    }

    private static NightmareUltSkillConfig.Lucifer luciferCfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Lucifer;
    }

    /**
     * Ultimate Arroganz has no mastery rule of its own here. It passes if the entity has mastered
     * Lucifer or Nodens, while the other holders must be mastered themselves.
     */
    private static boolean hasRequiredHolderMastery(ManasSkillInstance holder, LivingEntity entity) {
        ManasSkill holderSkill = holder.getSkill();
        if (holderSkill == ExtraSkills.ULTIMATE_ARROGANZ.get()) {
            return hasMasteredHolderSkill(entity, UltimateSkills.LUCIFER.get())
                    || hasMasteredHolderSkill(entity, UltimateSkills.NODENS.get());
        }
        return holder.isMastered(entity);
    }

    private static boolean hasMasteredHolderSkill(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(instance -> instance.isMastered(entity))
                .orElse(false);
    }

    /**
     * Passes if the entity owns Pride Manas, or if any Pride ego has the "manasReady" tag flag or
     * a confirmed evolution stage of 4 or more.
     */
    private static boolean hasPrideStage4OrPrideManas(LivingEntity entity) {
        if (SkillUtils.hasSkill(entity, UltimateSkills.PRIDE_MANAS.get())) {
            return true;
        }

        for (EgoInstance ego : EgoAPI.getFrom(entity).getEgos()) {
            if (ego.getEgo() != PersonalityRegistry.PRIDE.get()) {
                continue;
            }

            if (ego.getOrCreateTag().getBoolean("manasReady")
                    || EgoEvolutionHelper.getConfirmedStage(ego) >= 4) {
                return true;
            }
        }

        return false;
    }

    /**
     * A usable slot must exist, name a skill and have a mode of zero or more.
     */
    private static boolean isValidSubSlot(AbilitySlot slot) {
        return slot != null && slot.getSkill() != null && slot.getMode() >= 0;
    }

    /**
     * Keeps the first slot for each skill and mode pair and drops invalid slots, preserving order.
     * For example, [(A,0),(A,0),(A,1)] becomes [(A,0),(A,1)]. The duplicate scan is linear per
     * slot, which is cheap for the few slots a holder carries.
     */
    private static List<AbilitySlot> sanitizeSubSlots(List<AbilitySlot> slots) {
        List<AbilitySlot> cleaned = new ArrayList<>();
        for (AbilitySlot slot : slots) {
            if (!isValidSubSlot(slot)) {
                continue;
            }

            boolean duplicate = cleaned.stream().anyMatch(existing ->
                    existing.getSkill() == slot.getSkill()
                            && existing.getMode() == slot.getMode());
            if (!duplicate) {
                cleaned.add(slot);
            }
        }
        return cleaned;
    }

    /**
     * Rewrites the list from getSubSlots in place, and only when sanitising removed something. An
     * already clean holder is left untouched and is not marked dirty.
     */
    private static void sanitizeHolderSubSlots(ManasSkillInstance holder) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(holder);
        List<AbilitySlot> cleaned = sanitizeSubSlots(slots);
        if (cleaned.size() != slots.size()) {
            slots.clear();
            slots.addAll(cleaned);
            holder.markDirty();
        }
    }

    /**
     * For each copy holder the entity owns, it cleans the sub slots and writes the string storage
     * back through NodensHelper, so the stored form is rewritten from what readStorage returns.
     */
    public static void sanitizeNodensState(LivingEntity entity) {
        SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.NODENS.get()).ifPresent(inst -> {
            sanitizeHolderSubSlots(inst);
            NodensHelper.writeStorage(inst, NodensHelper.readStorage(inst));
        });
        SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.LUCIFER.get()).ifPresent(inst -> {
            sanitizeHolderSubSlots(inst);
            NodensHelper.writeStorage(inst, NodensHelper.readStorage(inst));
        });
        SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.ULTIMATE_ARROGANZ.get()).ifPresent(inst -> {
            sanitizeHolderSubSlots(inst);
            NodensHelper.writeStorage(inst, NodensHelper.readStorage(inst));
        });
    }

    /**
     * Matches by skill identity and exact mode number against the holder's current sub slots.
     */
    public static boolean hasCopiedMode(ManasSkillInstance holder, ManasSkill skill, int mode) {
        return ISubAbilityModeHolder.getSubSlots(holder).stream()
                .anyMatch(s -> s.getSkill() == skill && s.getMode() == mode);
    }

    /**
     * Maps a holder mode number to a sub slot by subtracting the holder's sub-mode offset. With an
     * offset of 3, holder mode 5 gives index 2, the third sub slot. Modes below the offset or past
     * the list end, and invalid slots, give empty.
     */
    public static Optional<AbilitySlot> getCopiedSlot(ManasSkillInstance holder, int holderMode) {
        if (!(holder.getSkill() instanceof ISubAbilityModeHolder subHolder)) {
            return Optional.empty();
        }
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(holder);
        int index = holderMode - subHolder.getSubModeOffset(holder);
        if (index < 0 || index >= slots.size()) {
            return Optional.empty();
        }
        AbilitySlot slot = slots.get(index);
        return isValidSubSlot(slot) ? Optional.of(slot) : Optional.empty();
    }

    /**
     * The storage's own instance when there is one; otherwise the copy of {@code skill} held by a
     * copy holder (Lucifer, Ultimate Arroganz, Nodens, in that order) in the same storage.
     */
    public static Optional<ManasSkillInstance> orCopiedInstance(Optional<ManasSkillInstance> original, Skills storage, ManasSkill skill) {
        // Returns as soon as the storage owns the skill itself, so a real instance always wins
        // over a copy.
        if (original.isPresent() || skill == null) return original;
        for (ManasSkill holder : List.of(UltimateSkills.LUCIFER.get(), ExtraSkills.ULTIMATE_ARROGANZ.get(), UltimateSkills.NODENS.get())) {
            // Optional.map turns a missing sub instance (null from the map) into empty, so a
            // holder that has not copied the skill moves the search on to the next holder.
            Optional<ManasSkillInstance> copied = storage.getSkill(holder).map(h -> h.getSubInstances().get(skill));
            if (copied.isPresent()) return copied;
        }
        return original;
    }

    /**
     * Resolves the id through the skill registry first. An unknown id leaves the original empty
     * result as it was.
     */
    public static Optional<ManasSkillInstance> orCopiedInstance(Optional<ManasSkillInstance> original, Skills storage, ResourceLocation skillId) {
        if (original.isPresent() || skillId == null) return original;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        return skill == null ? original : orCopiedInstance(original, storage, skill);
    }

    /**
     * The sub instance is looked up by the slot's skill, so a slot whose skill has no sub instance
     * gives empty.
     */
    public static Optional<ManasSkillInstance> getCopiedSubInstance(ManasSkillInstance holder, int holderMode) {
        return getCopiedSlot(holder, holderMode)
                .map(AbilitySlot::getSkill)
                .map(holder.getSubInstances()::get);
    }

    /**
     * Returns the sub instance only when that exact mode is copied, even though the instance
     * itself is shared by every copied mode of the skill.
     */
    public static Optional<ManasSkillInstance> getCopiedSubInstance(ManasSkillInstance holder, ManasSkill skill, int mode) {
        if (!hasCopiedMode(holder, skill, mode)) {
            return Optional.empty();
        }
        return Optional.ofNullable(holder.getSubInstances().get(skill));
    }

    /**
     * True as soon as any distinct copied sub instance can both interact with the entity and tick.
     * Callers can use this to decide whether the holder needs to tick at all.
     */
    public static boolean canCopiedSubSkillsTick(ManasSkillInstance holder, LivingEntity entity) {
        Set<ManasSkill> visited = new HashSet<>();
        for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(holder)) {
            ManasSkill skill = slot.getSkill();
            if (skill == null || !visited.add(skill)) {
                continue;
            }
            ManasSkillInstance subInstance = holder.getSubInstances().get(skill);
            if (subInstance != null && subInstance.canInteractSkill(entity) && subInstance.canTick(entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ticks each distinct copied sub instance once per call, framed by the SKILL_PRE_TICK and
     * SKILL_POST_TICK events. A false pre-tick result skips that copy's onTick and post event. The
     * holder is marked dirty only if at least one copy ticked.
     */
    public static void tickCopiedSubSkills(ManasSkillInstance holder, LivingEntity entity) {
        boolean ticked = false;
        Set<ManasSkill> visited = new HashSet<>();
        for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(holder)) {
            ManasSkill skill = slot.getSkill();
            if (skill == null || !visited.add(skill)) {
                continue;
            }

            ManasSkillInstance subInstance = holder.getSubInstances().get(skill);
            if (subInstance == null || !subInstance.canInteractSkill(entity) || !subInstance.canTick(entity)) {
                continue;
            }

            if (SkillEvents.SKILL_PRE_TICK.invoker().tick(subInstance, entity).isFalse()) {
                continue;
            }

            subInstance.onTick(entity);
            SkillEvents.SKILL_POST_TICK.invoker().tick(subInstance, entity);
            subInstance.markDirty();
            ticked = true;
        }

        if (ticked) {
            holder.markDirty();
        }
    }

    /**
     * Lists the target skill's mode indices that the copy holder lacks, up to the mode count from
     * ArroganzModeProgressHelper. Non-Tensura Skill types give an empty list.
     */
    public static List<Integer> collectMissingCopyModes(ManasSkillInstance copyHolder, LivingEntity target, ManasSkillInstance targetSkill) {
        ManasSkill skill = targetSkill.getSkill();
        if (!(skill instanceof Skill tensuraSkill)) {
            return List.of();
        }

        int maxModes = ArroganzModeProgressHelper.effectiveModeCount(targetSkill, tensuraSkill, target);
        boolean fullSetAccess = tensuraSkill.getType() == Skill.SkillType.UNIQUE
                || tensuraSkill.getType() == Skill.SkillType.ULTIMATE;
        // A mastered unique or ultimate target exposes every mode. With 3 modes and mode 1 already
        // copied, the result is [0, 2].
        if (fullSetAccess && targetSkill.isMastered(target)) {
            List<Integer> masteredMissing = new ArrayList<>();
            for (int m = 0; m < maxModes; m++) {
                if (!hasCopiedMode(copyHolder, skill, m)) {
                    masteredMissing.add(m);
                }
            }
            return masteredMissing;
        }

        List<Integer> missing = new ArrayList<>();
        for (int m = 0; m < maxModes; m++) {
            if (hasCopiedMode(copyHolder, skill, m)) {
                continue;
            }
            // Otherwise only modes that ArroganzModeProgressHelper reports as available on the
            // target are offered.
            if (ArroganzModeProgressHelper.isTargetModeAvailableForOcular(targetSkill, target, tensuraSkill, m)) {
                missing.add(m);
            }
        }
        // A single-mode skill whose mastery is 0 or more still offers mode 0 when the availability
        // check yielded nothing and mode 0 is not yet copied.
        if (missing.isEmpty() && maxModes == 1 && targetSkill.getMastery() >= 0 && !hasCopiedMode(copyHolder, skill, 0)) {
            return List.of(0);
        }

        return missing;
    }

    /**
     * Frees sub slots ahead of adding incoming copies, with a cap of 4 slots for a mastered holder
     * and 2 otherwise. An entity owning Nodens skips this entirely. With a mastered holder holding
     * 3 slots and 2 incoming, 3 + 2 − 4 = 1 slot is removed. The slot removed is the first in the
     * holder's current list order, and the list is re-read after each removal.
     */
    public static void ensureCopySlotCapacity(LivingEntity entity, ManasSkillInstance copyHolder, int incoming) {
        if (SkillUtils.hasSkill(entity, UltimateSkills.NODENS.get())) {
            return;
        }
        int maxCopiedModes = copyHolder.isMastered(entity) ? 4 : 2;
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(copyHolder);
        int needToRemove = slots.size() + incoming - maxCopiedModes;
        for (int i = 0; i < needToRemove && !slots.isEmpty(); i++, slots = ISubAbilityModeHolder.getSubSlots(copyHolder)) {
            AbilitySlot oldest = slots.get(0);
            if (copyHolder.getSkill() instanceof ISubAbilityModeHolder holder) {
                holder.removeSubSkill(copyHolder, entity, oldest.getSkill(), oldest.getMode());
            }
        }
    }

    /**
     * Each mode is rolled on its own at the given chance, so some modes can copy while others
     * fail. The shared sync runs once, and only if at least one mode copied. Returns the number of
     * modes copied.
     */
    public static int applyMissingCopyModes(LivingEntity entity, ManasSkillInstance copyHolder, ManasSkill skill, List<Integer> modes, double chance) {
        if (modes.isEmpty() || !(copyHolder.getSkill() instanceof ISubAbilityModeHolder)) {
            return 0;
        }

        int copied = 0;
        for (int mode : modes) {
            if (forceLearnSubSkill(copyHolder, entity, skill, mode, chance)) {
                copied++;
            }
        }

        if (copied > 0) {
            syncSharedCopyStomach(entity, copyHolder);
        }
        return copied;
    }

    /**
     * Learns through the holder's own learnSubSkill and returns its result. A holder skill that is
     * not a sub-ability holder returns true without learning anything.
     */
    public static boolean halfCopy(ManasSkillInstance instance, LivingEntity owner, ManasSkill targetSkill, double chance, int mode) {
        if (instance.getSkill() instanceof ISubAbilityModeHolder holder) {
            if (!holder.learnSubSkill(instance, owner, targetSkill, mode, chance)) return false;
            return true;
        }
        return true;
    }

    /**
     * Players get a red action-bar message and a cast-fail sound. Other entities get nothing.
     */
    public static void plunderFailFeedback(LivingEntity entity) {
        if (!(entity instanceof Player p)) {
            return;
        }
        p.displayClientMessage(Component.translatable("tensura.ability.activation_failed.plunder.empty").withStyle(ChatFormatting.RED), true);
        p.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Plunders every missing mode of the target skill into the canonical holder, falling back to
     * the given instance when the entity has no copy holder. A chance of 0 or less fails at once.
     * A non-negative fallbackMode is tried when no mode is missing. Nothing to copy shows the
     * "empty" message, while failed rolls show the plunder-failed message with the skill name.
     */
    public static boolean copyPlunderModes(ManasSkillInstance instance, LivingEntity entity, ManasSkillInstance targetInstance, LivingEntity skillOwner, int fallbackMode, double chance, boolean blockIfAlreadyKnowSkillStandalone) {
        if (chance <=0){
            plunderFailFeedback(entity);
            return false;
        }
        ManasSkill skill = targetInstance.getSkill();
        if (blockIfAlreadyKnowSkillStandalone && SkillUtils.hasSkill(entity, skill)) {
            plunderFailFeedback(entity);
            return false;
        }
        ManasSkillInstance copyHolder = getCanonicalCopyHolder(entity).orElse(instance);
        // Mode availability is judged on skillOwner, the entity that holds the target skill, not
        // on the plunderer.
        List<Integer> modes = collectMissingCopyModes(copyHolder, skillOwner, targetInstance);
        if (modes.isEmpty() && fallbackMode >= 0) {
            modes = List.of(fallbackMode);
        }
        if (modes.isEmpty()) {
            plunderFailFeedback(entity);
            return false;
        }

        int copied = applyMissingCopyModes(entity, copyHolder, skill, modes, chance);

        if (copied <= 0) {
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("tensura.ability.activation_failed.plunder", skill.getChatDisplayName(false)).withStyle(ChatFormatting.RED), true);
                p.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            return false;
        }
        // When the copy went to another holder, the calling instance is still marked dirty so it
        // resyncs as well.
        if (copyHolder != instance) {
            instance.markDirty();
        }
        // A null player argument plays the buff sound to every nearby player, the plunderer
        // included.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
        return true;
    }

    /**
     * Single-mode form of copyPlunderModes. It uses the same chance and ownership checks, then
     * makes one forceLearnSubSkill roll for the given mode, with no missing-mode scan or fallback.
     */
    public static boolean copyPlunderSingular(int mode, ManasSkillInstance instance, LivingEntity entity, ManasSkillInstance targetInstance, double chance, boolean blockIfAlreadyKnowSkillStandalone) {
        if (chance <=0){
            plunderFailFeedback(entity);
            return false;
        }
        ManasSkill skill = targetInstance.getSkill();
        if (blockIfAlreadyKnowSkillStandalone && SkillUtils.hasSkill(entity, skill)) {
            plunderFailFeedback(entity);
            return false;
        }

        ManasSkillInstance copyHolder = getCanonicalCopyHolder(entity).orElse(instance);
        getCanonicalCopyHolder(entity).orElse(instance);
        if (!forceLearnSubSkill(copyHolder, entity, targetInstance.getSkill(), mode, chance)) {
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("tensura.ability.activation_failed.plunder", skill.getChatDisplayName(false)).withStyle(ChatFormatting.RED), true);
                p.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            return false;
        }
        syncSharedCopyStomach(entity, copyHolder);

        if (copyHolder != instance) {
            instance.markDirty();
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
        return true;
    }

    /**
     * Adds one mode of a skill to the holder's sub slots. The mode must be in range and not
     * already copied. It must also pass a roll of entity.getRandom().nextInt(100) < chance. At
     * chance 30, rolls 0 to 29 succeed, at 100 every roll succeeds, and at 0 none does. A failed
     * roll calls the holder's onLearnFail.
     */
    public static boolean forceLearnSubSkill(ManasSkillInstance holder, LivingEntity entity, ManasSkill skill, int mode, double chance) {
        if (!(holder.getSkill() instanceof ISubAbilityModeHolder stomach)) {
            return false;
        }
        // A skill reporting zero modes is treated as having one, so mode 0 is still accepted.
        int skillModes = Math.max(skill.getModes(skill.createDefaultInstance()), 1);
        if (mode < 0 || mode >= skillModes) {
            return false;
        }
        if (hasCopiedMode(holder, skill, mode)) {
            return false;
        }

        if (entity.getRandom().nextInt(100) >= chance) {
            stomach.onLearnFail(holder, entity, skill);
            return false;
        }

        Map<ManasSkill, ManasSkillInstance> subInstances = holder.getSubInstances();
        MutableComponent component = null;
        ManasSkillInstance subInstance;
        // The first copy of a skill creates a fresh sub instance parented to the holder. Later
        // modes reuse that instance, so all copied modes of one skill share one state. Both paths
        // set the NoMagiculeCost flag and learn the mode at its learning-point requirement.
        boolean firstCopy = !subInstances.containsKey(skill);
        if (firstCopy) {
            subInstance = skill.createDefaultInstance();
            subInstance.setParentSkill(holder.getSkill());
            subInstance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            if (skill instanceof TensuraSkill tensuraSkill) {
                tensuraSkill.learnMode(subInstance, entity, mode, tensuraSkill.getLearningPointRequirement(subInstance, entity, mode), false);
                component = Component.translatable("tensura.skill.acquire_mode", tensuraSkill.getModeName(subInstance, mode), holder.getChatDisplayName(true)).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD));
            }
            subInstances.put(skill, subInstance);
        } else {
            subInstance = subInstances.get(skill);
            subInstance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            if (skill instanceof TensuraSkill tensuraSkill) {
                tensuraSkill.learnMode(subInstance, entity, mode, tensuraSkill.getLearningPointRequirement(subInstance, entity, mode), false);
                component = Component.translatable("tensura.skill.acquire_mode", tensuraSkill.getModeName(subInstance, mode), holder.getChatDisplayName(true)).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD));
            }
        }

        // Non-Tensura skills have no mode name, so they get the generic acquire message naming
        // only the holder.
        if (component == null) {
            component = Component.translatable("tensura.skill.acquire_mode.default", holder.getChatDisplayName(true)).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD));
        }
        Changeable<MutableComponent> unlockMessage = Changeable.of(component);
        // Listeners may cancel the unlock. Only a sub instance created by this call is removed
        // then, so earlier copied modes of the skill keep their instance.
        EventResult unlockResult = SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(subInstance, entity, unlockMessage);
        if (unlockResult.isFalse()) {
            if (firstCopy) {
                subInstances.remove(skill);
            }
            return false;
        }

        // The new slot is appended, deduplicated and then sorted with AbilitySlot's comparator.
        // Its index is therefore its sorted position, not the end of the list.
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(holder);
        AbilitySlot slot = new AbilitySlot(skill, mode);
        subSlots.add(slot);
        List<AbilitySlot> sanitized = sanitizeSubSlots(subSlots);
        if (sanitized.size() != subSlots.size()) {
            subSlots.clear();
            subSlots.addAll(sanitized);
        }
        subSlots.sort(AbilitySlot.getComparator());
        int index = subSlots.indexOf(slot);
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        if (ability != null) {
            // Every preset slot pointing at the holder with a mode above the new slot's index is
            // bumped up by one. With the new slot at index 2, a preset slot on holder mode 4
            // becomes mode 5.
            for (AbilityPreset preset : ability.getPresets()) {
                for (AbilitySlot abilitySlot : preset.getAbilities()) {
                    if (abilitySlot.getSkill() == holder.getSkill() && abilitySlot.getMode() > index) {
                        abilitySlot.setMode(abilitySlot.getMode() + 1);
                    }
                }
            }
            ability.markDirty();
        }

        List<Integer> cooldownList = new ArrayList<>();
        // Rebuilds the cooldown list from the holder's current cooldown per mode and appends a
        // zero entry for the added slot.
        for (int i = 0; i < holder.getModes(); i++) {
            cooldownList.add(holder.getCoolDown(i));
        }
        cooldownList.add(0);
        holder.setCoolDownList(cooldownList);

        // Stores the sorted sub slots in NBT as a list of compounds, each holding one key "slot" +
        // index. The list is saved in the holder's "subSlots" tag, the tag syncSharedCopyStomach
        // mirrors.
        ListTag subSlotList = new ListTag();
        for (int i = 0; i < subSlots.size(); i++) {
            CompoundTag subSlot = new CompoundTag();
            subSlot.put("slot" + i, subSlots.get(i).serialize());
            subSlotList.add(subSlot);
        }
        holder.getOrCreateTag().put("subSlots", subSlotList);
        holder.markDirty();
        return true;
    }

    /**
     * Removes every copied mode of the skill from the holder, then drops its sub instance and
     * syncs the shared pool. Null arguments or a non-sub-holder skill do nothing.
     */
    public static void stripCopiedSkill(LivingEntity entity, ManasSkillInstance holder, ManasSkill skill) {
        if (holder == null || skill == null || !(holder.getSkill() instanceof ISubAbilityModeHolder subHolder)) {
            return;
        }

        // The matching slots are collected into a separate list first, because removeSubSkill
        // changes the holder's slot list while this loop runs.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(holder).stream()
                .filter(s -> s.getSkill() == skill)
                .toList();
        for (AbilitySlot slot : slots) {
            subHolder.removeSubSkill(holder, entity, skill, slot.getMode());
        }

        holder.getSubInstances().entrySet().removeIf(e -> e.getKey() == skill);
        holder.markDirty();
        syncSharedCopyStomach(entity, holder);
    }

    /**
     * Unions the string storage of the source with its partner's and writes the union back to
     * both. If Nodens holds {a} and Lucifer holds {b}, both end with {a, b}. Ultimate Arroganz has
     * no partner, so it only has its own storage rewritten.
     */
    public static void mergeSharedSkillStorage(LivingEntity entity, ManasSkillInstance source) {
        if (source.getSkill() != UltimateSkills.NODENS.get()
                && source.getSkill() != UltimateSkills.LUCIFER.get()
                && source.getSkill() != ExtraSkills.ULTIMATE_ARROGANZ.get()) {
            return;
        }
        Set<String> merged = new HashSet<>(NodensHelper.readStorage(source));
        getOtherCopyHolder(entity, source).ifPresent(other -> merged.addAll(NodensHelper.readStorage(other)));
        NodensHelper.writeStorage(source, merged);
        getOtherCopyHolder(entity, source).ifPresent(other -> NodensHelper.writeStorage(other, merged));
    }

    /**
     * Brings every copy holder in line after a change to source. The source's slots are first
     * cleaned and its storage merged. Then any slots missing from the canonical master are
     * force-learned into it at chance 100. Last, the master's subSlots tag, sub-instance map and
     * storage overwrite its partner's. Skills other than the three holders are ignored.
     */
    public static void syncSharedCopyStomach(LivingEntity entity, ManasSkillInstance source) {
        if (source.getSkill() != UltimateSkills.NODENS.get()
                && source.getSkill() != UltimateSkills.LUCIFER.get()
                && source.getSkill() != ExtraSkills.ULTIMATE_ARROGANZ.get()) {
            return;
        }
        sanitizeHolderSubSlots(source);
        mergeSharedSkillStorage(entity, source);

        Optional<ManasSkillInstance> canonical = getCanonicalCopyHolder(entity);
        if (canonical.isEmpty()) {
            return;
        }

        ManasSkillInstance master = canonical.get();
        if (source != master) {
            copySubSlotsFromTo(entity, source, master);
        }

        // The master tag is copied so that setting the shared flag here does not write it into the
        // master itself.
        CompoundTag shared = master.getOrCreateTag().copy();
        shared.putBoolean(TAG_SHARED_COPY, true);

        getOtherCopyHolder(entity, master).ifPresent(target -> {
            CompoundTag tag = target.getOrCreateTag();
            if (shared.contains("subSlots")) {
                // Type id 10 is the NBT compound type, matching how forceLearnSubSkill stores each
                // slot entry. The list is copied again so the partner never shares tag objects
                // with the master.
                tag.put("subSlots", shared.getList("subSlots", 10).copy());
            } else {
                tag.remove("subSlots");
            }
            tag.putBoolean(TAG_SHARED_COPY, true);

            // A new map is built so that clearing the partner's map cannot touch the master's. The
            // sub instances inside are the same objects, so both holders work on one shared state
            // per copied skill.
            Map<ManasSkill, ManasSkillInstance> subs = new HashMap<>(master.getSubInstances());
            target.getSubInstances().clear();
            target.getSubInstances().putAll(subs);
            NodensHelper.writeStorage(target, NodensHelper.readStorage(master));
            target.markDirty();
        });

        master.markDirty();
    }

    /**
     * Same as the two-argument sync, except that the master is the entity's instance of the given
     * target skill rather than the canonical holder. Both source and target must be Lucifer or
     * Ultimate Arroganz. Nothing happens unless the entity has some canonical holder and owns the
     * target skill.
     */
    public static void syncSharedCopyStomach(LivingEntity entity, ManasSkillInstance source, ManasSkill to) {
        if (source.getSkill() != UltimateSkills.LUCIFER.get()
                && source.getSkill() != ExtraSkills.ULTIMATE_ARROGANZ.get()) {
            return;
        }
        if (to != UltimateSkills.LUCIFER.get()
                && to != ExtraSkills.ULTIMATE_ARROGANZ.get()) {
            return;
        }
        sanitizeHolderSubSlots(source);
        mergeSharedSkillStorage(entity, source);

        Optional<ManasSkillInstance> canonical = getCanonicalCopyHolder(entity);
        if (canonical.isEmpty()) {
            return;
        }

        Optional<ManasSkillInstance> newTo = SkillAPI.getSkillsFrom(entity).getSkill(to);
        if (newTo.isEmpty()) {
            return;
        }
        ManasSkillInstance master = newTo.get();
        if (source != master) {
            copySubSlotsFromTo(entity, source, master);
        }

        CompoundTag shared = master.getOrCreateTag().copy();
        shared.putBoolean(TAG_SHARED_COPY, true);

        // With Lucifer as master the partner is Nodens. With Ultimate Arroganz as master there is
        // no partner, so only the master is updated.
        getOtherCopyHolder(entity, master).ifPresent(target -> {
            CompoundTag tag = target.getOrCreateTag();
            if (shared.contains("subSlots")) {
                tag.put("subSlots", shared.getList("subSlots", 10).copy());
            } else {
                tag.remove("subSlots");
            }
            tag.putBoolean(TAG_SHARED_COPY, true);

            Map<ManasSkill, ManasSkillInstance> subs = new HashMap<>(master.getSubInstances());
            target.getSubInstances().clear();
            target.getSubInstances().putAll(subs);
            NodensHelper.writeStorage(target, NodensHelper.readStorage(master));
            target.markDirty();
        });

        master.markDirty();
    }

    /**
     * Copies each of from's slots that to lacks through forceLearnSubSkill at chance 100. The roll
     * always passes, but a copy can still fail on mode range or a cancelled unlock. Slots without
     * a skill are skipped.
     */
    private static void copySubSlotsFromTo(LivingEntity entity, ManasSkillInstance from, ManasSkillInstance to) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(from);
        if (slots.isEmpty()) {
            return;
        }
        if (!(to.getSkill() instanceof ISubAbilityModeHolder holder)) {
            return;
        }
        for (AbilitySlot slot : slots) {
            if (slot.getSkill() == null) {
                continue;
            }
            if (!hasCopiedMode(to, slot.getSkill(), slot.getMode())) {
                forceLearnSubSkill(to, entity, slot.getSkill(), slot.getMode(), 100);
            }
        }
    }

    /**
     * Copies the sub slots stored in the owner's instance of {@code from} into this holder,
     * and all of Lucifer's own modes when {@code from} is Lucifer.
     */
    public static void luci$CopyStorage(ManasSkillInstance instance, ManasSkill from, LivingEntity owner) {
        // The owner's instance of from, or null when the owner does not have that skill.
        ManasSkillInstance nInstance = null;
        if (SkillAPI.getSkillsFrom(owner).getSkill(from).isPresent()) {
            nInstance = SkillAPI.getSkillsFrom(owner).getSkill(from).get();
        }

        if (instance.getSkill() instanceof ISubAbilityModeHolder holder) {
            if (nInstance != null) {
                // Sub slots are copied only when from is itself a sub-ability holder. Otherwise
                // nothing is learned, even when from is Lucifer.
                if(from instanceof ISubAbilityModeHolder){
                    for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(nInstance)) {
                        holder.learnSubSkill(instance, owner, slot.getSkill(), slot.getMode(), 100);
                    }
                    if (from == UltimateSkills.LUCIFER.get()) {
                        for (int i = 0; i < from.getModes(from.createDefaultInstance()); i++) {
                            holder.learnSubSkill(instance, owner, from, i, 100);
                        }
                    }
                }

            } else {
                // An owner without Lucifer still gets every Lucifer mode learned into the holder
                // when from is Lucifer.
                if (from == UltimateSkills.LUCIFER.get()) {
                    for (int i = 0; i < from.getModes(from.createDefaultInstance()); i++) {
                        holder.learnSubSkill(instance, owner, from, i, 100);
                    }
                }
            }

        }
    }

    /**
     * Makes sure Nodens holds fixed submodes of the companion skills the entity owns. These are
     * Lucifer mode 0, Azathoth's soul-gluttony and imaginary-blade modes from AzathothHelper, Shub
     * Niggurath mode 0 and Raphael Wisdom mode 5. Each is learned at chance 100 only when absent,
     * and the shared pool is synced afterwards.
     */
    public static void ensureNodensCommandGrantSubmodes(LivingEntity entity, ManasSkillInstance nodens) {
        if (!(nodens.getSkill() instanceof ISubAbilityModeHolder holder)) {
            return;
        }
        if (SkillUtils.hasSkill(entity, UltimateSkills.LUCIFER.get())
                && !NodensHelper.hasNodensSubmode(nodens, UltimateSkills.LUCIFER.get(), 0)) {
            holder.learnSubSkill(nodens, entity, UltimateSkills.LUCIFER.get(), 0, 100);
        }
        if (SkillUtils.hasSkill(entity, UltimateSkills.AZATHOTH.get())) {
            if (!NodensHelper.hasNodensSubmode(nodens, UltimateSkills.AZATHOTH.get(), AzathothHelper.modeSoulGluttony())) {
                holder.learnSubSkill(nodens, entity, UltimateSkills.AZATHOTH.get(), AzathothHelper.modeSoulGluttony(), 100);
            }
            // The blade mode is computed per Nodens instance and passed a null second argument, so
            // it is looked up on each call rather than fixed.
            int bladeMode = AzathothHelper.modeImaginaryBlade(nodens, null);
            if (!NodensHelper.hasNodensSubmode(nodens, UltimateSkills.AZATHOTH.get(), bladeMode)) {
                holder.learnSubSkill(nodens, entity, UltimateSkills.AZATHOTH.get(), bladeMode, 100);
            }
        }
        if (SkillUtils.hasSkill(entity, UltimateSkills.SHUB_NIGGURATH.get())
                && !NodensHelper.hasNodensSubmode(nodens, UltimateSkills.SHUB_NIGGURATH.get(), 0)) {
            holder.learnSubSkill(nodens, entity, UltimateSkills.SHUB_NIGGURATH.get(), 0, 100);
        }
        if (SkillUtils.hasSkill(entity, UltimateSkills.RAPHAEL_WISDOM.get())) {
            int raphaelMode = 5;
            if (!NodensHelper.hasNodensSubmode(nodens, UltimateSkills.RAPHAEL_WISDOM.get(), raphaelMode)) {
                holder.learnSubSkill(nodens, entity, UltimateSkills.RAPHAEL_WISDOM.get(), raphaelMode, 100);
            }
        }
        syncSharedCopyStomach(entity, nodens);
    }

    /**
     * Passes only when the entity owns the skill itself. A copied sub instance does not count.
     */
    public static boolean ownsOrBypassesAnalyze(LivingEntity entity, ManasSkill skill) {
        return SkillUtils.hasSkill(entity, skill);
    }

    /**
     * Checks through TensuraSkillCompat whether Nodens sits in one of the entity's ability slots.
     */
    public static boolean isNodensInPreset(LivingEntity entity) {
        return TensuraSkillCompat.isSkillInSlot(entity, UltimateSkills.NODENS.get());
    }

    public static boolean isLuciferInPreset(LivingEntity entity) {
        return TensuraSkillCompat.isSkillInSlot(entity, UltimateSkills.LUCIFER.get());
    }

    /**
     * Outcome of getCopiedToggleAccess. The restricting values come in the order the checks run,
     * so a result names the first rule that failed.
     */
    public enum CopiedToggleAccess {
        ALLOWED,
        FEATURE_DISABLED,
        SKILL_BLACKLISTED,
        NEED_MASTERED_HOLDER,
        NEED_PRIDE_AUTHORITY,
        MAX_ACTIVE_REACHED
    }

}
