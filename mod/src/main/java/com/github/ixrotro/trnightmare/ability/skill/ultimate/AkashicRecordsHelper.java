/*
 * Static helpers behind the Akashic Records ultimate skill, working mostly on that skill
 * instance's NBT tag. They toggle the Know-It-All attribute bonuses and build the creation menu.
 * They keep a capped, oldest-first queue of skills created through Akashic Records, forgetting the
 * oldest when the cap is passed. They also record skills taken from targets or weapons, and manage
 * the Star Order imprint, which is pulled out of that queue while it is active. The Star King
 * vessel summon and dismiss, the god-man evolution, the reactor tick and memory-weapon forging
 * complete the set. The shared state is the created queue, the stored-info list, the per-instance
 * blacklist and the imprint keys on the Akashic tag.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.manas.PlayerManasHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.ManasHostSessionHelper;
import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.akashic.StarKingVesselEntity;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;
import com.github.ixrotro.trnightmare.race.custom.GodManRace;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.ixrotro.trnightmare.util.AkashicMemoryHelper;
import com.github.ixrotro.trnightmare.util.SummonExistenceHelper;
import com.github.ixrotro.trnightmare.world.AkashicMemoryWorldData;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import dev.shadowako.nightmareutils.api.weapon.NightmareWeaponUtil;
import dev.shadowako.nightmareutils.api.weapon.WeaponSkillCompat;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * Akashic Records.
 */
