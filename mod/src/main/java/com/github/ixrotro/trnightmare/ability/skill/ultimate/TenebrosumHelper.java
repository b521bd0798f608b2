/*
 * Stores per-player state for an ultimate skill in one compound inside a persistent data
 * attachment, and uses it to carry skills along two paths. Soul transmogrification spends soul
 * points and magicules to snapshot the player's learned skills and mastery. A once-per-second
 * server tick later copies that snapshot into the Skill Storage skill once the player also
 * qualifies by max EP and demon lord status. When a player subordinate dies, each online owner
 * holding the ultimate skill records the dead player's skills, and can cycle through those records
 * and revive one, which moves the recorded skills into the owner's storage and strips every skill
 * from the revived player.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.extra.SkillStorageHelper;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class TenebrosumHelper {
    /**
     * Key of the sub-compound in the persistent attachment that holds all the keys below.
     */
    public static final String PERSIST_ROOT = "trnightmare_tenebrosum";
    public static final String TAG_TRANSFERENCE_ENABLED = "transference_enabled";
    public static final String TAG_TRANSFERENCE_SKILLS = "transference_skills";
    public static final String TAG_TRANSFERENCE_MASTERY = "transference_mastery";
    public static final String TAG_DEAD_SUBS = "dead_subordinates";
    public static final String TAG_SELECTED_SUB = "selected_subordinate";
    public static final int SOUL_SHIELD_COST = 500_000;
    public static final int TRANSMOGRIFY_SOUL_COST = 100_000_000;
    public static final int SOUL_STORAGE_REVIVE_COST = 20_000;
    public static final double TRANSMOGRIFY_MP_COST = 20_000_000.0;
    public static final int TRANSMOGRIFY_HOLD_TICKS = 600;

    private static final String DEAD_UUID = "uuid";
    private static final String DEAD_NAME = "name";
    private static final String DEAD_SKILLS = "skills";
    private static final String DEAD_MASTERY = "mastery";
    /**
     * Matched against the path only, so an id with this path is blocked whatever its namespace.
     */
    private static final Set<String> TRANSFERENCE_BLACKLIST_PATHS = Set.of(
        "akashic_records", "azathoth", "nodens", "yog-sotohort", "tenebrosum",
            "asmodeus", "lucifer", "mammon", "belphegor", "leviathan", "beelzebuth", "satanael",
            "raphael_wisdom", "raphael_knowledge", "uriel_lord_of_vow", "uriel_lord_of_oath",
            "sariel", "michael", "metatron", "gabriel", "raguel", "cthugha", "cthulhu", "astaroth",
            "surya", "true_hero", "chosen_one"
    );

    private TenebrosumHelper() {}

    /**
     * Creates the sub-compound on first access; the other methods write into the returned compound
     * without putting it back, so they rely on it being the stored one.
     */
    public static CompoundTag root(LivingEntity entity) {
        CompoundTag data = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        if (!data.contains(PERSIST_ROOT, 10)) {
            data.put(PERSIST_ROOT, new CompoundTag());
        }
        return data.getCompound(PERSIST_ROOT);
    }

    public static boolean isHardcore(LivingEntity entity) {
        return entity.level().getLevelData().isHardcore();
    }

    public static boolean hasTransferenceEnabled(LivingEntity entity) {
        return root(entity).getBoolean(TAG_TRANSFERENCE_ENABLED);
    }

    /**
     * Checks only the base-tier costs; entities that are not players count as having 0 magicules,
     * so they never pass.
     */
    public static boolean canTransmogrify(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null) {
            return false;
        }
        double mp = entity instanceof Player player ? TensuraPlayerCapability.getMagicule(player) : 0.0;
        return existence.getSoulPoints() >= TRANSMOGRIFY_SOUL_COST && mp >= TRANSMOGRIFY_MP_COST;
    }

    /**
     * Returns false without spending anything if either cost cannot be paid; on success it
     * replaces any earlier snapshot and turns transference on.
     */
    public static boolean doSoulTransmogrification(ServerPlayer player, boolean isHigh) {
        if(!canTransmogrify(player)) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null) {
            return false;
        }
        // The high tier costs ten times the soul points (1,000,000,000, still within int range)
        // and three times the magicules (60,000,000); the base tier costs 100,000,000 and
        // 20,000,000.
        if (existence.getSoulPoints() < TRANSMOGRIFY_SOUL_COST * (isHigh ? 10 : 1)) return false;
        existence.setSoulPoints(existence.getSoulPoints() - (TRANSMOGRIFY_SOUL_COST * (isHigh ? 10 : 1)));
        // Soul points are taken before the magicule check, so a magicule shortfall must put them
        // back before returning.
        if(TensuraPlayerCapability.getMagicule(player) < (TRANSMOGRIFY_MP_COST * (isHigh ? 3 : 1))) {
            existence.setSoulPoints(existence.getSoulPoints() + (TRANSMOGRIFY_SOUL_COST * (isHigh ? 10 : 1)));
            existence.markDirty();
            return false;
        }
        TensuraPlayerCapability.decreaseMagicule(player, TRANSMOGRIFY_MP_COST * (isHigh ? 3 : 1));
        existence.markDirty();

        Set<ResourceLocation> transferSkills = new HashSet<>();
        CompoundTag transferMastery = new CompoundTag();
        // Skips temporary skills, negative mastery and skills with a pending remove time, since
        // none of these should carry over.
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (learned == null
                    || learned.getSkill() == null
                    || learned.isTemporarySkill()
                    || learned.getMastery() < 0.0D
                    || learned.getRemoveTime() != -1L) {
                continue;
            }
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(learned.getSkill());
            // Only the high tier keeps blacklisted skills in the snapshot.
            if (id == null || (isBlacklistedForTransference(id) && !isHigh)) {
                continue;
            }
            transferSkills.add(id);
            transferMastery.putDouble(id.toString(), learned.getMastery());
        }
        // Snapshot ids go into a string list and mastery into a compound keyed by the same id
        // string, which the tick grant reads back.
        CompoundTag root = root(player);
        root.putBoolean(TAG_TRANSFERENCE_ENABLED, true);
        ListTag list = new ListTag();
        for (ResourceLocation id : transferSkills) {
            list.add(StringTag.valueOf(id.toString()));
        }
        root.put(TAG_TRANSFERENCE_SKILLS, list);
        root.put(TAG_TRANSFERENCE_MASTERY, transferMastery);
        return true;
    }

    /**
     * Spends 500,000 soul points if the player has at least that many; otherwise nothing changes
     * and false is returned.
     */
    public static boolean tryConsumeSoulShield(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence != null && existence.getSoulPoints() >= SOUL_SHIELD_COST) {
            existence.setSoulPoints(existence.getSoulPoints() - SOUL_SHIELD_COST);
            existence.markDirty();
            return true;
        }
        return false;
    }

    /**
     * The stored index is wrapped with floorMod against the current list size, so it stays valid
     * after entries are removed; with 3 entries, a stored 5 selects index 2 and a stored -1
     * selects index 2.
     */
    @Nullable
    public static DeadSubordinate getSelectedDeadSubordinate(ManasSkillInstance instance, ServerPlayer owner) {
        List<DeadSubordinate> list = getDeadSubordinates(owner);
        if (list.isEmpty()) {
            return null;
        }
        int index = Math.floorMod(instance.getOrCreateTag().getInt(TAG_SELECTED_SUB), list.size());
        return list.get(index);
    }

    /**
     * Moves the selection by delta with wraparound, e.g. current 2, delta 1, size 3 gives 0; with
     * no records it resets the index to 0 and returns null.
     */
    public static DeadSubordinate cycleDeadSubordinate(ManasSkillInstance instance, ServerPlayer owner, int delta) {
        List<DeadSubordinate> list = getDeadSubordinates(owner);
        if (list.isEmpty()) {
            instance.getOrCreateTag().putInt(TAG_SELECTED_SUB, 0);
            return null;
        }
        int current = Math.floorMod(instance.getOrCreateTag().getInt(TAG_SELECTED_SUB), list.size());
        int next = Math.floorMod(current + delta, list.size());
        instance.getOrCreateTag().putInt(TAG_SELECTED_SUB, next);
        instance.markDirty();
        return list.get(next);
    }

    /**
     * Works only while the dead subordinate is online; soul points are spent only after that check
     * passes.
     */
    public static boolean reviveSelectedDeadSubordinate(ServerPlayer owner, ManasSkillInstance instance) {
        DeadSubordinate selected = getSelectedDeadSubordinate(instance, owner);
        if (selected == null) {
            return false;
        }
        ServerPlayer target = owner.server.getPlayerList().getPlayer(selected.uuid());
        if (target == null) {
            return false;
        }

        IExistence ownerExistence = TensuraStorages.getExistenceFrom(owner);
        if (ownerExistence == null || ownerExistence.getSoulPoints() < SOUL_STORAGE_REVIVE_COST) {
            return false;
        }
        ownerExistence.setSoulPoints(ownerExistence.getSoulPoints() - SOUL_STORAGE_REVIVE_COST);
        ownerExistence.markDirty();

        target.setGameMode(GameType.SURVIVAL);
        // Restores full health, with at least 1 so the revived player is alive even if max health
        // is below 1.
        target.setHealth(Math.max(1.0F, target.getMaxHealth()));
        TensuraStorages.resetEffect(target);
        // Keeps any longer invulnerability already in place, otherwise grants 80 ticks after the
        // teleport.
        target.invulnerableTime = Math.max(target.invulnerableTime, 80);
        target.teleportTo(owner.serverLevel(), owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), owner.getXRot());

        // Moves the skills captured at death, not the target's current ones.
        moveSkillsToOwnerStorage(owner, selected);
        // Collected with toList first so forgetting skills does not change the collection while it
        // is being streamed.
        SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(Objects::nonNull)
                .toList()
                .forEach(skill -> SkillAPI.getSkillsFrom(target).forgetSkill(skill));
        // Dropping the record means each death can be revived once.
        removeDeadSubordinate(owner, selected.uuid());
        return true;
    }

    /**
     * Learning Skill Storage first lets findStorageInstance find it; if it still cannot be found,
     * nothing is moved.
     */
    private static void moveSkillsToOwnerStorage(ServerPlayer owner, DeadSubordinate dead) {
        SkillHelper.learnSkill(owner, ExtraSkills.SKILL_STORAGE.get());
        ManasSkillInstance storageInstance = SkillStorageHelper.findStorageInstance(owner);
        if (storageInstance == null) {
            return;
        }
        Set<ResourceLocation> stored = SkillStorageHelper.readStorage(storageInstance);
        for (ResourceLocation id : dead.skills()) {
            // Records are already filtered when written, so this check only drops ids from entries
            // that were not.
            if (isBlacklistedForTransference(id)) {
                continue;
            }
            stored.add(id);
            // A missing mastery key reads as 0.0 and negative values are raised to 0.0.
            double mastery = Math.max(0.0D, dead.mastery().getDouble(id.toString()));
            SkillStorageHelper.writeStoredMastery(storageInstance, id, mastery);
        }
        SkillStorageHelper.writeStorage(storageInstance, stored);
        storageInstance.markDirty();
        SkillAPI.getSkillsFrom(owner).markDirty();
    }

    private static boolean isBlacklistedForTransference(ResourceLocation id) {
        return TRANSFERENCE_BLACKLIST_PATHS.contains(id.getPath());
    }

    /**
     * Keeps list order, so the selected index points to the same entry until the list changes;
     * entries without a UUID and skill ids that fail to parse are skipped.
     */
    private static List<DeadSubordinate> getDeadSubordinates(LivingEntity owner) {
        List<DeadSubordinate> out = new ArrayList<>();
        // 10 is the compound tag type; entries of other types are not returned.
        ListTag list = root(owner).getList(TAG_DEAD_SUBS, 10);
        for (Tag tag : list) {
            if (!(tag instanceof CompoundTag entry) || !entry.hasUUID(DEAD_UUID)) {
                continue;
            }
            UUID uuid = entry.getUUID(DEAD_UUID);
            String name = entry.getString(DEAD_NAME);
            Set<ResourceLocation> skills = new HashSet<>();
            ListTag skillsTag = entry.getList(DEAD_SKILLS, 8);
            for (Tag skillTag : skillsTag) {
                ResourceLocation id = ResourceLocation.tryParse(skillTag.getAsString());
                if (id != null) {
                    skills.add(id);
                }
            }
            CompoundTag mastery = entry.getCompound(DEAD_MASTERY);
            out.add(new DeadSubordinate(uuid, name, skills, mastery));
        }
        return out;
    }

    /**
     * Rebuilds the list from copies of the entries whose UUID differs from the given one.
     */
    private static void removeDeadSubordinate(LivingEntity owner, UUID subordinateId) {
        ListTag current = root(owner).getList(TAG_DEAD_SUBS, 10);
        ListTag next = new ListTag();
        for (Tag tag : current) {
            if (!(tag instanceof CompoundTag entry)) {
                continue;
            }
            // Entries without a UUID are dropped as well
            if (!entry.hasUUID(DEAD_UUID) || subordinateId.equals(entry.getUUID(DEAD_UUID))) {
                continue;
            }
            next.add(entry.copy());
        }
        root(owner).put(TAG_DEAD_SUBS, next);
    }

    /**
     * Removing any existing entry first keeps at most one record per UUID and moves a repeat death
     * to the end of the list.
     */
    private static void recordDeadSubordinate(ServerPlayer owner, ServerPlayer dead) {
        removeDeadSubordinate(owner, dead.getUUID());
        CompoundTag entry = new CompoundTag();
        entry.putUUID(DEAD_UUID, dead.getUUID());
        entry.putString(DEAD_NAME, dead.getName().getString());
        ListTag skillList = new ListTag();
        CompoundTag mastery = new CompoundTag();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(dead).getLearnedSkills()) {
            if (learned == null
                    || learned.getSkill() == null
                    || learned.isTemporarySkill()
                    || learned.getMastery() < 0.0D
                    || learned.getRemoveTime() != -1L) {
                continue;
            }
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(learned.getSkill());
            // Unlike the base transmogrification tier, the blacklist always applies to recorded
            // subordinates.
            if (id == null || isBlacklistedForTransference(id)) {
                continue;
            }
            skillList.add(StringTag.valueOf(id.toString()));
            mastery.putDouble(id.toString(), learned.getMastery());
        }
        entry.put(DEAD_SKILLS, skillList);
        entry.put(DEAD_MASTERY, mastery);
        // The list is put back under its key so that a list created because none existed is stored
        // as well.
        ListTag list = root(owner).getList(TAG_DEAD_SUBS, 10);
        list.add(entry);
        root(owner).put(TAG_DEAD_SUBS, list);
    }

    /**
     * Requires transference to be enabled, at least 2,000,000 max EP and true demon lord status,
     * in that order.
     */
    private static void tryGrantTransferredStorage(ServerPlayer player) {
        if (!hasTransferenceEnabled(player)) {
            return;
        }
        if (EnergyHelper.getMaxEP(player) < 2_000_000.0) {
            return;
        }
        if (!TensuraPlayerCapability.isTrueDemonLord(player)) {
            return;
        }
        // Runs every second while the conditions hold; adding ids to a set is idempotent, but the
        // stored mastery is rewritten from the snapshot each time.
        SkillHelper.learnSkill(player, ExtraSkills.SKILL_STORAGE.get());
        ManasSkillInstance storageInstance = SkillStorageHelper.findStorageInstance(player);
        if (storageInstance == null) {
            return;
        }

        CompoundTag root = root(player);
        // 8 is the string tag type, matching how the snapshot ids were written.
        ListTag list = root.getList(TAG_TRANSFERENCE_SKILLS, 8);
        CompoundTag mastery = root.getCompound(TAG_TRANSFERENCE_MASTERY);
        Set<ResourceLocation> stored = SkillStorageHelper.readStorage(storageInstance);
        for (Tag tag : list) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getAsString());
            // The snapshot was already filtered by its tier, so blacklisted ids kept by the high
            // tier are granted too.
            if (id == null) {
                continue;
            }
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            // Ids that no longer resolve to a Skill in the registry are skipped.
            if (!(skill instanceof Skill)) {
                continue;
            }
            stored.add(id);
            SkillStorageHelper.writeStoredMastery(storageInstance, id, Math.max(0.0D, mastery.getDouble(id.toString())));
        }
        SkillStorageHelper.writeStorage(storageInstance, stored);
        storageInstance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        // Limits the grant to once every 20 ticks, about once per second.
        if (player.tickCount % 20 != 0) {
            return;
        }
        tryGrantTransferredStorage(player);
    }

    /**
     * Every other online player who has the dead player as a subordinate and holds the ultimate
     * skill gets their own record and a chat message.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer deadPlayer) || deadPlayer.level().isClientSide()) {
            return;
        }
        for (ServerPlayer owner : deadPlayer.server.getPlayerList().getPlayers()) {
            if (owner == deadPlayer) {
                continue;
            }
            if (!SubordinateHelper.isSubordinate(owner, deadPlayer)) {
                continue;
            }
            if (SkillAPI.getSkillsFrom(owner).getSkill(UltimateSkills.TENEBROSUM.get()).isEmpty()) {
                continue;
            }
            recordDeadSubordinate(owner, deadPlayer);
            owner.displayClientMessage(Component.translatable("trnightmare.tenebrosum.soul_storage.recorded", deadPlayer.getName()).withStyle(ChatFormatting.DARK_PURPLE), false);
        }
    }

    /**
     * Mastery is keyed by the skill id string, matching the ids in skills.
     */
    public record DeadSubordinate(UUID uuid, String name, Set<ResourceLocation> skills, CompoundTag mastery) {}
}
