/*
 * Keeps Shub-Niggurath's per-entity state in one compound under PERSIST_ROOT in the entity's
 * PERSISTENT_DATA attachment. That compound holds sets of skill ids (memories, destroyed,
 * harvested at obtainment, no-plunder memories), per-skill creation counts, the stored Uriel
 * variant, the target's compatibility-gift slot and a pending-evolution flag. The gift target UUID
 * lives on the Shub instance's own tag instead. Obtaining Shub runs consumeAllSkillsOnObtainment,
 * which fills the memory and harvest sets and forgets the swallowed skills. Each menu builder
 * derives its ids from those sets or from SkillStorageHelper. Every action (recreate, create,
 * duplicate, gift) first checks its menu, then builds a fresh instance, forgets any existing copy
 * and learns the new one, while the tick methods keep flagged instances at a fixed mastery.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.SkillStorageHelper;
import com.github.ixrotro.trnightmare.compat.ShubEvolutionGiftCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Shared helpers for Shub-Niggurath's Storage / Creation / Recreation / Duplication / Gifting methods.
 *
 * Owns persistent state on {@code trnightmare_shub} inside the entity's {@code PERSISTENT_DATA}:
 * <ul>
 *   <li>{@code memories} — remembered skill IDs</li>
 *   <li>{@code destroyed} — skill IDs blocked from natural acquisition</li>
 *   <li>{@code creation_counts} — per-skill count of creations and gifts</li>
 * </ul>
 */
public final class ShubNiggurathHelper {

    /**
     * Root key for all of this helper's entity state, so removing this one key (clearAll) wipes
     * memories, destroyed ids, counts, harvest, compatibility slot and the pending flag together.
     */
    public static final String PERSIST_ROOT = "trnightmare_shub";
    /**
     * The memories, destroyed, harvest and no-plunder entries are ListTags of StringTags holding
     * ResourceLocation strings, read back with list type 8 (the NBT string type).
     */
    public static final String TAG_MEMORIES = "memories";
    public static final String TAG_DESTROYED = "destroyed";
    public static final String TAG_CREATION_COUNTS = "creation_counts";
    /**
     * Stored as the variant's full string form; an absent or empty value reads back as null in
     * getUrielVariant.
     */
    public static final String TAG_URIEL_VARIANT = "uriel_variant";
    /** Skill instance tag: UNIQUE/ULTIMATE learned through Creation — mastery is held at 0. */
    public static final String TAG_SHUB_NO_MASTERY = "trnightmare_shub_no_mastery";
    /** Skill instance tag: UNIQUE/ULTIMATE gifted by Shub that passed the compatibility roll. */
    public static final String TAG_COMPAT_GIFT_SKILL = "trnightmare_shub_compat_gift";
    /** Skill instance tag: gifted but unmasterable (failed compatibility roll). */
    public static final String TAG_GIFT_INCOMPATIBLE = "trnightmare_shub_gift_incompatible";
    /** Shub instance tag: current gift target UUID. */
    public static final String TAG_GIFT_TARGET = "trnightmare_shub_gift_target";
    /** Player persistent tag: ResourceLocation of current compatibility-based gift. */
    public static final String TAG_COMPAT_GIFT_ID = "compat_gift_id";
    /** Skill instance tag: skill granted by Shub — never recorded as a memory or consumed on obtainment. */
    public static final String TAG_EXTERNAL_TRANSFER = "trnightmare_shub_external_transfer";
    /** Player persistent tag: true if compat gift was Ultimate class. */
    public static final String TAG_COMPAT_ULTIMATE_LOCK = "compat_ultimate_lock";
    /** Skills consumed when Shub was obtained — the Recreation menu draws from these. */
    public static final String TAG_HARVEST_AT_OBTAIN = "harvest_at_obtain";
    /** Memories of no-plundering skills — excluded from Shub gifting. */
    public static final String TAG_NO_PLUNDER_MEMORIES = "no_plunder_memories";

    /**
     * A high-tier gift is compatible only when nextInt(100) returns 80 or more, so 20 of the 100
     * outcomes pass: a roll of 79 is incompatible and 80 is compatible.
     */
    private static final int INCOMPATIBLE_GIFT_CHANCE_PERCENT = 80;
    /**
     * An Ultimate displaces a held Unique compatibility gift only when nextInt(100) is below 50,
     * so 50 of the 100 outcomes succeed.
     */
    private static final int UNIQUE_DISPLACED_BY_ULTIMATE_PERCENT = 50;

