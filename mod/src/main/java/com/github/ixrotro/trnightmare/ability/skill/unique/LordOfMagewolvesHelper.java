/*
 * Keeps a Direwolf pack's state in a skill instance's NBT tag (name, pooled EP, roster of UUIDs,
 * leader and star ids, Will command) and tags each spawned wolf with persistent-data keys that tie
 * it to its owner. spawnPackWolf builds, tames and marks a wolf, picks its variant from the
 * pack-EP tier and syncs its EP. onPackKill pools kill EP into the tag, then distributePackEp
 * re-runs applyPackTierToWolf on every wolf that resolvePackWolves finds loaded, alive and owned.
 * applyWillCommand stores a command and pushes it to those wolves, and tickAggressiveWolves drives
 * wolves flagged aggressive. Every tag setter calls markDirty so the change is saved.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.feature.naming.NamingEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.entity.variant.DirewolfVariant;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Lord of Magewolves: Direwolf-only pack followers. The skill carries the pack name, shared pack EP,
 * roster (UUIDs), and the global Will fallback command.
 */
public final class LordOfMagewolvesHelper {
    public static final int MAX_PACK_WOLVES = 12;
    public static final int SUMMON_COOLDOWN_SEC = 30;
    public static final int REGEN_RELEASE_COOLDOWN_SEC = 5;
    /**
     * The EP test is strict: a candidate whose max EP is exactly 1000.0 is skipped, so only
     * entities above it are targeted.
     */
    public static final double AGGRESSIVE_MIN_EP = 1000.0;
    /**
     * Used both as the half-size of the search box and, squared, as the starting best distance, so
     * candidates in the box's corners beyond 64 blocks never win.
     */
    public static final double AGGRESSIVE_RANGE = 64.0;

    public static final double ACQUIRE_MP = 55000.0;

    /**
     * Pack EP thresholds tracked on the skill instance. Summon potential uses flat EP at or above
     * these tiers, or a small owner-EP share below them when the skill is mastered.
     */
    public static final double PACK_EP_EVOLVED = 100_000.0;
    /**
     * All tier checks use >=, so a pool of exactly 1,000,000 already counts as harvest and exactly
     * 100,000 as evolved.
     */
    public static final double PACK_EP_HARVEST = 1_000_000.0;

    /** Summon potential below {@link #PACK_EP_EVOLVED} for a mastered skill: share of the owner's EP. */
    public static final double OWNER_EP_SHARE = 0.05;

    /**
     * Keys inside the skill instance's tag, as opposed to the per-wolf persistent-data keys below.
     */
    public static final String TAG_PACK_NAME = "PackName";
    public static final String TAG_PACK_EP = "PackEP";
    public static final String TAG_PACK_WOLVES = "PackWolves";
    public static final String TAG_PACK_LEADER = "PackLeaderId";
    public static final String TAG_STAR_WOLF = "StarWolf";
    public static final String TAG_WILL_COMMAND = "WillCommand";
    public static final String TAG_ASSIMILATED_DATA = "AssimilatedEntityData";
    public static final String TAG_ASSIMILATED_TYPE = "AssimilatedEntityType";
    public static final String TAG_ASSIMILATED_WAS_PACK = "AssimilatedWasPack";
    public static final String TAG_ASSIMILATED_WAS_STAR = "AssimilatedWasStar";

    /** Persistent-data keys on spawned pack wolves. */
    public static final String PACK_WOLF_MARKER_KEY = "trnightmare.lord_of_magewolves.pack";
    /**
     * onPackKill and tickAggressiveWolf read the owner from this key first and fall back to the
     * UUID under PACK_WOLF_MARKER's path.
     */
    public static final String PACK_WOLF_OWNER_KEY = "trnightmare.lord_of_magewolves.owner";
    public static final String PACK_LEADER_KEY = "trnightmare.lord_of_magewolves.leader";
    public static final String PACK_STAR_WOLF_VARIANT_KEY = "trnightmare.lord_of_magewolves.star_variant";

    /** Star Wolf variant id; stripped from pack wolves unless explicitly allowed. */
    public static final int STAR_WOLF_VARIANT_ID = 14;