public final class AkashicRecordsHelper {
    /**
     * Each Know-It-All modifier uses a fixed id, so applyModifier can replace it in place when
     * turning on and remove exactly it when turning off, rather than stacking copies.
     */
    public static final ResourceLocation KNOW_IT_ALL_MASTERY =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "akashic_know_it_all_mastery");
    public static final ResourceLocation KNOW_IT_ALL_LEARNING =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "akashic_know_it_all_learning");
    public static final ResourceLocation KNOW_IT_ALL_MELEE_DODGE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "akashic_know_it_all_melee_dodge");
    public static final ResourceLocation KNOW_IT_ALL_PROJECTILE_DODGE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "akashic_know_it_all_projectile_dodge");
    public static final ResourceLocation KNOW_IT_ALL_CRIT_DAMAGE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "akashic_know_it_all_crit_damage");
    /**
     * Compared against the "Creator" string on a skill's tag in isAkashicCreated to tell whether a
     * skill was made through Akashic Records.
     */
    public static final ResourceLocation AKASHIC_SKILL_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "akashic_records");
    /**
     * Custom statistic id bumped by trackBedrockMined alongside the vanilla bedrock-mined
     * statistic.
     */
    public static final ResourceLocation STAT_BEDROCK_MINED =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "bedrock_mined");

    /**
     * Holds the string id of the skill currently imprinted by Star Order; getStarOrderImprint
     * parses it back, and queue counting and eviction skip that id.
     */
    public static final String TAG_STAR_ORDER_IMPRINT = "AkashicStarOrderImprint";
    /**
     * Stores the imprinted skill's remove time as it was before applyStarOrder overwrote it with
     * -1.
     */
    public static final String TAG_STAR_ORDER_PREV_REMOVE = "AkashicStarOrderPrevRemove";
    /**
     * String list of created skill ids, oldest at index 0; eviction takes from the front, and new
     * creations are appended at the end.
     */
    public static final String TAG_CREATED_QUEUE = "AkashicCreatedQueue";
    /**
     * String list of unique and ultimate skill ids recorded from targets or items;
     * buildCreationMenu offers them as creation candidates.
     */
    public static final String TAG_INFO_STORED = "AkashicInfoStored";
    /**
     * Per-instance string list of skill ids that recording skips, checked on top of
     * DEFAULT_INFO_BLACKLIST.
     */
    public static final String TAG_INFO_BLACKLIST = "AkashicInfoBlacklist";
    /**
     * Ids that isInfoBlacklisted rejects for every Akashic instance, including when no instance is
     * passed.
     */
    private static final Set<ResourceLocation> DEFAULT_INFO_BLACKLIST = Set.of(
            UltimateSkills.NODENS.getId(),
            UltimateSkills.AZATHOTH.getId(),
            UltimateSkills.TENEBROSUM.getId(),
            UltimateSkills.ZEHIRETE.getId(),
            UltimateSkills.TRUE_HERO.getId(),
            UltimateSkills.YOG_SOTHOTH.getId()
    );
    /**
     * Owner UUID written into a vessel's persistent data at spawn; dismissStarKingVessel only acts
     * on vessels whose value matches the calling player.
     */
    public static final String TAG_STAR_KING_OWNER = "AkashicStarKingOwner";

    private AkashicRecordsHelper() {}

    /**
     * Looks the config up through ConfigRegistry on each call, so callers always see the currently
     * loaded values.
     */
    public static NightmareUltSkillConfig.AkashicRecords cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).AkashicRecords;
    }

    private static UniqueSkillConfig.Creator creatorCfg() {
        return ConfigRegistry.getConfig(UniqueSkillConfig.class).Creator;
    }

    /**
     * Increments both the custom counter and the vanilla bedrock-mined statistic by one, so the
     * two counters normally move together.
     */
    public static void trackBedrockMined(ServerPlayer player) {
        player.awardStat(Stats.CUSTOM.get(STAT_BEDROCK_MINED), 1);
        player.awardStat(Stats.BLOCK_MINED.get(Blocks.BEDROCK), 1);
    }

    /**
     * Takes the larger of the two counters rather than their sum, because each tracked break
     * already bumps both. For example, custom 3 and vanilla 5 yields 5, not 8.
     */
    public static int bedrockMined(ServerPlayer player) {
        int custom = player.getStats().getValue(Stats.CUSTOM.get(STAT_BEDROCK_MINED));
        int vanilla = player.getStats().getValue(Stats.BLOCK_MINED.get(Blocks.BEDROCK));
        return Math.max(custom, vanilla);
    }

    public static boolean zaganPlaceholderMet(ServerPlayer player) {
        return true;
    }

    @Deprecated
    public static boolean veldaPlaceholderMet(ServerPlayer player) {
        return zaganPlaceholderMet(player);
    }

    /**
     * Returns the revealed name key when zaganPlaceholderMet passes, otherwise the hidden-name
     * key; the vessel and a bound manas player are named with this.
     */
    public static Component zaganDisplayName(ServerPlayer player) {
        if (zaganPlaceholderMet(player)) {
            return Component.translatable("trnightmare.akashic.zagan.name");
        }
        return Component.translatable("trnightmare.akashic.zagan.hidden_name");
    }

    /**
     * Returns null when the entity has not learned Akashic Records; most other checks in this
     * class go through here.
     */
    @Nullable
    public static ManasSkillInstance akashicInstance(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity)
                .getSkill(UltimateSkills.AKASHIC_RECORDS.get()).orElse(null);
    }

    public static boolean hasAkashic(LivingEntity entity) {
        return akashicInstance(entity) != null;
    }

    /**
     * Counts only when the instance exists and its mastery is zero or more, so an instance with
     * negative mastery does not grant the passive.
     */
    public static boolean hasDeepStoragePassive(LivingEntity entity) {
        ManasSkillInstance inst = akashicInstance(entity);
        return inst != null && inst.getMastery() >= 0;
    }

    /**
     * Each call sets no_skill_plunder on every learned skill, Akashic Records included. Calling it
     * repeatedly therefore also covers skills learned since the previous call. Nothing in this
     * method clears the flag.
     */
    public static void tickDeepStorageProtection(ServerPlayer player) {
        if (!hasDeepStoragePassive(player)) return;
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            si.getOrCreateTag().putBoolean("no_skill_plunder", true);
        }
    }

    /**
     * Adds or removes all five flat modifiers in one pass, using the current config amounts.
     * Because adding replaces by id, calling with on=true twice leaves one modifier per attribute,
     * updated to the latest config value.
     */
    public static void applyKnowItAll(LivingEntity entity, boolean on) {
        NightmareUltSkillConfig.AkashicRecords c = cfg();
        applyModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, KNOW_IT_ALL_MASTERY, on, c.knowItAllMasteryBonus);
        applyModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, KNOW_IT_ALL_LEARNING, on, c.knowItAllLearningBonus);
        applyModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, KNOW_IT_ALL_MELEE_DODGE, on, c.knowItAllMeleeDodge);
        applyModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, KNOW_IT_ALL_PROJECTILE_DODGE, on, c.knowItAllProjectileDodge);
        applyModifier(entity, ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER, KNOW_IT_ALL_CRIT_DAMAGE, on, c.knowItAllCritDamageBonus);
    }

    /**
     * Does nothing when the entity lacks the attribute, so entities without Tensura or ManasCore
     * attributes are skipped silently.
     */
    private static void applyModifier(LivingEntity entity, Holder<Attribute> attr,
                                      ResourceLocation id, boolean on, double amount) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst == null) return;
        if (on) {
            // ADD_VALUE adds the amount to the attribute's base value, so for example a bonus of
            // 0.1 raises a base of 0.2 to 0.3 before any multiplicative modifiers apply.
            inst.addOrReplacePermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        } else {
            inst.removeModifier(id);
        }
    }

    /**
     * Collects candidates in insertion order from the Creator config, this skill's extra uniques,
     * Astral Light's extra uniques and the stored-info list. Ultimate lists from config are added
     * only once Akashic is mastered. The LinkedHashSet drops duplicates. ResourceLocation.parse
     * throws on a malformed config or stored entry, so one bad string aborts the whole menu.
     */
    public static List<ResourceLocation> buildCreationMenu(ServerPlayer player, ManasSkillInstance akashic) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        for (String s : creatorCfg().uniqueSkills) {
            ids.add(ResourceLocation.parse(s));
        }
        for (String s : cfg().extraUniqueSkills) {
            ids.add(ResourceLocation.parse(s));
        }
        var astralCfg = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).AstralLight;
        for (String s : astralCfg.astralExtraUniqueSkills) {
            ids.add(ResourceLocation.parse(s));
        }
        if (akashic.isMastered(player)) {
            for (String s : astralCfg.astralMasteredCreationUltimates) {
                ids.add(ResourceLocation.parse(s));
            }
            for (String s : cfg().extraUltimateSkills) {
                ids.add(ResourceLocation.parse(s));
            }
        }
        // Tag type 8 is the string tag type, so this reads the stored ids as strings; a missing
        // key gives an empty list.
        ListTag storedList = akashic.getOrCreateTag().getList(TAG_INFO_STORED, 8);
        for (int i = 0; i < storedList.size(); i++) {
            ids.add(ResourceLocation.parse(storedList.getString(i)));
        }
        // Sorting compares only the path, so ids from different namespaces sort together by name.
        // Stream sorting is stable, so equal paths keep their collection order.
        return ids.stream()
                .filter(id -> canOfferCreation(id, player, akashic))
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .toList();
    }

    /**
     * Rejects ids that are not registered, skills that are not Tensura Skills, ultimates while
     * Akashic is unmastered, and anything the player already has.
     */
    private static boolean canOfferCreation(ResourceLocation id, ServerPlayer player, ManasSkillInstance akashic) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (skill == null || !(skill instanceof Skill ts)) return false;
        if (ts.getType() == Skill.SkillType.ULTIMATE && !akashic.isMastered(player)) return false;
        return SkillAPI.getSkillsFrom(player).getSkill(skill).isEmpty();
    }

    /**
     * Appends the new id to the end of the queue unless it is the imprinted one, takes the imprint
     * out of the queue, then evicts from the front while over the cap. Example with cap 3: queue
     * [a,b,c] plus new d gives [a,b,c,d]; 4 > 3, so a is polled and forgotten, leaving [b,c,d].
     */
    public static void onCreatedSkill(ServerPlayer player, ManasSkillInstance akashic, ManasSkill created) {
        ResourceLocation id = SkillAPI.getSkillRegistry().getId(created);
        if (id == null) return;
        ResourceLocation starOrder = getStarOrderImprint(akashic);
        // Type 9 is the list tag type; only an existing list key is read as strings, otherwise a
        // fresh empty list is used and written back below.
        ListTag queue = akashic.getOrCreateTag().contains(TAG_CREATED_QUEUE, 9)
                ? akashic.getOrCreateTag().getList(TAG_CREATED_QUEUE, 8)
                : new ListTag();
        // Keeps the imprinted skill out of the queue, so it neither counts toward the cap nor gets
        // evicted.
        removeIdFromQueue(queue, starOrder);
        if (starOrder == null || !starOrder.equals(id)) {
            queue.add(StringTag.valueOf(id.toString()));
        }
        evictOldestCreated(player, akashic, queue, starOrder, null);
        // Written back explicitly because the queue may be the freshly created ListTag that is not
        // yet attached to the tag.
        akashic.getOrCreateTag().put(TAG_CREATED_QUEUE, queue);
        akashic.markDirty();
    }

    /**
     * Rebuilds the queue from the skills actually learned. Queued ids still learned keep their
     * order, stale or unparseable entries are dropped, and learned creations missing from the
     * queue are appended in learned-skill iteration order. Example: queue [a,b,x] with learned
     * {b,c,a} gives [a,b] after pruning, then [a,b,c].
     */
    public static void syncCreatedQueueFromLearned(ServerPlayer player, ManasSkillInstance akashic) {
        ResourceLocation starOrder = getStarOrderImprint(akashic);
        ListTag queue = akashic.getOrCreateTag().contains(TAG_CREATED_QUEUE, 9)
                ? akashic.getOrCreateTag().getList(TAG_CREATED_QUEUE, 8)
                : new ListTag();
        Set<ResourceLocation> activeCreated = new LinkedHashSet<>();
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (!isAkashicCreated(si) || si.getSkill().equals(UltimateSkills.AKASHIC_RECORDS.get())) {
                continue;
            }
            ResourceLocation id = si.getSkillId();
            if (id == null || (starOrder != null && starOrder.equals(id))) {
                continue;
            }
            activeCreated.add(id);
        }
        // Walks backwards so removing an entry doesn't shift the indices still to be visited.
        // Removing each match from activeCreated also drops later duplicates of the same id,
        // because the second copy no longer finds it.
        for (int i = queue.size() - 1; i >= 0; i--) {
            ResourceLocation queued = ResourceLocation.tryParse(queue.getString(i));
            if (queued == null || !activeCreated.remove(queued)) {
                queue.remove(i);
            }
        }
        for (ResourceLocation missing : activeCreated) {
            queue.add(StringTag.valueOf(missing.toString()));
        }
        akashic.getOrCreateTag().put(TAG_CREATED_QUEUE, queue);
        akashic.markDirty();
    }

    /**
     * Counts learned Akashic creations, excluding Akashic itself and the imprinted skill. It reads
     * learned skills, not the queue, so it can differ from the queue size until
     * syncCreatedQueueFromLearned runs.
     */
    public static int countActiveCreated(ServerPlayer player, ManasSkillInstance akashic) {
        int count = 0;
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (!isAkashicCreated(si) || si.getSkill().equals(UltimateSkills.AKASHIC_RECORDS.get())) continue;
            if (isStarOrderImprinted(si, akashic)) continue;
            count++;
        }
        return count;
    }

    /**
     * Gathers learned creations, leaving out the imprint. It lists those already in the queue
     * first, in queue order, then any not yet queued. The tag is only read here, not changed.
     */
    public static List<ResourceLocation> listActiveCreatedIds(ServerPlayer player, ManasSkillInstance akashic) {
        ResourceLocation starOrder = getStarOrderImprint(akashic);
        LinkedHashSet<ResourceLocation> activeCreated = new LinkedHashSet<>();
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (!isAkashicCreated(si) || si.getSkill().equals(UltimateSkills.AKASHIC_RECORDS.get())) {
                continue;
            }
            ResourceLocation id = si.getSkillId();
            if (id == null || (starOrder != null && starOrder.equals(id))) {
                continue;
            }
            activeCreated.add(id);
        }
        List<ResourceLocation> ordered = new ArrayList<>();
        ListTag queue = akashic.getOrCreateTag().contains(TAG_CREATED_QUEUE, 9)
                ? akashic.getOrCreateTag().getList(TAG_CREATED_QUEUE, 8)
                : new ListTag();
        for (int i = 0; i < queue.size(); i++) {
            ResourceLocation queued = ResourceLocation.tryParse(queue.getString(i));
            if (queued != null && activeCreated.remove(queued)) {
                ordered.add(queued);
            }
        }
        ordered.addAll(activeCreated);
        return ordered;
    }

    /**
     * The last element is the newest queued creation, or an unqueued learned one when there are
     * any; returns null when nothing is active.
     */
    @Nullable
    public static ResourceLocation getLatestActiveCreatedId(ServerPlayer player, ManasSkillInstance akashic) {
        List<ResourceLocation> activeCreated = listActiveCreatedIds(player, akashic);
        return activeCreated.isEmpty() ? null : activeCreated.get(activeCreated.size() - 1);
    }

    /**
     * Runs the same eviction as onCreatedSkill, but protects keepId from removal. It then marks
     * both the Akashic instance and the player's skill storage dirty so the forgotten skills sync.
     */
    public static void purgeStaleAkashicCreates(ServerPlayer player, ManasSkillInstance akashic,
                                                @Nullable ResourceLocation keepId) {
        ResourceLocation starOrder = getStarOrderImprint(akashic);
        ListTag queue = akashic.getOrCreateTag().contains(TAG_CREATED_QUEUE, 9)
                ? akashic.getOrCreateTag().getList(TAG_CREATED_QUEUE, 8)
                : new ListTag();
        evictOldestCreated(player, akashic, queue, starOrder, keepId);
        akashic.getOrCreateTag().put(TAG_CREATED_QUEUE, queue);
        akashic.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    /**
     * Each pass removes one queue entry and forgets that skill, until the non-imprint count fits
     * the cap. The null break stops the loop when only protected ids are left, for example cap 0
     * with just keepId queued, which would otherwise loop forever. An id with no registered skill
     * is still dropped from the queue.
     */
    private static void evictOldestCreated(ServerPlayer player, ManasSkillInstance akashic, ListTag queue,
                                           @Nullable ResourceLocation starOrder, @Nullable ResourceLocation keepId) {
        while (countQueuedCreates(queue, starOrder) > cfg().maxActiveCreatedSkills) {
            ResourceLocation oldest = pollOldestEvictable(queue, starOrder, keepId);
            if (oldest == null) {
                break;
            }
            ManasSkill old = SkillAPI.getSkillRegistry().get(oldest);
            if (old != null) {
                SkillAPI.getSkillsFrom(player).forgetSkill(old);
            }
        }
    }

    /**
     * Counts parseable entries other than the imprint, so an imprinted or malformed entry never
     * counts toward the cap.
     */
    private static int countQueuedCreates(ListTag queue, @Nullable ResourceLocation starOrder) {
        int count = 0;
        for (int i = 0; i < queue.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(queue.getString(i));
            if (id != null && (starOrder == null || !starOrder.equals(id))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes and returns the first entry from the front that is neither the imprint nor keepId.
     * An unparseable entry is removed and the scan restarts. Returns null when only protected
     * entries remain.
     */
    @Nullable
    private static ResourceLocation pollOldestEvictable(ListTag queue, @Nullable ResourceLocation starOrder,
                                                          @Nullable ResourceLocation keepId) {
        for (int i = 0; i < queue.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(queue.getString(i));
            if (id == null) {
                queue.remove(i);
                return pollOldestEvictable(queue, starOrder, keepId);
            }
            if (starOrder != null && starOrder.equals(id)) {
                continue;
            }
            if (keepId != null && keepId.equals(id)) {
                continue;
            }
            queue.remove(i);
            return id;
        }
        return null;
    }

    /**
     * Drops every occurrence of the id, scanning backwards so removals don't skip entries; a null
     * id leaves the queue unchanged.
     */
    private static void removeIdFromQueue(ListTag queue, @Nullable ResourceLocation id) {
        if (id == null) return;
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (id.toString().equals(queue.getString(i))) {
                queue.remove(i);
            }
        }
    }

    /**
     * Moves the id to index 0, making it the oldest and so the first candidate for eviction. The
     * list is rebuilt into the same ListTag object because callers write that same reference back
     * to the tag.
     */
    private static void prependToQueue(ListTag queue, ResourceLocation id) {
        removeIdFromQueue(queue, id);
        ListTag next = new ListTag();
        next.add(StringTag.valueOf(id.toString()));
        for (int i = 0; i < queue.size(); i++) {
            next.add(queue.get(i));
        }
        queue.clear();
        for (int i = 0; i < next.size(); i++) {
            queue.add(next.get(i));
        }
    }

    /**
     * An empty or missing "Creator" string, or one that fails to parse, counts as not created by
     * Akashic Records.
     */
    public static boolean isAkashicCreated(ManasSkillInstance instance) {
        String creator = instance.getOrCreateTag().getString("Creator");
        if (creator.isEmpty()) {
            return false;
        }
        try {
            return ResourceLocation.parse(creator).equals(AKASHIC_SKILL_ID);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Default blacklist first, so the fixed ids are rejected even with a null instance; after
     * that, only exact string matches in the instance's own list count.
     */
    public static boolean isInfoBlacklisted(ResourceLocation skillId, @Nullable ManasSkillInstance akashic) {
        if (DEFAULT_INFO_BLACKLIST.contains(skillId)) return true;
        if (akashic == null) return false;
        for (int i = 0; i < akashic.getOrCreateTag().getList(TAG_INFO_BLACKLIST, 8).size(); i++) {
            if (skillId.toString().equals(akashic.getOrCreateTag().getList(TAG_INFO_BLACKLIST, 8).getString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips the target's temporary skills, those with negative mastery and those tagged as not
     * plunderable, then records the rest.
     */
    public static void recordFromTarget(ServerPlayer player, ManasSkillInstance akashic, LivingEntity target) {
        List<ManasSkillInstance> skills = new ArrayList<>();
        for (ManasSkillInstance ti : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (ti.isTemporarySkill() || ti.getMastery() < 0 || ti.is(TensuraSkillTags.NO_PLUNDERING)) continue;
            skills.add(ti);
        }
        recordFromSkillInstances(player, akashic, skills);
    }

    /**
     * Weapon skill data is cleared and the item's extra data stripped only when the stack actually
     * carried skills; an empty stack or one without skills is left untouched.
     */
    public static void recordFromItemStack(ServerPlayer player, ManasSkillInstance akashic, ItemStack stack) {
        if (stack.isEmpty()) return;
        List<ManasSkillInstance> weaponSkills = new ArrayList<>(WeaponSkillCompat.readInstances(stack));
        if (!weaponSkills.isEmpty()) {
            recordFromSkillInstances(player, akashic, weaponSkills);
            WeaponSkillCompat.clear(stack);
            NightmareWeaponUtil.stripNightmareData(stack);
        }
    }

    /**
     * Unique and ultimate skills are only stored as ids for later creation, once each. All other
     * types are learned immediately as new instances carrying the source's mastery. The unlock
     * message is sent only when something new was stored or learning succeeded.
     */
    private static void recordFromSkillInstances(ServerPlayer player, ManasSkillInstance akashic,
                                                 List<ManasSkillInstance> sources) {
        // The instance blacklist is read into a set once, and isInfoBlacklisted below adds the
        // default list on top of it.
        Set<String> blacklist = new HashSet<>();
        for (int i = 0; i < akashic.getOrCreateTag().getList(TAG_INFO_BLACKLIST, 8).size(); i++) {
            blacklist.add(akashic.getOrCreateTag().getList(TAG_INFO_BLACKLIST, 8).getString(i));
        }
        ListTag stored = akashic.getOrCreateTag().contains(TAG_INFO_STORED, 9)
                ? akashic.getOrCreateTag().getList(TAG_INFO_STORED, 8)
                : new ListTag();
        // Seeded from the stored list, so an id already recorded, or repeated within the same
        // batch, is stored and announced only once.
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < stored.size(); i++) {
            seen.add(stored.getString(i));
        }
        for (ManasSkillInstance ti : sources) {
            if (ti == null || ti.getSkill() == null) continue;
            if (!(ti.getSkill() instanceof Skill sk)) continue;
            // Prefers the registry id of the skill object and falls back to the instance's own id
            // when the registry has none.
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(ti.getSkill());
            if (id == null) {
                id = ti.getSkillId();
            }
            if (id == null) continue;
            if (blacklist.contains(id.toString())) continue;
            if (isInfoBlacklisted(id, akashic)) continue;
            if (sk.getType() == Skill.SkillType.UNIQUE || sk.getType() == Skill.SkillType.ULTIMATE) {
                if (seen.add(id.toString())) {
                    stored.add(StringTag.valueOf(id.toString()));
                    sendZaganMemoryUnlock(player, sk);
                }
            } else {
                // Builds a fresh instance instead of learning the source's, so the target or
                // weapon keeps its own instance untouched.
                TensuraSkillInstance copy = new TensuraSkillInstance(ti.getSkill());
                copy.setMastery(ti.getMastery());
                if (SkillHelper.learnSkill(player, copy)) {
                    sendZaganMemoryUnlock(player, sk);
                }
            }
        }
        akashic.getOrCreateTag().put(TAG_INFO_STORED, stored);
        akashic.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    /**
     * Returns a partner only when the host is in an inner-world dimension. The partner's UUID
     * comes from the host's ManasHostManasUUID entry first, otherwise from the linked player-manas
     * UUID. That player must be online, also in an inner world and awakened; any failed step
     * returns null.
     */
    @Nullable
    public static ServerPlayer findBoundManasInInnerWorld(ServerPlayer host) {
        if (!NightmareDimensions.isInnerWorld(host.level())) {
            return null;
        }
        UUID manasId = null;
        if (host.getPersistentData().hasUUID("ManasHostManasUUID")) {
            manasId = host.getPersistentData().getUUID("ManasHostManasUUID");
        } else if (PlayerManasHelper.getLinkedPlayerManasUuid(host) != null) {
            manasId = PlayerManasHelper.getLinkedPlayerManasUuid(host);
        }
        if (manasId == null) {
            return null;
        }
        ServerPlayer manas = host.server.getPlayerList().getPlayer(manasId);
        if (manas == null) {
            return null;
        }
        if (!NightmareDimensions.isInnerWorld(manas.level())
                || !ManasHostSessionHelper.isAwakened(manas)) {
            return null;
        }
        return manas;
    }

    /**
     * Searches a box 64 blocks beyond the player's bounding box and handles at most one owned,
     * living vessel per call. A static vessel is not hurt but still counts as dismissed, with the
     * sound and message. Returns false when no owned vessel is found.
     */
    public static boolean dismissStarKingVessel(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        for (StarKingVesselEntity vessel : level.getEntitiesOfClass(StarKingVesselEntity.class,
                player.getBoundingBox().inflate(64.0))) {
            if (!vessel.isAlive() || !vessel.getPersistentData().hasUUID(TAG_STAR_KING_OWNER)
                    || !player.getUUID().equals(vessel.getPersistentData().getUUID(TAG_STAR_KING_OWNER))) {
                continue;
            }
            if (!vessel.isStatic()) {
                // Deals damage equal to the vessel's max health using the energy-source-lost type,
                // with barrier bypass level 3 set when the source is a Tensura damage source.
                DamageSource source =
                        TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.ENERGY_SOURCE_LOST);
                if (source instanceof TensuraDamageSource tensura) {
                    tensura.tensura$setBarrierBypassLevel(3.0f);
                }
                vessel.hurt(source, vessel.getMaxHealth());
            }
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
            player.displayClientMessage(
                    Component.translatable("trnightmare.akashic.star_king.dismissed")
                            .withStyle(ChatFormatting.GRAY),
                    true);
            return true;
        }
        return false;
    }

    /**
     * Clones the caster's stats, effects, rotation and equipment onto a new vessel first, then
     * overwrites base health, attack and armor from config. That order lets the config values win
     * over the copied ones. A bound manas in the inner world switches to the manas config values,
     * skips spiritual health, and has that player renamed too.
     */
    public static void spawnStarKingVessel(ServerPlayer player, ManasSkillInstance akashic) {
        ServerLevel level = player.serverLevel();
        ServerPlayer boundManas = findBoundManasInInnerWorld(player);
        boolean manasVessel = boundManas != null;
        if (manasVessel) {
            boundManas.setCustomName(zaganDisplayName(player));
            boundManas.setCustomNameVisible(true);
        }
        StarKingVesselEntity vessel = new StarKingVesselEntity(
                NightmareEntityTypes.STAR_KING_VESSEL.get(), level);
        vessel.markStarKingVessel();
        vessel.tame(player);
        vessel.setSkill(akashic);
        vessel.copyStatsAndSkills(player, CloneEntity.CopySkill.ALL, true);
        CloneEntity.copyStatusEffect(player, vessel, CloneEntity.CopySkill.ALL, false);
        CloneEntity.copyRotation(player, vessel);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            vessel.addFakeItem(slot, player.getItemBySlot(slot).copy());
        }
        NightmareUltSkillConfig.AkashicRecords c = cfg();
        double hp = manasVessel ? c.starKingManasVesselHp : c.starKingVesselHp;
        double atk = manasVessel ? c.starKingManasVesselAttack : c.starKingVesselAttack;
        double armor = manasVessel ? c.starKingManasVesselArmor : c.starKingVesselArmor;
        applyVesselAttribute(vessel, Attributes.MAX_HEALTH, hp);
        applyVesselAttribute(vessel, Attributes.ATTACK_DAMAGE, atk);
        applyVesselAttribute(vessel, Attributes.ARMOR, armor);
        // Set after max health is raised, so the health value is not held down by the copied,
        // possibly lower, maximum.
        vessel.setHealth((float) hp);
        if (!manasVessel) {
            applyVesselAttribute(vessel, TensuraAttributes.MAX_SPIRITUAL_HEALTH, c.starKingVesselShp);
            TensuraStorages.getExistenceFrom(vessel)
                    .setSpiritualHealth(c.starKingVesselShp);
        }
        // The vessel's existence is scaled from the caster's maximum EP, not from its own copied
        // values.
        double ep = EnergyHelper.getMaxEP(player);
        SummonExistenceHelper.applySummonExistence(vessel, ep);
        AlternativeParallelHelper.grantCombatCloneSentient(vessel);
        grantBonusCreatedSkills(player, vessel, akashic);
        vessel.setCustomName(zaganDisplayName(player));
        vessel.setCustomNameVisible(true);
        vessel.setPos(player.getX(), player.getY(), player.getZ());
        // The owner UUID is written before the entity is added, so dismissStarKingVessel can find
        // it as soon as it exists.
        vessel.getPersistentData().putUUID(TAG_STAR_KING_OWNER, player.getUUID());
        level.addFreshEntity(vessel);
        level.playSound(null, vessel.getX(), vessel.getY(), vessel.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        player.sendSystemMessage(
                Component.translatable(manasVessel
                        ? "trnightmare.akashic.star_king.spawned_manas"
                        : "trnightmare.akashic.star_king.spawned")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Sets the base value only; modifiers on the attribute still apply on top, and a missing
     * attribute is skipped.
     */
    private static void applyVesselAttribute(LivingEntity entity, Holder<Attribute> attr, double value) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst != null) {
            inst.setBaseValue(value);
        }
    }

    /**
     * Draws random entries from the owner's creation menu with replacement, so duplicates collapse
     * and fewer than count skills may result. For example, count 3 over a pool of 5 can yield only
     * 2 distinct picks. The pool is filtered by what the owner knows, so skills the vessel already
     * copied are skipped separately.
     */
    private static void grantBonusCreatedSkills(ServerPlayer owner, LivingEntity vessel, ManasSkillInstance akashic) {
        int count = cfg().starKingBonusCreatedSkills;
        if (count <= 0) return;
        List<ResourceLocation> pool = buildCreationMenu(owner, akashic);
        if (pool.isEmpty()) return;
        RandomSource random = owner.getRandom();
        Set<ResourceLocation> picks = new LinkedHashSet<>();
        // The i < count bound ends the loop even when repeated draws keep hitting existing picks;
        // the size check stops early once the whole pool is picked.
        for (int i = 0; i < count && picks.size() < pool.size(); i++) {
            picks.add(pool.get(random.nextInt(pool.size())));
        }
        for (ResourceLocation id : picks) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null) continue;
            if (!SkillAPI.getSkillsFrom(vessel).getSkill(skill).isEmpty()) continue;
            SkillHelper.learnSkill(vessel, skill.createDefaultInstance());
        }
    }

    /**
     * Refuses an existing god-man and a caster without enough magicule. The cost is drained before
     * the evolution attempt, so it is spent even when evolveRace fails. A mastery point is awarded
     * only on success.
     */
    public static boolean evolveGodMan(ServerPlayer player, ManasSkillInstance akashic) {
        if (GodManRace.isGodMan(player)) return false;
        double cost = cfg().godlyBodyMpCost;
        if (EnergyHelper.isOutOfEnergy(player, 0, cost)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.designer.create.no_mp")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        EnergyHelper.drainEnergy(player, null, cost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        boolean evolved = RaceHelper.evolveRace(player,
                ManasRaceRegistryCompat.get(NightmareRaces.GOD_MAN), false, true);
        if (evolved) {
            GodManRace.applyGodManExistence(player);
            player.sendSystemMessage(Component.translatable("trnightmare.akashic.godly_body.success")
                    .withStyle(ChatFormatting.GOLD));
            akashic.addMasteryPoint(player);
        } else {
            player.sendSystemMessage(Component.translatable("trnightmare.astral_light.bodily_recreation.no_evo")
                    .withStyle(ChatFormatting.RED));
        }
        return evolved;
    }

    /**
     * Does nothing for non-players or heldTicks of 0. Otherwise it shows particles every 3 ticks
     * and plays a sound every 20. Every reactorIntervalTicks it adds a fraction of max magicule,
     * capped at max times the multiplier. Example: max 1000, fraction 0.05, multiplier 2, current
     * 1980 gives 2030, capped to 2000. The min also lowers a value already above the cap down to
     * it.
     */
    public static void tickReactor(ManasSkillInstance akashic, LivingEntity entity, int heldTicks) {
        if (!(entity instanceof ServerPlayer player)) return;
        NightmareUltSkillConfig.AkashicRecords c = cfg();
        if (heldTicks > 0) {
            // Aura size follows the entity's SCALE attribute, four times its value, so larger
            // entities get a wider aura.
            double size = entity.getAttributeValue(Attributes.SCALE) * 4.0;
            if (heldTicks % 3 == 0) {
                TensuraParticleHelper.addServerAuraParticles(entity,
                        TensuraParticleUtils.getRedAura(0.2f, (float) size, -0.3f), 10, 0.01, 3.0f);
            }
            if (heldTicks % 20 == 0) {
                player.playNotifySound(SoundEvents.WARDEN_SONIC_BOOM,
                        SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        }
        if (heldTicks % c.reactorIntervalTicks == 0 && heldTicks > 0) {
            IExistence ex = TensuraStorages.getExistenceFrom(entity);
            double maxMp = EnergyHelper.getMaxMagicule(entity);
            double gainFrac = akashic.isMastered(entity) ? c.reactorMpFractionMastered : c.reactorMpFraction;
            double newMp = ex.getMagicule() + maxMp * gainFrac;
            double cap = maxMp * c.reactorMaxMpMultiplier;
            ex.setMagicule(Math.min(newMp, cap));
            ex.markDirty();
            UniqueSkillConfig.Wrath wrath =
                    ConfigRegistry.getConfig(UniqueSkillConfig.class)
                            .Wrath;
            return;
        }
    }

    /**
     * Unlike listActiveCreatedIds, this includes the currently imprinted skill, so it can be
     * picked again as a removal; results are distinct and sorted by path.
     */
    public static List<ResourceLocation> listStarOrderTargets(ServerPlayer player, ManasSkillInstance akashic) {
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(AkashicRecordsHelper::isAkashicCreated)
                .filter(si -> !si.getSkill().equals(UltimateSkills.AKASHIC_RECORDS.get()))
                .map(ManasSkillInstance::getSkillId)
                .distinct()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .toList();
    }

    /**
     * Compares against the imprint stored on the Akashic instance; a missing or unparseable
     * imprint means no skill is imprinted.
     */
    public static boolean isStarOrderImprinted(ManasSkillInstance skill, ManasSkillInstance akashic) {
        ResourceLocation imprinted = getStarOrderImprint(akashic);
        return imprinted != null && imprinted.equals(skill.getSkillId());
    }

    /**
     * Returns early, without touching Astral Light, when there is no imprint. Otherwise it forgets
     * the imprinted skill only if it carries the directive-ego flag, then puts its id at the front
     * of the queue so it becomes the next eviction candidate. If the skill was forgotten, that
     * queue entry is dropped by the next syncCreatedQueueFromLearned.
     */
    public static void revertStarOrderImprint(ServerPlayer player, ManasSkillInstance akashic) {
        CompoundTag at = akashic.getOrCreateTag();
        if (!at.contains(TAG_STAR_ORDER_IMPRINT, 8)) return;
        ResourceLocation id = ResourceLocation.tryParse(at.getString(TAG_STAR_ORDER_IMPRINT));
        if (id != null) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill != null) {
                SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(si -> {
                    if (si.getOrCreateTag().getBoolean("trnightmare_directive_ego")) {
                        SkillAPI.getSkillsFrom(player).forgetSkill(skill);
                    }
                });
            }
            ListTag queue = at.contains(TAG_CREATED_QUEUE, 9)
                    ? at.getList(TAG_CREATED_QUEUE, 8)
                    : new ListTag();
            prependToQueue(queue, id);
            at.put(TAG_CREATED_QUEUE, queue);
        }
        at.remove(TAG_STAR_ORDER_IMPRINT);
        at.remove(TAG_STAR_ORDER_PREV_REMOVE);
        ManasSkillInstance astral = AstralLightHelper.astralInstance(player);
        if (astral != null) {
            AstralLightHelper.revertCurrentImprint(player, astral);
            AstralLightHelper.clearDirectiveAbilitySlot(player);
        } else {
            AstralLightHelper.clearDirectiveEgos(player);
        }
        akashic.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    /** True when {@code skill} is the one Star Order already imprinted, so choosing it again is a removal. */
    public static boolean isStarOrderRemoval(ManasSkillInstance akashic, ManasSkill skill) {
        ResourceLocation imprint = getStarOrderImprint(akashic);
        return imprint != null && imprint.equals(skill.getRegistryName());
    }

    /**
     * Requires the target to be learned and created by Akashic Records, and refuses to re-imprint
     * the current imprint. Any previous imprint is reverted first, which may forget that skill.
     * The target's old remove time is then saved on both tags and the target is taken out of the
     * queue. Finally it is bound through Astral Light when present, otherwise directly to ability
     * slot (8, 2) in its current mode.
     */
    public static boolean applyStarOrder(ServerPlayer player, ManasSkillInstance akashic, ManasSkill targetSkill) {
        Optional<ManasSkillInstance> targetOpt = SkillAPI.getSkillsFrom(player).getSkill(targetSkill);
        if (targetOpt.isEmpty() || !isAkashicCreated(targetOpt.get())) {
            return false;
        }
        ManasSkillInstance target = targetOpt.get();
        ResourceLocation targetId = target.getSkillId();
        ResourceLocation previous = getStarOrderImprint(akashic);
        if (previous != null && previous.equals(targetId)) {
            return false;
        }
        revertStarOrderImprint(player, akashic);
        // The original remove time is kept under the target's own key and the Akashic key, so it
        // can be recovered from either tag.
        int prevRemove = target.getRemoveTime();
        CompoundTag t = target.getOrCreateTag();
        t.putInt("DirectiveImprintPrevRemoveTime", prevRemove);
        t.putBoolean("trnightmare_directive_ego", true);
        target.setRemoveTime(-1);
        target.markDirty();
        CompoundTag at = akashic.getOrCreateTag();
        at.putString(TAG_STAR_ORDER_IMPRINT, targetId.toString());
        at.putInt(TAG_STAR_ORDER_PREV_REMOVE, prevRemove);
        ListTag queue = at.contains(TAG_CREATED_QUEUE, 9)
                ? at.getList(TAG_CREATED_QUEUE, 8)
                : new ListTag();
        removeIdFromQueue(queue, targetId);
        at.put(TAG_CREATED_QUEUE, queue);
        akashic.markDirty();
        ManasSkillInstance astral = AstralLightHelper.astralInstance(player);
        if (astral != null) {
            AstralLightHelper.applyDirectiveImprint(player, astral, targetSkill);
        } else {
            // Without Astral Light the skill goes straight into slot (8, 2) using its currently
            // active mode, and the ability storage is marked dirty to sync it.
            int mode = SkillInstanceCompat.getActiveMode(player, target);
            IAbility ability =
                    TensuraStorages.getAbilityFrom(player);
            ability.setAbilitySlot(8, 2, targetSkill, mode);
            ability.markDirty();
        }
        player.displayClientMessage(
                Component.translatable("trnightmare.astral_light.directive_imprint.done",
                        target.getChatDisplayName(true)),
                true);
        return true;
    }

    /**
     * Chooses between the revealed and hidden unlock message keys using the same check as
     * zaganDisplayName, formatting the skill name into either one.
     */
    private static void sendZaganMemoryUnlock(ServerPlayer player, Skill sk) {
        if (zaganPlaceholderMet(player)) {
            player.sendSystemMessage(
                    Component.translatable("trnightmare.akashic.info.memory_unlocked", sk.getName())
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            player.sendSystemMessage(
                    Component.translatable("trnightmare.akashic.info.memory_unlocked_hidden", sk.getName())
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Returns null for a null instance, a missing string key or a value that tryParse cannot read
     * as a ResourceLocation.
     */
    @Nullable
    public static ResourceLocation getStarOrderImprint(@Nullable ManasSkillInstance akashic) {
        if (akashic == null || !akashic.getOrCreateTag().contains(TAG_STAR_ORDER_IMPRINT, 8)) {
            return null;
        }
        return ResourceLocation.tryParse(akashic.getOrCreateTag().getString(TAG_STAR_ORDER_IMPRINT));
    }

    /**
     * World-level data decides whether a forge is allowed. The new UUID is registered before the
     * item is stamped with it, so the world record and the item share the same id. If the
     * inventory is full, the item is dropped at the player's position instead.
     */
    public static boolean grantMemoryWeapon(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        AkashicMemoryWorldData data = AkashicMemoryWorldData.get(level);
        if (!data.canForgeMemory()) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.akashic.memory_restoration.already_forged")
                            .withStyle(ChatFormatting.RED),
                    true);
            return false;
        }
        String uuid = AkashicMemoryHelper.newMemoryUuid();
        data.registerForge(uuid);
        ItemStack stack = new ItemStack(NightmareTools.MEMORY.get());
        AkashicMemoryHelper.stampUuid(stack, uuid);
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        player.sendSystemMessage(
                Component.translatable("trnightmare.akashic.memory_restoration.success")
                        .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Delegates to the world data to reverse its forge record; no items are touched here.
     */
    public static void undoServerMemory(ServerLevel level) {
        AkashicMemoryWorldData.get(level).undoForge();
    }

    /**
     * Same condition as hasDeepStoragePassive: Akashic Records learned with mastery zero or more.
     */
    public static boolean blocksMagiculePoison(LivingEntity entity) {
        return hasAkashic(entity)
                && akashicInstance(entity) != null
                && akashicInstance(entity).getMastery() >= 0;
    }
}