    /**
     * Reads the live Shub section of the registered config; callers go through cfgOrFallback so
     * that a failure here does not propagate.
     */
    private static NightmareUltSkillConfig.ShubNiggurath shubCfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ShubNiggurath;
    }

    /** Falls back to default values when the config can't be read. */
    private static NightmareUltSkillConfig.ShubNiggurath cfgOrFallback() {
        // Any exception from the config lookup is swallowed and replaced by the default section,
        // so cooldowns, thresholds and destroy rewards always have a value.
        try {
            return shubCfg();
        } catch (Exception ignored) {
            // The fallback is a default-constructed section, so its values are the field defaults
            // of that config class.
            return SHUB_CFG_FALLBACK;
        }
    }

    /**
     * Static utility holder; it is never instantiated.
     */
    private ShubNiggurathHelper() {}

    /**
     * Integer ids for the five Shub methods, numbered 0 to 4 in the order Storage, Creation,
     * Recreation, Duplication, Gifting.
     */
    public static final int MODE_STORAGE = 0;
    public static final int MODE_CREATION = 1;
    public static final int MODE_RECREATION = 2;
    public static final int MODE_DUPLICATION = 3;
    public static final int MODE_GIFTING = 4;

    public static final int CREATION_COOLDOWN_SECONDS = 600;
    public static final int CREATION_COOLDOWN_LOW_SECONDS = 2;
    public static final int DUPLICATE_THRESHOLD = 3;

    /**
     * Built once during class initialisation and shared; cfgOrFallback hands back this same
     * instance on every failed read.
     */
    private static final NightmareUltSkillConfig.ShubNiggurath SHUB_CFG_FALLBACK =
            new NightmareUltSkillConfig.ShubNiggurath();

    // ---- presence ----

    public static boolean hasShub(LivingEntity entity) {
        // Gates recordMemory and tickNoMasterySkills, so nothing is remembered or pinned once the
        // entity no longer has Shub.
        return SkillUtils.hasSkill(entity, UltimateSkills.SHUB_NIGGURATH.get());
    }

    /**
     * Creates the root compound on first use and returns the stored child tag, so callers write
     * into it in place and need no put-back.
     */
    public static CompoundTag root(LivingEntity entity) {
        CompoundTag data = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        // Without this insert, a freshly returned empty compound would not be attached to the
        // data, and writes to it would be lost.
        if (!data.contains(PERSIST_ROOT)) data.put(PERSIST_ROOT, new CompoundTag());
        return data.getCompound(PERSIST_ROOT);
    }

    /**
     * Removes the whole root in one step; the next root call recreates it empty.
     */
    public static void clearAll(LivingEntity entity) {
        entity.getData(NightmareAttachments.PERSISTENT_DATA).remove(PERSIST_ROOT);
    }

    // ---- memory harvest ----

    public static void recordMemory(LivingEntity entity, ManasSkillInstance instance) {
        // Skills that Shub itself granted carry the external-transfer flag and are never
        // remembered, and nothing is recorded without Shub or for a null instance.
        if (!hasShub(entity) || instance == null || isExternalTransferSkill(instance)) return;
        ManasSkill skill = instance.getSkill();
        ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
        // Unregistered skills (null id) and Shub itself are never remembered.
        if (id == null || isShubSkillId(id)) return;
        // A destroyed id stays out of memory, even if the skill is learned again.
        if (isDestroyed(entity, id)) return;
        // Only owned skills count: mastery must be non-negative and the remove time must be -1, so
        // still-learning (negative mastery) and timed instances are skipped.
        if (instance.getMastery() < 0 || instance.getRemoveTime() != -1) return;

        Set<ResourceLocation> memories = getMemories(entity);
        // Set.add returns false for an id already remembered, so the list is only rewritten when
        // it actually changes.
        if (memories.add(id)) saveMemories(entity, memories);
        // The no-plunder mark is kept in its own set so gifting can still exclude the skill after
        // the instance itself is gone.
        if (instance.getOrCreateTag().getBoolean("no_plundering")) {
            addNoPlunderMemory(entity, id);
        }
    }

    /**
     * Runs recordMemory on every learned skill; all of its guards still apply, so without Shub
     * this changes nothing.
     */
    public static void backfillMemories(LivingEntity entity) {
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            recordMemory(entity, si);
        }
    }

    /**
     * Shub swallows the entity's permanently owned skills on obtainment: every one of them
     * (except Magic, Battlewill and Shub-granted skills) is recorded as a memory and as harvested,
     * then forgotten. Resistance skills are remembered but kept.
     */
    public static void consumeAllSkillsOnObtainment(LivingEntity entity, ManasSkillInstance shubInstance) {
        // Both sets are read once, added to inside the loop and written back once after it.
        Set<ResourceLocation> memories = getMemories(entity);
        Set<ResourceLocation> harvested = getHarvestAtObtain(entity);
        // Skills to forget are only collected here; the forgetting happens after both sets have
        // been saved.
        java.util.List<ManasSkill> toForget = new java.util.ArrayList<>();
        // Nulls, Shub-granted instances, Battlewill and Magic are filtered out entirely: they are
        // neither remembered, harvested nor forgotten. The toList call gives the loop its own
        // snapshot of the learned skills.
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()
                .stream().filter(s -> s != null && !isExternalTransferSkill(s)
                        && !(s.getSkill() instanceof Battlewill) && !(s.getSkill() instanceof Magic)).toList()) {
            ManasSkill skill = si.getSkill();
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id == null || isShubSkillId(id)) continue;
            // Skills held only temporarily are left alone.
            if (!SkillUtils.hasSkillPermanently(entity, skill)) continue;

            // An Uriel variant is both stored as a string and flagged on the Shub instance; if
            // both variants are held, both flags end up set and the variant string holds whichever
            // one the loop met last.
            if (skill == UltimateSkills.URIEL_LORD_OF_OATH.get()) {
                storeUrielVariant(entity, id);
                shubInstance.getOrCreateTag().putBoolean("Oath", true);
            } else if (skill == UltimateSkills.URIEL_LORD_OF_VOW.get()) {
                storeUrielVariant(entity, id);
                shubInstance.getOrCreateTag().putBoolean("Vow", true);
            }
            // Every consumed id goes into both sets; listRecreationMenu later needs an id to be in
            // both.
            memories.add(id);
            harvested.add(id);
            boolean forget = true;
            // Resistance-type skills are remembered and harvested but stay learned.
            if (skill instanceof Skill skiru && skiru.getType() == Skill.SkillType.RESISTANCE)
                forget = false;
            if (forget) toForget.add(skill);
            if (si.getOrCreateTag().getBoolean("no_plundering")) {
                addNoPlunderMemory(entity, id);
            }
        }
        saveMemories(entity, memories);
        saveHarvestAtObtain(entity, harvested);
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (ManasSkill skill : toForget) {
            storage.forgetSkill(skill);
        }
        // Both the Shub instance (for its Oath/Vow flags) and the storage (for the forgotten
        // skills) are marked dirty so the changes are saved and synced.
        shubInstance.markDirty();
        storage.markDirty();
    }

    /** True when the skill was consumed the moment Shub was obtained. */
    public static boolean isHarvestAtObtain(LivingEntity entity, ResourceLocation skillId) {
        // Membership in the harvest set only; it does not check memories or the destroyed set.
        return getHarvestAtObtain(entity).contains(skillId);
    }

    /**
     * Skills eligible for Recreation: consumed on obtainment, still remembered, not destroyed,
     * not Shub itself, and either not currently held or held only as a no-mastery Creation instance.
     */
    public static List<ResourceLocation> listRecreationMenu(LivingEntity entity) {
        // An id is listed only if it was harvested, is still remembered, is not destroyed, is
        // registered and is not Shub. It must also be absent from the entity or held only as a
        // no-mastery Creation instance; a Unique made through Creation therefore still shows, and
        // recreating it replaces that copy.
        List<ResourceLocation> out = new ArrayList<>();
        for (ResourceLocation id : getHarvestAtObtain(entity)) {
            if (isDestroyed(entity, id)) continue;
            // Memories are re-read from NBT for each harvested id; destroyMemory removes ids from
            // this set, which hides them here.
            if (!getMemories(entity).contains(id)) continue;
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null || isShubSkillId(id)) continue;
            Optional<ManasSkillInstance> cur = SkillAPI.getSkillsFrom(entity).getSkill(skill);
            if (cur.isPresent() && !cur.get().getOrCreateTag().getBoolean(TAG_SHUB_NO_MASTERY)) continue;
            out.add(id);
        }
        // Sorted by path alone, ignoring the namespace; List.sort is stable, so equal paths from
        // two namespaces keep their insertion order.
        out.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return out;
    }

    /**
     * True only for registered skills whose id is in the destroyed set.
     */
    public static boolean isNaturalAcquireBlocked(LivingEntity entity, ManasSkill skill) {
        ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
        return id != null && isDestroyed(entity, id);
    }

    /**
     * A destroyed skill blocks learns with negative mastery, unless the instance is flagged
     * {@code NoMagiculeCost}.
     */
    public static boolean isLearnBlocked(LivingEntity entity, ManasSkill skill, ManasSkillInstance instance) {
        // A destroyed skill still passes when the incoming instance has mastery 0 or more, or
        // carries NoMagiculeCost as Creation and gift instances do. Only a mastery -100 learning
        // instance with neither of these is blocked.
        if (!isNaturalAcquireBlocked(entity, skill)) return false;
        if (instance.getMastery() >= 0) return false;
        // getTag is used instead of getOrCreateTag so the check does not add an empty tag, and a
        // null tag simply means no exemption.
        CompoundTag tag = instance.getTag();
        if (tag != null && tag.getBoolean("NoMagiculeCost")) return false;
        return true;
    }

    /**
     * Owned (permanent, mastery ≥ 0), non-Shub skills — the Storage menu.
     */
    public static List<ResourceLocation> listStorageMenu(LivingEntity entity) {
        // Lists skills currently owned permanently with non-negative mastery; memories and the
        // destroyed set play no part here.
        List<ResourceLocation> out = new ArrayList<>();
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            ManasSkill skill = si.getSkill();
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id == null || isShubSkillId(id)) continue;
            if (si.getMastery() < 0) continue;
            if (!SkillUtils.hasSkillPermanently(entity, skill)) continue;
            out.add(id);
        }
        out.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return out;
    }

    /** Remembered, non-destroyed skills. */
    public static List<ResourceLocation> listMemoryMenu(LivingEntity entity) {
        // Returns an unmodifiable list sorted by path, with destroyed ids left out.
        return getMemories(entity).stream().filter(id -> !isDestroyed(entity, id))
                .sorted(Comparator.comparing(ResourceLocation::getPath)).toList();
    }

    /**
     * Creation menu: remembered skills plus Skill Storage's creation menu, limited to
     * {@link Skill}s that aren't currently held (or are held only as no-mastery instances).
     */
    public static List<ResourceLocation> listCreationMenu(ServerPlayer player, ManasSkillInstance shub) {
        // Combines remembered skills with Skill Storage's own creation menu; both loops apply the
        // same held-or-no-mastery rule as the Recreation menu.
        List<ResourceLocation> out = new ArrayList<>();
        for (ResourceLocation id : listMemoryMenu(player)) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            // Only Skill subclasses are offered, because buildCreatedInstance and the cost methods
            // read the skill type; Magic, Battlewill and unregistered ids drop out.
            if (skill == null || !(skill instanceof Skill)) continue;
            Optional<ManasSkillInstance> cur = SkillAPI.getSkillsFrom(player).getSkill(skill);
            if (cur.isPresent() && !cur.get().getOrCreateTag().getBoolean(TAG_SHUB_NO_MASTERY)) continue;
            out.add(id);
        }
        for (ResourceLocation id : SkillStorageHelper.listCreationMenu(player, shub)) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            // The instanceof test also rejects a null registry lookup.
            if (!(skill instanceof Skill)) continue;
            Optional<ManasSkillInstance> cur = SkillAPI.getSkillsFrom(player).getSkill(skill);
            if (cur.isPresent() && !cur.get().getOrCreateTag().getBoolean(TAG_SHUB_NO_MASTERY)) continue;
            out.add(id);
        }
        out.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return out;
    }

    /** Gifting menu: skills eligible to be sent to the current gift target. */
    public static List<ResourceLocation> listGiftingMenu(ServerPlayer gifter, ManasSkillInstance shub) {
        // With no stored target, or a target that is dead or not found, the menu is empty, so
        // giftStoredSkill's menu check then fails.
        UUID targetUuid = getGiftTarget(shub);
        if (targetUuid == null) return List.of();
        LivingEntity target = resolveGiftTarget(gifter, targetUuid);
        if (target == null) return List.of();

        // The compatibility slot is read from the target's root, not the gifter's, because the
        // slot belongs to the receiver.
        boolean compatUltimateLock = hasUltimateCompatLock(target);
        ResourceLocation compatId = getCompatGiftId(target);
        ManasSkill compatSkill = compatId == null ? null : SkillAPI.getSkillRegistry().get(compatId);
        // Two pattern variable names are needed here because both patterns are in scope in the
        // same method.
        boolean compatIsUltimate = compatSkill instanceof Skill st && st.getType() == Skill.SkillType.ULTIMATE;
        boolean compatIsUnique = compatSkill instanceof Skill st1 && st1.getType() == Skill.SkillType.UNIQUE;

        List<ResourceLocation> out = new ArrayList<>();
        // Candidates come from the gifter's remembered skills and from Skill Storage's duplication
        // menu, each filtered by shouldListForGifting.
        for (ResourceLocation id : listMemoryMenu(gifter)) {
            if (shouldListForGifting(gifter, target, id, compatUltimateLock, compatIsUltimate, compatIsUnique))
                out.add(id);
        }
        for (ResourceLocation id : SkillStorageHelper.listDuplicationMenu(gifter)) {
            if (shouldListForGifting(gifter, target, id, compatUltimateLock, compatIsUltimate, compatIsUnique))
                out.add(id);
        }
        out.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return out;
    }

    private static boolean shouldListForGifting(LivingEntity gifter, LivingEntity target, ResourceLocation skillId,
            boolean compatUltimateLock, boolean compatIsUltimate, boolean compatIsUnique) {
        // Skill Storage and unregistered ids are never offered.
        if (isBlockedTransferSkill(skillId)) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) return false;
        Optional<ManasSkillInstance> gifterInst = SkillAPI.getSkillsFrom(gifter).getSkill(skill);
        // Three separate no-plunder checks: the gifter's held instance carrying the NO_PLUNDERING
        // skill tag, an id saved in the no-plunder memory set, or a held instance with the
        // no_plundering boolean.
        if (gifterInst.isPresent() && gifterInst.get().is(TensuraSkillTags.NO_PLUNDERING)) return false;
        if (isNoPlunderingMemory(gifter, skillId)) return false;
        if (isNoPlunderingSkill(gifter, skill)) return false;

        Optional<ManasSkillInstance> targetInst = SkillAPI.getSkillsFrom(target).getSkill(skill);
        // If the target does not hold the skill at all, it is offered.
        if (targetInst.isEmpty()) return true;
        ManasSkillInstance ti = targetInst.get();
        int removeTime = ti.getRemoveTime();
        // When the target already holds it, only an instance with remove time -2 (the value
        // buildGrantedInstance gives compatible high-tier gifts) stays listed; any other value,
        // including a permanent -1 incompatible gift, hides it.
        if (removeTime == -1 && !ti.getOrCreateTag().getBoolean(TAG_GIFT_INCOMPATIBLE)) return false;
        if (removeTime != -2) return false;
        // An Ultimate lock or Ultimate compatibility gift on the target blocks the offer, and a
        // Unique compatibility gift blocks offering another Unique.
        if (compatUltimateLock || compatIsUltimate) return false;
        if (compatIsUnique && skill instanceof Skill st && st.getType() == Skill.SkillType.UNIQUE) return false;
        return true;
    }

    /**
     * Checks the held instance's no_plundering boolean; a skill the entity does not hold is never
     * flagged here.
     */
    private static boolean isNoPlunderingSkill(LivingEntity entity, ManasSkill skill) {
        Optional<ManasSkillInstance> learned = SkillAPI.getSkillsFrom(entity).getSkill(skill);
        return learned.isPresent() && learned.get().getOrCreateTag().getBoolean("no_plundering");
    }

    /**
     * Looks the id up in the no-plunder memory set, which recordMemory and
     * consumeAllSkillsOnObtainment fill.
     */
    private static boolean isNoPlunderingMemory(LivingEntity entity, ResourceLocation skillId) {
        return getNoPlunderMemories(entity).contains(skillId);
    }

    // ---- recreation ----

    public static int recreateMasteryCost(ManasSkill skill) {
        // Half the destroy reward with a floor of 25, using integer division: a reward of 100
        // costs 50, a reward of 51 gives 25, and a reward of 30 gives 15, which is raised to 25.
        return Math.max(25, destroyMasteryReward(skill) / 2);
    }

    /** Relearns a Recreation-menu skill as a permanent, mastery-0 instance. */
    public static boolean recreateFromMemory(ServerPlayer player, ManasSkillInstance shub, ResourceLocation skillId) {
        // The menu check carries every Recreation rule (harvested, remembered, not destroyed, not
        // held or only as a no-mastery instance).
        if (!listRecreationMenu(player).contains(skillId)) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null || isShubSkillId(skillId)) return false;

        // Any existing copy, in practice a no-mastery Creation instance, is forgotten first so
        // that the new instance is learned fresh.
        SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(cur ->
                SkillAPI.getSkillsFrom(player).forgetSkill(skill));

        TensuraSkillInstance created;
        if (skill instanceof TensuraSkill tensura) {
            created = tensura.createLearningInstance(player);
        } else {
            created = new TensuraSkillInstance(skill);
        }
        // The instance is made permanent at mastery 0, and both Creation flags are removed so it
        // can gain mastery and is not treated as cost-free.
        created.setRemoveTime(-1);
        created.setMastery(0);
        created.getOrCreateTag().remove(TAG_SHUB_NO_MASTERY);
        created.getOrCreateTag().remove("NoMagiculeCost");
        // The external-transfer flag keeps recordMemory and the obtainment consumption from taking
        // this instance again.
        markExternalTransfer(created);

        // When learning fails, false is returned and the Shub instance is not marked dirty.
        if (!SkillHelper.learnSkill(player, created, -1)) return false;
        shub.markDirty();
        return true;
    }

    // ---- methods ----

    public static int creationMasteryCost(Skill skill) {
        // Mastery cost by type: Unique 250, Ultimate 1000, any other type 0.
        switch (skill.getType()) {
            case UNIQUE:
                return 250;
            case ULTIMATE:
                return 1000;
            default:
                return 0;
        }
    }

    /** UNIQUE/ULTIMATE cost their default acquiring magicule cost — other types cost nothing. */
    public static double uniqueUltimateObtainmentMpCost(Skill skill) {
        // Only Unique and Ultimate skills have a cost, equal to the skill's default acquiring
        // magicule cost.
        if (skill.getType() != Skill.SkillType.UNIQUE && skill.getType() != Skill.SkillType.ULTIMATE)
            return 0;
        return skill.getDefaultAcquiringMagiculeCost();
    }

    public static boolean canPayObtainmentCost(ServerPlayer player, Skill skill) {
        double cost = uniqueUltimateObtainmentMpCost(skill);
        // A zero cost is always payable; otherwise the base max magicule, not the current
        // magicule, must cover it.
        if (cost <= 0) return true;
        return TRNHelper.getBaseMaxMagicule(player) >= cost;
    }

    public static boolean payObtainmentCost(ServerPlayer player, Skill skill) {
        double cost = uniqueUltimateObtainmentMpCost(skill);
        if (cost <= 0) return true;
        double base = TRNHelper.getBaseMaxMagicule(player);
        if (base < cost) return false;
        // Lowers the base max magicule permanently, clamped at zero; for example a base of 5000
        // with a cost of 3000 leaves 2000.
        EnergyHelper.setMaxMagicule(player, Math.max(0.0, base - cost));
        return true;
    }

    /**
     * Unique and Ultimate use the config's high cooldown, every other type the low one, with
     * default values if the config can't be read.
     */
    public static int creationCooldownSeconds(Skill skill) {
        NightmareUltSkillConfig.ShubNiggurath cfg = cfgOrFallback();
        if (skill.getType() == Skill.SkillType.UNIQUE || skill.getType() == Skill.SkillType.ULTIMATE)
            return cfg.creationCooldownHighSeconds;
        return cfg.creationCooldownLowSeconds;
    }

    /**
     * Create a Creation-menu skill: permanent, free of magicule cost, learned at mastery 0.
     * The creation is counted here and in Skill Storage's count map.
     */
    public static boolean createFromStorage(ServerPlayer player, ManasSkillInstance shub, ResourceLocation skillId) {
        // The menu check enforces that the id is remembered or in Skill Storage's creation menu,
        // is a Skill, and is not already owned normally.
        if (!listCreationMenu(player, shub).contains(skillId)) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null || !(skill instanceof Skill ts)) return false;

        // The instance is built before the existing copy is forgotten; building it does not touch
        // the player's storage.
        TensuraSkillInstance created = buildCreatedInstance(skill, player, ts);

        // Replace any existing learn so Creation is always a fresh, free, mastery-0 instance.
        SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(cur ->
                SkillAPI.getSkillsFrom(player).forgetSkill(skill));

        // Creation counts go into both this helper's map, which feeds listDuplicationMenu, and
        // Skill Storage's map; neither is updated when learning fails.
        if (!SkillHelper.learnSkill(player, created, -1)) return false;
        incrementCreationCount(player, skillId);
        SkillStorageHelper.incrementCreationCount(player, skillId);
        shub.markDirty();
        return true;
    }

    /**
     * Uses the skill's own learning instance when it is a TensuraSkill, then forces mastery 0, a
     * permanent remove time and NoMagiculeCost.
     */
    private static TensuraSkillInstance buildCreatedInstance(ManasSkill skill, ServerPlayer player, Skill ts) {
        TensuraSkillInstance created;
        if (skill instanceof TensuraSkill tensura) {
            created = tensura.createLearningInstance(player);
        } else {
            created = new TensuraSkillInstance(skill);
        }
        created.setMastery(0);
        created.setRemoveTime(-1);
        created.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        boolean highTier = ts.getType() == Skill.SkillType.UNIQUE || ts.getType() == Skill.SkillType.ULTIMATE;
        // High-tier creations get the no-mastery flag, so tickNoMasterySkills keeps them at 0 and
        // the Creation and Recreation menus keep listing them. Lower tiers have the flag removed
        // in case the learning instance already carried it.
        if (highTier) {
            created.getOrCreateTag().putBoolean(TAG_SHUB_NO_MASTERY, true);
        } else {
            created.getOrCreateTag().remove(TAG_SHUB_NO_MASTERY);
        }
        return created;
    }

    /**
     * Duplication: clone a skill created often enough into the caster's own skill inventory
     * at mastery 0, permanent and free of magicule cost.
     */
    public static boolean duplicateSkill(ServerPlayer player, ManasSkillInstance shub, ResourceLocation skillId) {
        // Only ids whose creation count has reached the configured threshold are accepted.
        if (!listDuplicationMenu(player).contains(skillId)) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) return false;

        TensuraSkillInstance created;
        if (skill instanceof TensuraSkill tensura) {
            created = tensura.createLearningInstance(player);
        } else {
            created = new TensuraSkillInstance(skill);
        }
        created.setMastery(0);
        created.setRemoveTime(-1);
        // Unlike Creation, a duplicate never carries the no-mastery flag, even for Unique or
        // Ultimate, so it can gain mastery, and it still skips the magicule cost.
        created.getOrCreateTag().remove(TAG_SHUB_NO_MASTERY);
        created.getOrCreateTag().putBoolean("NoMagiculeCost", true);

        SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(cur ->
                SkillAPI.getSkillsFrom(player).forgetSkill(skill));

        if (!SkillHelper.learnSkill(player, created, -1)) return false;
        // Duplication also adds to the creation count, so the skill stays above the threshold.
        incrementCreationCount(player, skillId);
        return true;
    }

    /**
     * Server side, while Shub is held: zero out mastery on any skill tagged
     * {@code trnightmare_shub_no_mastery}.
     */
    public static void tickNoMasterySkills(LivingEntity entity) {
        // Runs only on the server and only while Shub is held; flagged skills are left alone after
        // Shub is gone.
        if (entity.level().isClientSide() || !hasShub(entity)) return;
        boolean dirty = false;
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            // Only instances whose mastery has drifted from 0 are reset, so a quiet tick writes
            // nothing.
            if (si.getOrCreateTag().getBoolean(TAG_SHUB_NO_MASTERY) && si.getMastery() != 0) {
                si.setMastery(0);
                si.markDirty();
                dirty = true;
            }
        }
        // The storage is marked dirty once per tick, and only when at least one instance changed.
        if (dirty) SkillAPI.getSkillsFrom(entity).markDirty();
    }

    public static void storeUrielVariant(LivingEntity entity, ResourceLocation variant) {
        root(entity).putString(TAG_URIEL_VARIANT, variant.toString());
    }

    @Nullable
    public static ResourceLocation getUrielVariant(LivingEntity entity) {
        // getString returns an empty string for a missing key, which maps to null; a malformed
        // stored value also gives null through tryParse.
        String s = root(entity).getString(TAG_URIEL_VARIANT);
        if (s.isEmpty()) return null;
        return ResourceLocation.tryParse(s);
    }

    // ---- evolution gate ----

    public static boolean method1Ready(LivingEntity entity) {
        // The Uriel requirement has two branches: Oath must be mastered, while Vow only needs to
        // be owned (non-negative mastery, not temporary), mastered or not.
        boolean hasUriel = SkillAPI.getSkillsFrom(entity)
                .getSkill(UltimateSkills.URIEL_LORD_OF_OATH.get())
                .map(i -> i.isMastered(entity)).orElse(false)
                || SkillAPI.getSkillsFrom(entity)
                .getSkill(UltimateSkills.URIEL_LORD_OF_VOW.get())
                .map(ShubNiggurathHelper::isOwnedUltimate).orElse(false);
        if (!hasUriel) return false;
        // mastered counts every mastered learned skill, the Uriel variants included, while
        // otherUlts counts only mastered Ultimates other than the two Uriel variants. For example,
        // mastered Oath plus two other mastered Ultimates plus 97 other mastered skills gives
        // mastered 100 and otherUlts 2, which passes.
        int otherUlts = 0, mastered = 0;
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (inst.isMastered(entity)) mastered++;
            ManasSkill sk = inst.getSkill();
            if (sk instanceof Skill ts && ts.getType() == Skill.SkillType.ULTIMATE) {
                ResourceLocation id = SkillAPI.getSkillRegistry().getId(sk);
                // An Ultimate with no registry id is left out of otherUlts; it was already counted
                // in mastered before this check.
                if (id == null) continue;
                if (!id.equals(UltimateSkills.URIEL_LORD_OF_OATH.getId())
                        && !id.equals(UltimateSkills.URIEL_LORD_OF_VOW.getId())
                        && inst.isMastered(entity)) {
                    otherUlts++;
                }
            }
        }
        return otherUlts >= 2 && mastered >= 100;
    }

    /** True when the instance is a fully-learned (non-temporary, mastery ≥ 0) skill. */
    private static boolean isOwnedUltimate(ManasSkillInstance instance) {
        // Checks only mastery and the temporary flag; the skill type plays no part.
        return instance != null && instance.getMastery() >= 0 && !instance.isTemporarySkill();
    }

    // ---- shub evolution flow ----

    /** Flag in Shub's persistent data while an evolution confirmation is pending. */
    private static final String TAG_SHUB_CONFIRMATION_PENDING = "shub_confirmation_pending";

    public static boolean hasShubConfirmationPending(LivingEntity entity) {
        // Reads false when the flag was never set.
        return root(entity).getBoolean(TAG_SHUB_CONFIRMATION_PENDING);
    }

    public static void setShubConfirmationPending(LivingEntity entity, boolean pending) {
        root(entity).putBoolean(TAG_SHUB_CONFIRMATION_PENDING, pending);
    }

    /**
     * Consumes a pending confirmation, re-checks the Uriel → Shub evolution conditions and,
     * if they hold, completes the evolution to Shub.
     */
    public static boolean confirmAndEvolveToShub(ServerPlayer player) {
        // Without a pending flag, or when Shub is already held, this returns false and the flag is
        // left unchanged.
        if (!hasShubConfirmationPending(player)) return false;
        if (SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.SHUB_NIGGURATH.get()).isPresent())
            return false;
        // Clear flag BEFORE completeEvolution.
        setShubConfirmationPending(player, false);
        if (EvolutionConditions.URIEL_TO_SHUB == null
                || !EvolutionCondition.EvolutionUtil.checkAll(player, EvolutionConditions.URIEL_TO_SHUB))
            return false;
        // The dark-green translated evolution message is passed to completeEvolution, whose result
        // is returned.
        var ev = Component.translatable("trnightmare.evolution.shub").withStyle(ChatFormatting.DARK_GREEN);
        return UltimateEvolutionHelper.completeEvolution(
                player, UltimateSkills.SHUB_NIGGURATH.get(), ev);
    }

    /** Clears a pending Shub evolution confirmation. */
    public static void cancelShubConfirmation(LivingEntity entity) {
        // Writes false rather than removing the key; hasShubConfirmationPending treats both the
        // same.
        setShubConfirmationPending(entity, false);
    }

    /**
     * C'thugha ritual: needs a caster with mastered Uriel (Oath) and a target with mastered Raguel.
     * The target's Raguel becomes C'thugha; the caster's Uriel (Oath) becomes Shub-Niggurath.
     */
    public static void performCthugaRitual(ServerPlayer raphaelCaster, LivingEntity target, ManasSkillInstance raphaelInst) {
        // All three preconditions are checked before anything changes: the caster's Oath mastered,
        // the target's Raguel mastered, and the target not yet holding C'thugha.
        if (!SkillAPI.getSkillsFrom(raphaelCaster)
                .getSkill(UltimateSkills.URIEL_LORD_OF_OATH.get())
                .map(i -> i.isMastered(raphaelCaster)).orElse(false)) return;
        if (!SkillAPI.getSkillsFrom(target)
                .getSkill(UltimateSkills.RAGUEL.get())
                .map(i -> i.isMastered(target)).orElse(false)) return;
        if (SkillAPI.getSkillsFrom(target)
                .getSkill(UltimateSkills.CTHUGHA.get())
                .isPresent()) return;

        // 1) Raguel → C'thugha on target.
        SkillStorage targetStore = SkillAPI.getSkillsFrom(target);
        // C'thugha starts at its acquirement mastery for the target and is learned before Raguel
        // is forgotten, so a failed learn leaves Raguel in place.
        TensuraSkillInstance cthuga = new TensuraSkillInstance(UltimateSkills.CTHUGHA.get());
        cthuga.setMastery(UltimateSkills.CTHUGHA.get().getAcquirementMastery(target));
        boolean learned = SkillHelper.learnSkill(target, cthuga, -1);
        if (!learned) return;
        targetStore.forgetSkill(UltimateSkills.RAGUEL.get());

        // 2) Remember the Oath variant.
        ResourceLocation variant = UltimateSkills.URIEL_LORD_OF_OATH.getId();
        // The Oath variant is stored explicitly because Uriel is forgotten before the obtainment
        // consumption runs, so that step never sees it.
        storeUrielVariant(raphaelCaster, variant);
        SkillStorage casterStore = SkillAPI.getSkillsFrom(raphaelCaster);

        // 3) Grant Shub, remove Uriel from the caster and let Shub consume the caster's skills.
        TensuraSkillInstance shub = new TensuraSkillInstance(UltimateSkills.SHUB_NIGGURATH.get());
        shub.setMastery(UltimateSkills.SHUB_NIGGURATH.get()
                .getAcquirementMastery(raphaelCaster));
        // Uriel is forgotten only once Shub is learned, so a failed learn leaves the caster's
        // Uriel.
        if (!SkillHelper.learnSkill(raphaelCaster, shub, -1)) return;
        // Uriel is removed only after Shub has been learned.
        casterStore.forgetSkill(UltimateSkills.URIEL_LORD_OF_OATH.get());
        // Shub now swallows the caster's remaining permanent skills through
        // consumeAllSkillsOnObtainment.
        onShubLearned(raphaelCaster);

        // 4) One mastery point for the ritual.
        raphaelInst.addMasteryPoint(raphaelCaster);
    }

    /** Runs the obtainment consumption if the entity holds Shub. */
    public static void onShubLearned(LivingEntity entity) {
        // Does nothing when the entity does not hold Shub, so it can be called after any learn
        // attempt.
        SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.SHUB_NIGGURATH.get()).ifPresent(shub ->
                consumeAllSkillsOnObtainment(entity, shub));
    }

    // ---- internals ----

    private static boolean isShubSkillId(ResourceLocation id) {
        // Compares against Shub's registry id; every memory, menu and destroy path uses this to
        // leave Shub itself out.
        return id.equals(UltimateSkills.SHUB_NIGGURATH.getId());
    }

    private static Set<ResourceLocation> getMemories(LivingEntity entity) {
        // A missing key or a list of another element type reads as an empty list, so a new entity
        // starts with an empty set.
        return readIdSet(root(entity).getList(TAG_MEMORIES, 8));
    }

    private static void saveMemories(LivingEntity entity, Set<ResourceLocation> ids) {
        // Replaces the whole stored list with the given set.
        root(entity).put(TAG_MEMORIES, writeIdSet(ids));
    }

    private static Set<ResourceLocation> getHarvestAtObtain(LivingEntity entity) {
        return readIdSet(root(entity).getList(TAG_HARVEST_AT_OBTAIN, 8));
    }

    private static void saveHarvestAtObtain(LivingEntity entity, Set<ResourceLocation> ids) {
        root(entity).put(TAG_HARVEST_AT_OBTAIN, writeIdSet(ids));
    }

    private static Set<ResourceLocation> getNoPlunderMemories(LivingEntity entity) {
        return readIdSet(root(entity).getList(TAG_NO_PLUNDER_MEMORIES, 8));
    }

    private static void saveNoPlunderMemories(LivingEntity entity, Set<ResourceLocation> ids) {
        root(entity).put(TAG_NO_PLUNDER_MEMORIES, writeIdSet(ids));
    }

    private static void addNoPlunderMemory(LivingEntity entity, ResourceLocation id) {
        Set<ResourceLocation> memories = getNoPlunderMemories(entity);
        // The set is only rewritten when the id is new.
        if (memories.add(id)) saveNoPlunderMemories(entity, memories);
    }

    /**
     * A null instance is ignored; otherwise the flag is set and the instance marked dirty so it is
     * saved and synced.
     */
    public static void markExternalTransfer(ManasSkillInstance instance) {
        if (instance == null) return;
        instance.getOrCreateTag().putBoolean(TAG_EXTERNAL_TRANSFER, true);
        instance.markDirty();
    }

    public static boolean isExternalTransferSkill(ManasSkillInstance instance) {
        // The flag is the only thing checked; it makes recordMemory and
        // consumeAllSkillsOnObtainment skip the instance.
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_EXTERNAL_TRANSFER);
    }

    private static Set<ResourceLocation> getDestroyed(LivingEntity entity) {
        return readIdSet(root(entity).getList(TAG_DESTROYED, 8));
    }

    private static void saveDestroyed(LivingEntity entity, Set<ResourceLocation> ids) {
        root(entity).put(TAG_DESTROYED, writeIdSet(ids));
    }

    private static boolean isDestroyed(LivingEntity entity, ResourceLocation id) {
        // Reads and parses the full destroyed list on every call.
        return getDestroyed(entity).contains(id);
    }

    private static void incrementCreationCount(LivingEntity entity, ResourceLocation id) {
        // getCompound gives a new empty compound when none is stored, which is why the result is
        // put back afterwards; a count of 2 becomes 3.
        CompoundTag counts = root(entity).getCompound(TAG_CREATION_COUNTS);
        // Keys are the full namespace:path string, which listDuplicationMenu parses back into ids.
        counts.putInt(id.toString(), counts.getInt(id.toString()) + 1);
        root(entity).put(TAG_CREATION_COUNTS, counts);
    }

    private static Set<ResourceLocation> readIdSet(ListTag list) {
        // LinkedHashSet keeps the stored order and drops duplicates; non-string entries and
        // unparseable strings are skipped.
        Set<ResourceLocation> out = new LinkedHashSet<>();
        for (Tag tag : list) {
            if (!(tag instanceof StringTag st)) continue;
            ResourceLocation id = ResourceLocation.tryParse(st.getAsString());
            if (id != null) out.add(id);
        }
        return out;
    }

    private static ListTag writeIdSet(Set<ResourceLocation> ids) {
        ListTag list = new ListTag();
        // Copying into a new LinkedHashSet fixes the write order, and null ids are left out of the
        // list.
        for (ResourceLocation id : new LinkedHashSet<>(ids))
            if (id != null) list.add(StringTag.valueOf(id.toString()));
        return list;
    }

    // ---- gifting ----

    /** Store gift target UUID on the Shub instance. */
    public static void setGiftTarget(ManasSkillInstance shub, UUID targetUuid) {
        // The UUID is written to the Shub instance's tag and the instance is marked dirty; it
        // stays there until clearGiftTarget.
        shub.getOrCreateTag().putUUID(TAG_GIFT_TARGET, targetUuid);
        shub.markDirty();
    }

    /** Read stored gift target UUID from the Shub instance. */
    @Nullable
    public static UUID getGiftTarget(ManasSkillInstance shub) {
        CompoundTag tag = shub.getOrCreateTag();
        // Returns null when no UUID is stored.
        if (!tag.hasUUID(TAG_GIFT_TARGET)) return null;
        return tag.getUUID(TAG_GIFT_TARGET);
    }

    public static void clearGiftTarget(ManasSkillInstance shub) {
        // Called after each successful gift, so the next gift needs a target to be set again.
        shub.getOrCreateTag().remove(TAG_GIFT_TARGET);
        shub.markDirty();
    }

    /** Skill Storage itself can never be transferred. */
    public static boolean isBlockedTransferSkill(ResourceLocation skillId) {
        // A null id is never blocked, and the comparison uses Skill Storage's registry id.
        if (skillId == null) return false;
        ResourceLocation storageId = SkillAPI.getSkillRegistry().getId(ExtraSkills.SKILL_STORAGE.get());
        return storageId != null && storageId.equals(skillId);
    }

    /**
     * Gift a Gifting-menu skill to the current (allied) target. UNIQUE/ULTIMATE gifts cost the
     * gifter's base max magicule and roll for compatibility unless an evolution compat applies;
     * incompatible gifts stay unmasterable.
     */
    public static boolean giftStoredSkill(ServerPlayer gifter, ManasSkillInstance shub, ResourceLocation skillId) {
        if (isBlockedTransferSkill(skillId)) return false;
        UUID targetUuid = getGiftTarget(shub);
        if (targetUuid == null) return false;
        // The menu check repeats every listing rule, including target resolution and the
        // compatibility-slot checks.
        if (!listGiftingMenu(gifter, shub).contains(skillId)) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        // The skill must be a Skill subclass because its type decides the tier and the magicule
        // cost.
        if (skill == null || isShubSkillId(skillId) || !(skill instanceof Skill ts)) return false;

        if (isNoPlunderingSkill(gifter, skill)) {
            gifter.sendSystemMessage(Component.translatable("trnightmare.skill.shub.gift.no_plunder")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        LivingEntity target = resolveGiftTarget(gifter, targetUuid);
        if (target == null) {
            gifter.sendSystemMessage(Component.translatable("trnightmare.skill.shub.gift.no_target")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // The target must be an ally of the gifter according to CthughaHelper before any cost is
        // paid.
        if (!CthughaHelper.isAlly(gifter, target)) {
            gifter.sendSystemMessage(Component.translatable("trnightmare.skill.shub.gift.not_ally")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // The base value is taken before paying so that a failed learn can restore it exactly.
        double baseBeforePay = TRNHelper.getBaseMaxMagicule(gifter);
        if (!canPayObtainmentCost(gifter, ts) || !payObtainmentCost(gifter, ts)) {
            gifter.sendSystemMessage(Component.translatable("trnightmare.skill.shub.gift.no_mp_giver")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        boolean highTier = ts.getType() == Skill.SkillType.UNIQUE || ts.getType() == Skill.SkillType.ULTIMATE;
        List<ResourceLocation> evoPrereqs = ShubEvolutionGiftCompat.evolutionPrerequisitesToConsume(target, skillId);
        ResourceLocation prevCompat = getCompatGiftId(target);
        boolean prevCompatLock = hasUltimateCompatLock(target);
        ManasSkill prevCompatSkill = prevCompat == null ? null : SkillAPI.getSkillRegistry().get(prevCompat);
        // A gift is compatible outright when an evolution compat applies or when the skill is not
        // Unique or Ultimate; otherwise the 20-in-100 roll decides.
        boolean compatible = evoPrereqs != null || !highTier
                || gifter.getRandom().nextInt(100) >= INCOMPATIBLE_GIFT_CHANCE_PERCENT;
        // A high-tier gift that won the roll still needs the compatibility slot; when
        // tryAssignCompatSlot refuses, the gift is still granted and paid for, but as
        // incompatible.
        if (highTier && compatible && evoPrereqs == null && !tryAssignCompatSlot(gifter, target, skill, skillId))
            compatible = false;

        // buildGrantedInstance may already have written the new compatibility id to the target
        // before learning is attempted.
        TensuraSkillInstance granted = buildGrantedInstance(skill, target, highTier, compatible);
        if (!SkillHelper.learnSkill(target, granted, -1)) {
            // A failed learn refunds the gifter and restores the target's compatibility slot.
            if (uniqueUltimateObtainmentMpCost(ts) > 0) EnergyHelper.setMaxMagicule(gifter, baseBeforePay);
            clearCompatGift(target);
            if (prevCompat != null) setCompatGiftId(target, prevCompat, prevCompatLock);
            return false;
        }
        // A displaced compatibility gift is forgotten only after the new gift is learned.
        if (highTier && compatible && evoPrereqs == null && prevCompatSkill instanceof Skill)
            SkillAPI.getSkillsFrom(target).getSkill(prevCompatSkill).ifPresent(inst ->
                    SkillAPI.getSkillsFrom(target).forgetSkill(prevCompatSkill));
        // Evolution prerequisites are consumed only after the gift has been learned.
        if (evoPrereqs != null) ShubEvolutionGiftCompat.consumePrerequisites(target, evoPrereqs);
        // Gifts add to the gifter's creation count, so gifting also moves skills toward the
        // Duplication threshold.
        incrementCreationCount(gifter, skillId);
        shub.markDirty();
        clearGiftTarget(shub);
        // Incompatible high-tier gifts report in yellow with their own message; every other
        // successful gift uses the gold success message.
        gifter.sendSystemMessage(Component.translatable(!compatible && highTier
                        ? "trnightmare.skill.shub.gift.incompatible" : "trnightmare.skill.shub.gift.success",
                skill.getName(), target.getDisplayName())
                .withStyle(!compatible && highTier ? ChatFormatting.YELLOW : ChatFormatting.GOLD));
        return true;
    }

    /**
     * Every gift is learned at mastery 0 without magicule cost and marked external transfer, so
     * the target's Shub never remembers or consumes it.
     */
    private static TensuraSkillInstance buildGrantedInstance(ManasSkill skill, LivingEntity target, boolean highTier,
            boolean compatible) {
        TensuraSkillInstance granted;
        if (skill instanceof TensuraSkill tensura) {
            granted = tensura.createLearningInstance(target);
        } else {
            granted = new TensuraSkillInstance(skill);
        }
        granted.setMastery(0);
        granted.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        markExternalTransfer(granted);
        granted.setRemoveTime(-1);
        // A compatible high-tier gift gets remove time -2 and fills the target's compatibility
        // slot, locking it when the skill is an Ultimate.
        if (compatible && highTier) {
            granted.getOrCreateTag().putBoolean(TAG_COMPAT_GIFT_SKILL, true);
            granted.setRemoveTime(-2);
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id != null)
                setCompatGiftId(target, id, skill instanceof Skill st && st.getType() == Skill.SkillType.ULTIMATE);
        } else if (highTier) {
            granted.getOrCreateTag().putBoolean(TAG_GIFT_INCOMPATIBLE, true);
            granted.setMastery(-1);
        }
        return granted;
    }

    /**
     * The target holds one compatibility gift at a time. An Ultimate gift locks the slot;
     * an Ultimate may displace a Unique by chance.
     */
    private static boolean tryAssignCompatSlot(ServerPlayer gifter, LivingEntity target, ManasSkill skill,
            ResourceLocation skillId) {
        // Non-Skill types get no slot handling.
        if (!(skill instanceof Skill ts)) return true;
        // An Ultimate lock blocks every further compatibility gift to this target.
        if (hasUltimateCompatLock(target)) {
            gifter.sendSystemMessage(Component.translatable("trnightmare.skill.shub.gift.ultimate_locked")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        ResourceLocation current = getCompatGiftId(target);
        // An empty slot is simply taken; the id is written later by buildGrantedInstance.
        if (current == null) return true;
        ManasSkill currentSkill = SkillAPI.getSkillRegistry().get(current);
        // A stored id that no longer resolves to a Skill does not block the new gift.
        if (!(currentSkill instanceof Skill currentTyped)) return true;
        // Only an Ultimate can displace a held Unique; every other pairing, including Unique over
        // Unique, fails here.
        if (ts.getType() != Skill.SkillType.ULTIMATE || currentTyped.getType() != Skill.SkillType.UNIQUE)
            return false;
        // A roll of 50 or more keeps the old Unique and fails the slot.
        if (gifter.getRandom().nextInt(100) >= UNIQUE_DISPLACED_BY_ULTIMATE_PERCENT) return false;
        // The slot is cleared here; the caller forgets the displaced gift once the new skill is
        // learned. The new id is recorded when the granted instance is built.
        clearCompatGift(target);
        return true;
    }

    @Nullable
    private static LivingEntity resolveGiftTarget(ServerPlayer gifter, UUID targetUuid) {
        // Targeting oneself resolves to the gifter without a level lookup.
        if (gifter.getUUID().equals(targetUuid)) return gifter;
        // Only living entities that are alive and in the gifter's own level are found; anything
        // else resolves to null.
        if (gifter.serverLevel().getEntity(targetUuid) instanceof LivingEntity living && living.isAlive())
            return living;
        return null;
    }

    @Nullable
    public static ResourceLocation getCompatGiftId(LivingEntity entity) {
        // An empty or missing value means the slot is free.
        String raw = root(entity).getString(TAG_COMPAT_GIFT_ID);
        if (raw.isEmpty()) return null;
        return ResourceLocation.tryParse(raw);
    }

    public static void setCompatGiftId(LivingEntity entity, ResourceLocation id, boolean ultimate) {
        CompoundTag tag = root(entity);
        tag.putString(TAG_COMPAT_GIFT_ID, id.toString());
        // The lock is only ever set here, never cleared: a non-Ultimate id leaves an existing lock
        // in place, and only clearCompatGift removes it.
        if (ultimate) tag.putBoolean(TAG_COMPAT_ULTIMATE_LOCK, true);
    }

    public static void clearCompatGift(LivingEntity entity) {
        CompoundTag tag = root(entity);
        tag.remove(TAG_COMPAT_GIFT_ID);
        // Removes the id and the lock together, so the slot is fully free afterwards.
        tag.remove(TAG_COMPAT_ULTIMATE_LOCK);
    }

    public static boolean hasUltimateCompatLock(LivingEntity entity) {
        // False when the key is absent.
        return root(entity).getBoolean(TAG_COMPAT_ULTIMATE_LOCK);
    }

    public static void stripIncompatibleGifts(LivingEntity entity) {
        // The toList snapshot is taken before forgetting, so the storage is not changed while its
        // skills are being streamed.
        SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .filter(si -> si.getOrCreateTag().getBoolean(TAG_GIFT_INCOMPATIBLE))
                .toList().forEach(si -> SkillAPI.getSkillsFrom(entity).forgetSkill(si.getSkill()));
    }

    /** Keeps incompatible gifted skills pinned at mastery -1. */
    public static void tickGiftedSkills(LivingEntity entity) {
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            // Sets mastery to -1 on every call, whatever its current value.
            if (si.getOrCreateTag().getBoolean(TAG_GIFT_INCOMPATIBLE)) si.setMastery(-1);
        }
    }

    /** Duplication menu: skills created at least the configured threshold number of times. */
    public static List<ResourceLocation> listDuplicationMenu(LivingEntity entity) {
        // A missing counts compound reads as empty, which gives an empty menu.
        CompoundTag counts = root(entity).getCompound(TAG_CREATION_COUNTS);
        int threshold = cfgOrFallback().duplicateThreshold;
        List<ResourceLocation> out = new ArrayList<>();
        for (String key : counts.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null) continue;
            // With a threshold of 3, a count of 2 is left out and a count of 3 is listed.
            if (counts.getInt(key) < threshold) continue;
            out.add(id);
        }
        out.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return out;
    }

    // ---- creation cooldown & mastery store ----

    public static int destroyMasteryReward(ManasSkill skill) {
        // The destroy reward is read from config by type; skills that are not Skill subclasses get
        // the common reward.
        NightmareUltSkillConfig.ShubNiggurath cfg = cfgOrFallback();
        if (skill instanceof Skill ts) {
            return switch (ts.getType()) {
                case UNIQUE -> cfg.destroyMasteryUnique;
                case ULTIMATE -> cfg.destroyMasteryUltimate;
                default -> cfg.destroyMasteryCommon;
            };
        }
        return cfg.destroyMasteryCommon;
    }

    /**
     * Adds the id to the destroyed set, removes it from memories and forgets any held copy. The
     * harvest set is left as it is, but listRecreationMenu skips destroyed ids, and from then on
     * recordMemory refuses the id and isNaturalAcquireBlocked reports it.
     */
    public static boolean destroyMemory(ServerPlayer player, ManasSkillInstance shub, ResourceLocation skillId) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null || isShubSkillId(skillId)) return false;
        Set<ResourceLocation> destroyed = getDestroyed(player);
        // The destroyed set is written only if the id is new; the call still returns true when the
        // id was already destroyed or was never remembered.
        if (destroyed.add(skillId)) saveDestroyed(player, destroyed);
        Set<ResourceLocation> memories = getMemories(player);
        if (memories.remove(skillId)) saveMemories(player, memories);
        SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(si ->
                SkillAPI.getSkillsFrom(player).forgetSkill(skill));
        shub.markDirty();
        return true;
    }
}