    /**
     * Only the path is used, as a persistent-data key holding the owner UUID. markPackWolf writes
     * it next to the boolean marker, and isPackWolf accepts either form.
     */
    public static final ResourceLocation PACK_WOLF_MARKER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "lord_of_magewolves_wolf");
    /**
     * Only the path is used, as the boolean key that tickAggressiveWolves checks before driving a
     * wolf.
     */
    public static final ResourceLocation PACK_AGGRESSIVE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "pack_aggressive");

    /**
     * LEADER sets the wolf's leader flag and selects the leader-only variant branches in
     * spawnPackWolf.
     */
    public enum WolfSpawnRole {
        REGULAR,
        LEADER
    }

    private LordOfMagewolvesHelper() {}

    public static boolean hasLordOfMagewolves(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.LORD_OF_MAGEWOLVES.get()).isPresent();
    }

    /**
     * Returns null when the player lacks the skill, so callers must check before touching the tag.
     */
    public static ManasSkillInstance getInstance(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.LORD_OF_MAGEWOLVES.get()).orElse(null);
    }

    /**
     * A missing key reads as an empty string, which spawnPackWolf treats as "no name" and so
     * clears the custom name.
     */
    public static String getPackName(CompoundTag tag) {
        return tag.getString(TAG_PACK_NAME);
    }

    public static void setPackName(ManasSkillInstance instance, String name) {
        instance.getOrCreateTag().putString(TAG_PACK_NAME, name);
        instance.markDirty();
    }

    /**
     * A missing key reads as 0.0, which wolfSummonEp places below every tier.
     */
    public static double getPackEp(CompoundTag tag) {
        return tag.getDouble(TAG_PACK_EP);
    }

    /**
     * Non-positive amounts are ignored, so the pool only grows. Example: 40,000 plus a 70,000 gain
     * gives 110,000, which crosses PACK_EP_EVOLVED.
     */
    public static void addPackEp(ManasSkillInstance instance, double amount) {
        if (amount <= 0.0) return;
        CompoundTag tag = instance.getOrCreateTag();
        tag.putDouble(TAG_PACK_EP, tag.getDouble(TAG_PACK_EP) + amount);
        instance.markDirty();
    }

    /**
     * Entries without an "id" UUID are skipped silently. Order follows the stored list.
     */
    public static List<UUID> getTrackedWolfIds(CompoundTag tag) {
        List<UUID> ids = new ArrayList<>();
        ListTag list = tag.getList(TAG_PACK_WOLVES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.hasUUID("id")) {
                ids.add(entry.getUUID("id"));
            }
        }
        return ids;
    }

    /**
     * Replaces the whole list with exactly the given ids, duplicates included.
     */
    public static void setTrackedWolfIds(ManasSkillInstance instance, List<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", id);
            list.add(entry);
        }
        instance.getOrCreateTag().put(TAG_PACK_WOLVES, list);
        instance.markDirty();
    }

    @Nullable
    public static UUID getPackLeaderId(CompoundTag tag) {
        return tag.hasUUID(TAG_PACK_LEADER) ? tag.getUUID(TAG_PACK_LEADER) : null;
    }

    /**
     * A null id removes the key, so getPackLeaderId then returns null rather than a stale id.
     */
    public static void setPackLeaderId(ManasSkillInstance instance, @Nullable UUID id) {
        if (id == null) {
            instance.getOrCreateTag().remove(TAG_PACK_LEADER);
        } else {
            instance.getOrCreateTag().putUUID(TAG_PACK_LEADER, id);
        }
        instance.markDirty();
    }

    @Nullable
    public static UUID getStarWolfId(CompoundTag tag) {
        return tag.hasUUID(TAG_STAR_WOLF) ? tag.getUUID(TAG_STAR_WOLF) : null;
    }

    public static void setStarWolfId(ManasSkillInstance instance, @Nullable UUID id) {
        if (id == null) {
            instance.getOrCreateTag().remove(TAG_STAR_WOLF);
        } else {
            instance.getOrCreateTag().putUUID(TAG_STAR_WOLF, id);
        }
        instance.markDirty();
    }

    /**
     * A wolf with the boolean marker matches any owner when ownerId is null. For a given owner it
     * must also carry the owner key, even if the marker-path UUID would match. Only wolves without
     * the boolean marker fall back to the UUID stored under the marker path.
     */
    public static boolean isPackWolf(LivingEntity entity, @Nullable UUID ownerId) {
        if (entity.getPersistentData().getBoolean(PACK_WOLF_MARKER_KEY)) {
            if (ownerId == null) return true;
            return entity.getPersistentData().hasUUID(PACK_WOLF_OWNER_KEY)
                    && entity.getPersistentData().getUUID(PACK_WOLF_OWNER_KEY).equals(ownerId);
        }
        if (entity.getPersistentData().hasUUID(PACK_WOLF_MARKER.getPath())) {
            if (ownerId == null) return true;
            return entity.getPersistentData().getUUID(PACK_WOLF_MARKER.getPath()).equals(ownerId);
        }
        return false;
    }

    public static boolean isPackLeader(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(PACK_LEADER_KEY);
    }

    /**
     * Writes the owner in both forms so either lookup in isPackWolf and the owner readers
     * succeeds.
     */
    public static void markPackWolf(DirewolfEntity wolf, UUID ownerId, boolean leader) {
        wolf.getPersistentData().putBoolean(PACK_WOLF_MARKER_KEY, true);
        wolf.getPersistentData().putUUID(PACK_WOLF_OWNER_KEY, ownerId);
        wolf.getPersistentData().putBoolean(PACK_LEADER_KEY, leader);
        wolf.getPersistentData().putUUID(PACK_WOLF_MARKER.getPath(), ownerId);
    }

    public static boolean isAggressivePackWolf(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(PACK_AGGRESSIVE.getPath());
    }

    public static void setAggressivePackWolf(LivingEntity entity, boolean aggressive) {
        entity.getPersistentData().putBoolean(PACK_AGGRESSIVE.getPath(), aggressive);
    }

    /**
     * Only wolves loaded in this level, alive and owned by ownerId are returned. The leader is
     * appended when it is not already in the roster, so it counts once. Example: roster A, B with
     * leader L outside it gives A, B, L; roster A, L with leader L gives A, L.
     */
    public static List<DirewolfEntity> resolvePackWolves(
            ServerLevel level, CompoundTag tag, UUID ownerId) {
        List<DirewolfEntity> wolves = new ArrayList<>();
        for (UUID id : getTrackedWolfIds(tag)) {
            if (level.getEntity(id) instanceof DirewolfEntity wolf
                    && wolf.isAlive() && isPackWolf(wolf, ownerId)) {
                wolves.add(wolf);
            }
        }
        UUID leaderId = getPackLeaderId(tag);
        if (leaderId != null && level.getEntity(leaderId) instanceof DirewolfEntity leader
                && leader.isAlive() && isPackWolf(leader, ownerId) && !wolves.contains(leader)) {
            wolves.add(leader);
        }
        return wolves;
    }

    /**
     * Returns null when no leader is set, or the leader is unloaded, dead or owned by someone
     * else.
     */
    @Nullable
    public static DirewolfEntity resolvePackLeader(ServerLevel level, CompoundTag tag, UUID ownerId) {
        UUID leaderId = getPackLeaderId(tag);
        if (leaderId == null) return null;
        if (level.getEntity(leaderId) instanceof DirewolfEntity leader
                && leader.isAlive() && isPackWolf(leader, ownerId)) {
            return leader;
        }
        return null;
    }

    /**
     * ServerLevel.getEntity only finds entities loaded in this level, so ids it cannot find are
     * kept on the roster; loaded wolves that are dead or no longer of this pack are dropped. Leader
     * and star ids are cleared whenever they are not found loaded, alive and in the pack.
     */
    public static void pruneDeadWolves(ServerPlayer player, ManasSkillInstance instance) {
        // Ids that are not loaded stay on the roster, so wolves in unloaded chunks survive
        // pruning.
        ServerLevel level = player.serverLevel();
        UUID ownerId = player.getUUID();
        CompoundTag tag = instance.getOrCreateTag();

        List<UUID> alive = new ArrayList<>();
        for (UUID id : getTrackedWolfIds(tag)) {
            if (level.getEntity(id) == null || (level.getEntity(id) instanceof DirewolfEntity wolf
                    && wolf.isAlive() && isPackWolf(wolf, ownerId))) {
                alive.add(id);
            }
        }
        // Always rewrites the roster and marks the instance dirty, even when nothing was removed.
        setTrackedWolfIds(instance, alive);

        // The leader is checked on its own because it need not appear in the roster list.
        UUID leader = getPackLeaderId(tag);
        if (leader != null) {
            if (!(level.getEntity(leader) instanceof DirewolfEntity w)
                    || !w.isAlive() || !isPackWolf(w, ownerId)) {
                setPackLeaderId(instance, null);
            }
        }
        UUID star = getStarWolfId(tag);
        if (star != null) {
            if (!(level.getEntity(star) instanceof DirewolfEntity w)
                    || !w.isAlive() || !isPackWolf(w, ownerId)) {
                setStarWolfId(instance, null);
            }
        }
    }

    /**
     * Prunes first, then counts only loaded wolves. Example: five tracked ids with two unloaded
     * give 3, plus one if a loaded leader sits outside the list.
     */
    public static int countPackWolves(ServerPlayer player, ManasSkillInstance instance) {
        pruneDeadWolves(player, instance);
        return resolvePackWolves(player.serverLevel(), instance.getOrCreateTag(), player.getUUID()).size();
    }

    /** Push shared pack EP to every living pack wolf. */
    public static void distributePackEp(ServerPlayer player, ManasSkillInstance instance) {
        // Pack EP and mastery are read once, so every wolf in this pass gets the same tier, while
        // the leader flag comes from each wolf's own data.
        double packEp = getPackEp(instance.getOrCreateTag());
        boolean mastered = instance.isMastered(player);
        for (DirewolfEntity wolf : resolvePackWolves(
                player.serverLevel(), instance.getOrCreateTag(), player.getUUID())) {
            applyPackTierToWolf(wolf, player, packEp, mastered, isPackLeader(wolf));
        }
    }

    /** Summon potential for a pack wolf at the given pack EP (0 = natural Direwolf). */
    public static double wolfSummonEp(double packEp, boolean mastered, ServerPlayer owner) {
        // Tiers return their cap, not the pool. Example: 3,000,000 gives 1,000,000 and 250,000
        // gives 100,000. Below evolved, a mastered owner with 40,000 EP gives 2,000 and an
        // unmastered one gives 0.
        if (packEp >= PACK_EP_HARVEST) return PACK_EP_HARVEST;
        if (packEp >= PACK_EP_EVOLVED) return PACK_EP_EVOLVED;
        if (mastered) return Math.max(0.0, TensuraExistenceCompat.getEP(owner) * OWNER_EP_SHARE);
        return 0.0;
    }

    /** Core pack sync: applies the tier variant, EP and buffs; pack wolves skip EP drop. */
    public static void applyPackTierToWolf(
            DirewolfEntity wolf, ServerPlayer owner, double packEp, boolean mastered, boolean leader) {
        // Harvest turns the leader into a Tempest Star Wolf and the others into Tempest Wolves. At
        // the evolved tier the leader upgrades, and other wolves have a coin flip on each call.
        boolean harvest = packEp >= PACK_EP_HARVEST;
        boolean evolvedTier = packEp >= PACK_EP_EVOLVED;
        double summonEp = wolfSummonEp(packEp, mastered, owner);

        if (harvest) {
            if (leader) {
                applyHarvestLeader(wolf);
            } else {
                applyTempestWolf(wolf);
            }
            NamingEvolutionHelper.applyLawDegradation(wolf);
        } else if (evolvedTier && (leader || owner.getRandom().nextBoolean())) {
            applyTempestWolf(wolf);
        } else if (summonEp <= 0.0) {
            // Only reached by an unmastered pack below the evolved tier. A mastered pack below it
            // keeps the wolf's current variant.
            enforcePackStarWolfVariant(wolf);
        }
        // At zero summon EP the wolf's EP is left as it is, but the skip-EP-drop flag and insanity
        // clearing still happen.
        syncWolfExistence(wolf, summonEp);
        applyPackBuffs(wolf, mastered, packEp);
        // Runs last, so a star flag or Star Wolf variant from earlier steps is checked again. A
        // harvest leader keeps its star because TEMPEST_STAR_WOLF is exempt.
        enforcePackStarWolfVariant(wolf);
    }

    /** Apply ally amplification and inspiration to a pack entity. */
    public static void applyPackBuffs(LivingEntity wolf, boolean mastered, double packEp) {
        // Both amplifiers come from the same mastery and pack EP, so they rise together as the
        // pool grows.
        NamingEvolutionHelper.applyAllyInspiration(
                wolf,
                NamingEvolutionHelper.allyAmp(mastered, packEp),
                NamingEvolutionHelper.inspirationAmp(mastered, packEp));
    }

    /**
     * Splits the target evenly into the two pools. Example: 100,000 sets max magicule and max aura
     * to 50,000 each. Current magicule and aura are only clamped down to that, never refilled.
     */
    public static void syncWolfExistence(DirewolfEntity wolf, double targetEp) {
        if (targetEp > 0.0) {
            double pool = targetEp / 2.0;
            EnergyHelper.setBaseMaxEP(wolf, targetEp);
            EnergyHelper.setMaxMagicule(wolf, pool);
            EnergyHelper.setMaxAura(wolf, pool);
            IExistence ex = TensuraStorages.getExistenceFrom(wolf);
            ex.setEP(targetEp);
            ex.setMagicule(Math.min(ex.getMagicule(), pool));
            ex.setAura(Math.min(ex.getAura(), pool));
            ex.markDirty();
            TensuraEPCapability.setLivingEP(wolf, targetEp);
            TensuraEPCapability.sync(wolf);
        }
        IExistence existence = TensuraStorages.getExistenceFrom(wolf);
        // Set whatever the target, so pack wolves never drop EP even at zero summon EP.
        existence.setSkippingEPDrop(true);
        existence.markDirty();
        clearPackWolfInsanity(wolf);
    }

    public static void clearPackWolfInsanity(LivingEntity entity) {
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
    }

    /**
     * True if either vanilla health or spiritual health is below its max. Returns false only when
     * both are full.
     */
    public static boolean needsHealing(LivingEntity entity) {
        if (entity.getHealth() < entity.getMaxHealth()) return true;
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        double maxShp = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        return ex.getSpiritualHealth() < maxShp;
    }

    /**
     * Natural Direwolf variant roll for summons without a tier upgrade,
     * via {@code DirewolfEntity.finalizeSpawn}.
     */
    public static void rollNaturalDirewolfVariant(DirewolfEntity wolf, ServerLevel level) {
        // Difficulty is sampled at the wolf's block, so the wolf must be positioned first, as
        // spawnPackWolf does before calling this.
        DifficultyInstance difficulty = level.getCurrentDifficultyAt(wolf.blockPosition());
        wolf.finalizeSpawn(level, difficulty, MobSpawnType.MOB_SUMMONED, null);
        // The natural roll can produce the Star Wolf variant. The allowance key is not set here,
        // so a pack wolf loses it at once.
        enforcePackStarWolfVariant(wolf);
    }

    /** Allow or revoke the Star Wolf variant (id 14) on a pack wolf. */
    public static void allowPackStarWolfVariant(DirewolfEntity wolf, boolean allowed) {
        if (allowed) {
            wolf.getPersistentData().putBoolean(PACK_STAR_WOLF_VARIANT_KEY, true);
        } else {
            wolf.getPersistentData().remove(PACK_STAR_WOLF_VARIANT_KEY);
        }
    }

    /**
     * All three must hold: it is a pack wolf, its star flag is set, and the allowance key is true.
     */
    public static boolean mayUseStarWolfVariant(DirewolfEntity wolf) {
        return isPackWolf(wolf, null)
                && wolf.isStar()
                && wolf.getPersistentData().getBoolean(PACK_STAR_WOLF_VARIANT_KEY);
    }

    /** Strip the Star Wolf variant unless allowed, and clear the star flag on non-star variants. */
    public static void enforcePackStarWolfVariant(DirewolfEntity wolf) {
        // Wolves that are not pack wolves are never touched, so wild Direwolves keep whatever they
        // rolled.
        if (!isPackWolf(wolf, null)) return;
        int variantId = wolf.getVariant().getId();
        // Example: a pack wolf that rolled the Star Wolf id without the allowance key gets the
        // fallback variant and loses its star flag.
        if (variantId == STAR_WOLF_VARIANT_ID && !mayUseStarWolfVariant(wolf)) {
            wolf.setVariant(packVariantFallback(wolf));
            wolf.setStar(false);
            return;
        }
        // The star flag survives only on the Star Wolf id or TEMPEST_STAR_WOLF. Any other variant
        // with the flag set is demoted.
        if (wolf.isStar()
                && variantId != STAR_WOLF_VARIANT_ID
                && variantId != DirewolfVariant.TEMPEST_STAR_WOLF.getId()) {
            wolf.setStar(false);
        }
    }

    private static DirewolfVariant packVariantFallback(DirewolfEntity wolf) {
        // Compares variant ids by size: any id at or above TEMPEST_WOLF's id maps to TEMPEST_WOLF,
        // and anything below maps to the plain Direwolf.
        if (wolf.getVariant().getId() >= DirewolfVariant.TEMPEST_WOLF.getId()) {
            return DirewolfVariant.TEMPEST_WOLF;
        }
        return DirewolfVariant.DIREWOLF;
    }

    public static void applyTempestWolf(DirewolfEntity wolf) {
        // The early return keeps evolve() to one call per upgrade when distribution reapplies
        // tiers many times.
        if (wolf.getVariant().getId() == DirewolfVariant.TEMPEST_WOLF.getId()) return;
        wolf.setVariant(DirewolfVariant.TEMPEST_WOLF);
        wolf.setStar(false);
        wolf.evolve();
    }

    public static void applyHarvestLeader(DirewolfEntity wolf) {
        // An existing Tempest Star Wolf only has its harvest timer restarted once the timer has
        // run out. The variant, evolve and skill grant are not repeated.
        if (wolf.getVariant().getId() == DirewolfVariant.TEMPEST_STAR_WOLF.getId()) {
            IExistence ex = TensuraStorages.getExistenceFrom(wolf);
            if (ex.getHarvestTick() <= 0) {
                // 600 ticks is 30 seconds at the standard 20 ticks per second. The timer is only
                // set when not already running.
                ex.setHarvestTick(600);
                ex.markDirty();
            }
            return;
        }
        // Revoking the allowance does not strip this wolf, because enforcePackStarWolfVariant only
        // demotes the Star Wolf id, not TEMPEST_STAR_WOLF.
        allowPackStarWolfVariant(wolf, false);
        wolf.setVariant(DirewolfVariant.TEMPEST_STAR_WOLF);
        wolf.setStar(true);
        wolf.evolve();
        IExistence ex = TensuraStorages.getExistenceFrom(wolf);
        if (ex.getHarvestTick() <= 0) {
            ex.setHarvestTick(600);
            ex.markDirty();
        }
        NamingEvolutionHelper.grantMasteredSkill(wolf, ExtraSkills.BLACK_LIGHTNING.getId());
    }

    /** Demote stray star variants on pack wolves. */
    public static void normalizeNonStarVariant(DirewolfEntity wolf) {
        // Kept as a named entry point; it behaves exactly like enforcePackStarWolfVariant.
        enforcePackStarWolfVariant(wolf);
    }

    public static DirewolfEntity spawnPackWolf(
            ServerPlayer owner, ManasSkillInstance instance, WolfSpawnRole role, int index) {
        ServerLevel level = owner.serverLevel();
        DirewolfEntity wolf = new DirewolfEntity(MonsterEntityTypes.DIREWOLF.get(), level);
        Vec3 look = owner.getLookAngle().normalize();
        // Spreads wolves sideways around index 1: index 0 sits at -0.75, index 1 in the centre,
        // and index 3 at +1.5 blocks.
        double spread = (index - 1) * 0.75;
        // Rotating the look direction a quarter turn in the horizontal plane gives the sideways
        // axis.
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize().scale(spread);
        // Two blocks ahead plus the side offset, rounded to whole blocks, at the owner's height.
        // Example: looking along +z with index 3, the side vector is (-1.5, 0, 0), so the offset
        // is x = round(-1.5) = -1 and z = 2.
        BlockPos spawn = owner.blockPosition().offset(
                (int) Math.round(look.x * 2.0 + side.x),
                0,
                (int) Math.round(look.z * 2.0 + side.z));
        // Centres the wolf on the block and faces it the way the owner faces.
        wolf.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, owner.getYRot(), 0.0F);

        // Ownership and the EP-drop skip are set before the wolf joins the world.
        IExistence ex = TensuraStorages.getExistenceFrom(wolf);
        ex.setSummoner(owner.getUUID());
        ex.setPermanentOwner(owner.getUUID());
        ex.setSkippingEPDrop(true);
        ex.markDirty();

        // Tames only when the force-tame event result is not false and the wolf implements
        // ISubordinate.
        if (!TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(wolf, owner, true).isFalse()
                && wolf instanceof ISubordinate sub) {
            sub.tame(owner);
        }
        SubordinateHelper.removeTarget(wolf);
        boolean leader = role == WolfSpawnRole.LEADER;
        // Marking must come before the variant steps, because enforcePackStarWolfVariant ignores
        // wolves that are not pack wolves, and a natural Star Wolf roll would otherwise stay.
        markPackWolf(wolf, owner.getUUID(), leader);

        // Reflect current progression tier at spawn time.
        boolean mastered = instance.isMastered(owner);
        double packEp = getPackEp(instance.getOrCreateTag());
        boolean harvest = packEp >= PACK_EP_HARVEST;
        boolean evolvedTier = packEp >= PACK_EP_EVOLVED;

        String packName = getPackName(instance.getOrCreateTag());

        // Pick the variant for the wolf's role and tier.
        if (leader && harvest) {
            applyHarvestLeader(wolf);
        } else if (leader && evolvedTier) {
            // Here an evolved-tier leader gets a coin flip. applyPackTierToWolf later upgrades
            // leaders at that tier without one.
            if (owner.getRandom().nextBoolean()) {
                applyTempestWolf(wolf);
            } else {
                rollNaturalDirewolfVariant(wolf, level);
            }
        } else if (harvest) {
            applyTempestWolf(wolf);
        } else if (evolvedTier && owner.getRandom().nextBoolean()) {
            applyTempestWolf(wolf);
        } else {
            rollNaturalDirewolfVariant(wolf, level);
        }

        // Names appear only when the skill is mastered and a pack name is set. Otherwise any name
        // is cleared.
        if (mastered && !packName.isEmpty()) {
            wolf.setCustomName(Component.literal(
                    packName + (leader ? " Pack Leader" : " Direwolf")));
            wolf.setCustomNameVisible(true);
        } else {
            wolf.setCustomName(null);
        }

        // Uses the same summon EP as distribution, so a fresh wolf matches its packmates' tier.
        syncWolfExistence(wolf, wolfSummonEp(packEp, mastered, owner));
        if (harvest) {
            NamingEvolutionHelper.applyLawDegradation(wolf);
        }
        applyPackBuffs(wolf, mastered, packEp);
        enforcePackStarWolfVariant(wolf);

        // The wolf joins the world only after full setup. This method does not add its id to the
        // roster or set it as leader.
        level.addFreshEntity(wolf);
        return wolf;
    }

    /** Pool any kill gain into the shared pack EP and redistribute. */
    public static void onPackKill(
            ServerLevel level, DirewolfEntity killer, LivingEntity victim, ManasSkillInstance instance) {
        // The owner comes from the owner key, or else from the UUID under the marker path.
        UUID ownerId = killer.getPersistentData().hasUUID(PACK_WOLF_OWNER_KEY)
                ? killer.getPersistentData().getUUID(PACK_WOLF_OWNER_KEY)
                : killer.getPersistentData().getUUID(PACK_WOLF_MARKER.getPath());
        if (ownerId == null) return;
        // Gains are dropped when the owner is not a player in this level, for example in another
        // dimension.
        if (!(level.getPlayerByUUID(ownerId) instanceof ServerPlayer owner)) return;
        // Falls back from the computed gain to the victim's current EP, then to its max EP, so a
        // kill with any EP adds something.
        double gain = EnergyHelper.getEPGain(victim, killer, false);
        if (gain <= 0.0) gain = TensuraStorages.getExistenceFrom(victim).getEP();
        if (gain <= 0.0) gain = EnergyHelper.getMaxEP(victim);
        // The multiplier is floored at 1. Example: a gain of 2,000 with the rule at 3 adds 6,000,
        // and a rule of 0 adds 2,000.
        int mult = Math.max(1, level.getGameRules().getInt(TensuraGameRules.EP_GAIN_MULTIPLIER));
        addPackEp(instance, gain * mult);
        distributePackEp(owner, instance);
    }

    public static void applyWillCommand(ServerPlayer owner, ManasSkillInstance instance, int command) {
        // The command is saved on the instance before being pushed, and only currently loaded pack
        // wolves receive it now.
        instance.getOrCreateTag().putInt(TAG_WILL_COMMAND, command);
        instance.markDirty();
        for (DirewolfEntity wolf : resolvePackWolves(
                owner.serverLevel(), instance.getOrCreateTag(), owner.getUUID())) {
            applyWillToWolf(wolf, command, owner);
        }
        owner.displayClientMessage(
                Component.translatable("trnightmare.skill.lord_of_magewolves.will.applied."
                        + commandName(command)), true);
    }

    /**
     * Aggression and target are reset first, so leaving command 2 fully clears it. Mapping: 1
     * stays, 2 wanders aggressively, 3 follows, and anything else wanders.
     */
    public static void applyWillToWolf(DirewolfEntity wolf, int command, ServerPlayer owner) {
        setAggressivePackWolf(wolf, false);
        wolf.setTarget(null);
        switch (command) {
            case 1 -> SubordinateHelper.setStay(wolf);
            case 2 -> {
                setAggressivePackWolf(wolf, true);
                SubordinateHelper.setWander(wolf);
                LegacySkillHelper.removeTarget(wolf);
            }
            case 3 -> SubordinateHelper.setFollow(wolf);
            default -> SubordinateHelper.setWander(wolf);
        }
    }

    public static String commandName(int command) {
        // Unknown values map to "neutral", matching applyWillToWolf's default, and the name also
        // picks the message key.
        return switch (command) {
            case 1 -> "passive";
            case 2 -> "aggressive";
            case 3 -> "protect";
            default -> "neutral";
        };
    }

    /**
     * Aggressive pack wolves near players target the nearest non-allied entity whose max EP
     * exceeds {@link #AGGRESSIVE_MIN_EP}.
     */
    public static void tickAggressiveWolves(ServerLevel level) {
        // Scans a 128-block box around each player, so a wolf near two players is ticked twice per
        // call.
        for (ServerPlayer player : level.players()) {
            for (DirewolfEntity wolf : level.getEntitiesOfClass(DirewolfEntity.class,
                    player.getBoundingBox().inflate(128.0))) {
                if (!isAggressivePackWolf(wolf)) continue;
                tickAggressiveWolf(level, wolf);
            }
        }
    }

    private static void tickAggressiveWolf(ServerLevel level, DirewolfEntity wolf) {
        UUID ownerId = wolf.getPersistentData().hasUUID(PACK_WOLF_OWNER_KEY)
                ? wolf.getPersistentData().getUUID(PACK_WOLF_OWNER_KEY)
                : wolf.getPersistentData().getUUID(PACK_WOLF_MARKER.getPath());
        if (ownerId == null) return;
        Player owner = level.getPlayerByUUID(ownerId);
        // The owner must be a player in this level, or the wolf does nothing.
        if (owner == null) return;

        LivingEntity target = wolf.getTarget();
        // A live target is kept unless it is now an ally of the owner, in which case it is dropped
        // and a new search waits for the next tick.
        if (target != null && target.isAlive()) {
            if (SubordinateHelper.isAlly(owner, target)) {
                wolf.setTarget(null);
            }
            return;
        }

        LivingEntity nearest = null;
        double best = AGGRESSIVE_RANGE * AGGRESSIVE_RANGE;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                wolf.getBoundingBox().inflate(AGGRESSIVE_RANGE),
                e -> e.isAlive() && e != wolf)) {
            // The owner is skipped explicitly, whatever isAlly returns for them.
            if (candidate instanceof ServerPlayer sp && sp.getUUID().equals(ownerId)) continue;
            if (SubordinateHelper.isAlly(owner, candidate)) continue;
            double candidateEp = EnergyHelper.getMaxEP(candidate);
            if (candidateEp <= AGGRESSIVE_MIN_EP) continue;
            double dist = wolf.distanceToSqr(candidate);
            // The comparison is strict, so on a distance tie the first candidate found is kept.
            if (dist < best) {
                best = dist;
                nearest = candidate;
            }
        }
        if (nearest != null) {
            wolf.setTarget(nearest);
        }
    }

    /**
     * Clears the star slot when flagged and the leader slot when the id matches, and removes the
     * first occurrence of the id from the roster.
     */
    public static void removeWolfFromTracking(ManasSkillInstance instance, UUID wolfId, boolean wasStar) {
        if (wasStar) {
            setStarWolfId(instance, null);
        }
        UUID leader = getPackLeaderId(instance.getOrCreateTag());
        if (leader != null && leader.equals(wolfId)) {
            setPackLeaderId(instance, null);
        }
        List<UUID> ids = new ArrayList<>(getTrackedWolfIds(instance.getOrCreateTag()));
        ids.remove(wolfId);
        setTrackedWolfIds(instance, ids);
        instance.markDirty();
    }

    public static void restoreWolfToTracking(ManasSkillInstance instance, UUID wolfId, boolean wasStar) {
        // A star wolf goes back only into the star slot and is not re-added to the roster list.
        if (wasStar) {
            setStarWolfId(instance, wolfId);
            return;
        }
        List<UUID> ids = new ArrayList<>(getTrackedWolfIds(instance.getOrCreateTag()));
        // Non-star ids are appended once; an id already present leaves the roster unchanged.
        if (!ids.contains(wolfId)) {
            ids.add(wolfId);
            setTrackedWolfIds(instance, ids);
        }
    }

    /**
     * Copies the source's total attribute value, not just its modifiers, as an additive modifier
     * on the target. The old modifier with the same id is removed first, so repeated calls don't
     * stack, and a value of zero or below leaves none. Example: a source value of 12 on a target
     * base of 10 gives 22.
     */
    public static void copyAttributeBonus(LivingEntity from, LivingEntity to, Holder<Attribute> attribute,
                                          net.minecraft.resources.ResourceLocation id) {
        AttributeInstance src = from.getAttribute(attribute);
        AttributeInstance dst = to.getAttribute(attribute);
        if (src == null || dst == null) return;
        double bonus = src.getValue();
        dst.removeModifier(id);
        if (bonus > 0) {
            dst.addPermanentModifier(new AttributeModifier(id, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
