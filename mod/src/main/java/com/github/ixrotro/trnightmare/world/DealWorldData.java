package com.github.ixrotro.trnightmare.world;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.deal.DealConfig;
import com.github.ixrotro.trnightmare.feature.deal.DealManager;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent world data for all Nightmare deals.
 *
 * <p>Stored as {@value #FILE_ID} in the overworld's SavedData directory.
 * Indexed for fast lookups by deal UUID and player UUID.
 *
 * <p>Also optionally persists deal data as individual files under
 * {@code config/nightmare/deals/{dealUUID}/deal.json}.
 *
 * <p>All mutation methods call {@link #setDirty()}.
 */
public final class DealWorldData extends SavedData {

    /**
     * The saved data file name; changing it leaves existing saves unread.
     */
    public static final String FILE_ID = "trnightmare_deals";

    /**
     * A single deal entry stored in the world data.
     *
     * @param dealUuid    The unique deal identifier
     * @param dealData    The full deal data as a CompoundTag
     * @param createdAt   Unix timestamp when the deal was created
     * @param expiresAt   Unix timestamp when the deal expires (0 = never)
     * @param status      Current status, e.g. "active", "accepted", "expired", "broken"
     */
    public record DealEntry(UUID dealUuid, CompoundTag dealData, long createdAt, long expiresAt, String status) {
        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("dealUuid", dealUuid);
            // dealData is put into the tag as the same object the record holds.
            tag.put("dealData", dealData);
            tag.putLong("createdAt", createdAt);
            tag.putLong("expiresAt", expiresAt);
            tag.putString("status", status);
            return tag;
        }

        /**
         * Missing fields fall back to zero or an empty string, so a missing expiresAt reads as 0,
         * which means the deal never expires.
         */
        public static DealEntry fromTag(CompoundTag tag) {
            return new DealEntry(
                    tag.getUUID("dealUuid"),
                    tag.getCompound("dealData"),
                    tag.getLong("createdAt"),
                    tag.getLong("expiresAt"),
                    tag.getString("status")
            );
        }
    }

    private final Map<UUID, DealEntry> deals = new HashMap<>();
    /**
     * Index from player UUID to the deals naming them as offerer or receiver; kept in step by
     * addDeal, removeDeal and reindexDealParties.
     */
    private final Map<UUID, List<UUID>> playerDeals = new HashMap<>();
    /** Soul forfeits: playerUUID -> dealUUID that caused the forfeit */
    private final Map<UUID, UUID> soulForfeits = new HashMap<>();
    /** Devil power totals per player: transferred and received */
    private final Map<UUID, Double> devilPowerTransferred = new HashMap<>();
    private final Map<UUID, Double> devilPowerReceived = new HashMap<>();
    /** Souls currently held/owned by devils: owner UUID -> claimed soul UUID */
    private final Map<UUID, UUID> soulOwnership = new HashMap<>();
    /** Inverse mapping: claimed soul UUID -> owner UUID */
    private final Map<UUID, UUID> soulOwnershipInverse = new HashMap<>();
    /** Offline soul cache: player UUID -> pending soul points to drain on login */
    private final Map<UUID, Double> offlineSoulCache = new HashMap<>();
    /** Offline attribute cache: deal UUID -> party UUID -> list of cached attribute effects to apply on login */
    private final Map<UUID, Map<UUID, java.util.List<CachedAttributeModifier>>> offlineAttributeCache = new HashMap<>();
    /** Soul subordinate tree: owner of sub-soul UUID -> list of sub-soul UUIDs */
    private final Map<UUID, java.util.List<UUID>> subordinateSouls = new HashMap<>();
    /** Active inventory views: viewer UUID -> target UUID being viewed */
    private final Map<UUID, UUID> activeInventoryViews = new HashMap<>();
    /** Whitelist of players allowed to use Deal Maker */
    private final Set<UUID> dealMakerWhitelist = new HashSet<>();
    /** Elemental affinity per player: player UUID -> element registry name string */
    private final Map<UUID, String> dealMakerElements = new HashMap<>();

    /**
     * A cached attribute modifier to be applied when the player logs in.
     */
    public record CachedAttributeModifier(String attributeId, double amount, UUID dealUuid) {
        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("attributeId", attributeId);
            tag.putDouble("amount", amount);
            tag.putUUID("dealUuid", dealUuid);
            return tag;
        }

        public static CachedAttributeModifier fromTag(CompoundTag tag) {
            return new CachedAttributeModifier(
                    tag.getString("attributeId"),
                    tag.getDouble("amount"),
                    tag.getUUID("dealUuid")
            );
        }
    }

    // ─── Accessor ───────────────────────────────────────────

    public static DealWorldData get(ServerLevel level) {
        // Always reads from the overworld's data storage, whichever level is passed, so every
        // dimension shares one instance.
        DealWorldData data = level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(DealWorldData::new, DealWorldData::load),
                FILE_ID);

        // On first access, load any deal files from disk that aren't already in NBT data
        if (!filesLoaded) {
            // Runs after computeIfAbsent so deals already in the saved NBT are known and matching
            // files are skipped.
            loadDealsFromFiles(level, data);
            filesLoaded = true;
        }

        return data;
    }

    /**
     * Static, so it is shared by every world opened in the same process: files are merged only on
     * the first get() after the class loads, not once per world.
     */
    private static boolean filesLoaded = false;

    // ─── NBT Serialization ──────────────────────────────────

    public static DealWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        DealWorldData data = new DealWorldData();

        // A missing or wrongly typed key gives an empty list or compound, so saves that lack a
        // section load with that map empty. A malformed UUID key throws from UUID.fromString and
        // fails the whole load.
        ListTag dealsList = tag.getList("deals", Tag.TAG_COMPOUND);
        for (int i = 0; i < dealsList.size(); i++) {
            DealEntry entry = DealEntry.fromTag(dealsList.getCompound(i));
            data.deals.put(entry.dealUuid(), entry);
        }

        // Player deal lists are loaded as saved, not rebuilt from the deals' party tags, so they
        // only match the deals if they matched when saved.
        CompoundTag playerDealsTag = tag.getCompound("playerDeals");
        for (String playerUuidStr : playerDealsTag.getAllKeys()) {
            UUID playerUuid = UUID.fromString(playerUuidStr);
            ListTag dealUuids = playerDealsTag.getList(playerUuidStr, Tag.TAG_STRING);
            List<UUID> uuids = new ArrayList<>();
            for (int i = 0; i < dealUuids.size(); i++) {
                uuids.add(UUID.fromString(dealUuids.getString(i)));
            }
            data.playerDeals.put(playerUuid, uuids);
        }

        CompoundTag soulForfeitsTag = tag.getCompound("soulForfeits");
        for (String playerUuidStr : soulForfeitsTag.getAllKeys()) {
            UUID playerUuid = UUID.fromString(playerUuidStr);
            UUID dealUuid = soulForfeitsTag.getUUID(playerUuidStr);
            data.soulForfeits.put(playerUuid, dealUuid);
        }

        // Load soul ownership
        CompoundTag soulOwnershipTag = tag.getCompound("soulOwnership");
        for (String ownerUuidStr : soulOwnershipTag.getAllKeys()) {
            UUID ownerUuid = UUID.fromString(ownerUuidStr);
            UUID claimedUuid = soulOwnershipTag.getUUID(ownerUuidStr);
            data.soulOwnership.put(ownerUuid, claimedUuid);
            // The inverse map is never saved; it is rebuilt here from soulOwnership, so both maps
            // start each session in step.
            data.soulOwnershipInverse.put(claimedUuid, ownerUuid);
        }

        // Load offline soul cache
        CompoundTag offlineCacheTag = tag.getCompound("offlineSoulCache");
        for (String playerUuidStr : offlineCacheTag.getAllKeys()) {
            UUID playerUuid = UUID.fromString(playerUuidStr);
            double points = offlineCacheTag.getDouble(playerUuidStr);
            data.offlineSoulCache.put(playerUuid, points);
        }

        // Load offline attribute cache
        CompoundTag offlineAttrCacheTag = tag.getCompound("offlineAttributeCache");
        for (String dealUuidStr : offlineAttrCacheTag.getAllKeys()) {
            UUID dealUuid = UUID.fromString(dealUuidStr);
            CompoundTag dealCacheTag = offlineAttrCacheTag.getCompound(dealUuidStr);
            Map<UUID, java.util.List<CachedAttributeModifier>> dealCache = new HashMap<>();
            for (String partyUuidStr : dealCacheTag.getAllKeys()) {
                UUID partyUuid = UUID.fromString(partyUuidStr);
                ListTag modList = dealCacheTag.getList(partyUuidStr, Tag.TAG_COMPOUND);
                java.util.List<CachedAttributeModifier> mods = new java.util.ArrayList<>();
                for (int i = 0; i < modList.size(); i++) {
                    mods.add(CachedAttributeModifier.fromTag(modList.getCompound(i)));
                }
                dealCache.put(partyUuid, mods);
            }
            data.offlineAttributeCache.put(dealUuid, dealCache);
        }

        // Load subordinate souls
        CompoundTag subordinateSoulsTag = tag.getCompound("subordinateSouls");
        for (String ownerUuidStr : subordinateSoulsTag.getAllKeys()) {
            UUID ownerUuid = UUID.fromString(ownerUuidStr);
            ListTag subList = subordinateSoulsTag.getList(ownerUuidStr, Tag.TAG_STRING);
            java.util.List<UUID> subs = new java.util.ArrayList<>();
            for (int i = 0; i < subList.size(); i++) {
                subs.add(UUID.fromString(subList.getString(i)));
            }
            data.subordinateSouls.put(ownerUuid, subs);
        }

        // Load Deal Maker whitelist
        ListTag whitelistTag = tag.getList("dealMakerWhitelist", Tag.TAG_STRING);
        for (int i = 0; i < whitelistTag.size(); i++) {
            data.dealMakerWhitelist.add(UUID.fromString(whitelistTag.getString(i)));
        }

        // Load Deal Maker elemental affinities
        CompoundTag elementsTag = tag.getCompound("dealMakerElements");
        for (String uuidStr : elementsTag.getAllKeys()) {
            data.dealMakerElements.put(UUID.fromString(uuidStr), elementsTag.getString(uuidStr));
        }

        CompoundTag devilPowerTransferredTag = tag.getCompound("devilPowerTransferred");
        for (String uuidStr : devilPowerTransferredTag.getAllKeys()) {
            data.devilPowerTransferred.put(UUID.fromString(uuidStr), devilPowerTransferredTag.getDouble(uuidStr));
        }

        CompoundTag devilPowerReceivedTag = tag.getCompound("devilPowerReceived");
        for (String uuidStr : devilPowerReceivedTag.getAllKeys()) {
            data.devilPowerReceived.put(UUID.fromString(uuidStr), devilPowerReceivedTag.getDouble(uuidStr));
        }

        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag dealsList = new ListTag();
        for (DealEntry entry : deals.values()) {
            dealsList.add(entry.toTag());
        }
        tag.put("deals", dealsList);

        CompoundTag playerDealsTag = new CompoundTag();
        for (Map.Entry<UUID, List<UUID>> entry : playerDeals.entrySet()) {
            ListTag dealUuids = new ListTag();
            for (UUID uuid : entry.getValue()) {
                dealUuids.add(StringTag.valueOf(uuid.toString()));
            }
            playerDealsTag.put(entry.getKey().toString(), dealUuids);
        }
        tag.put("playerDeals", playerDealsTag);

        CompoundTag soulForfeitsTag = new CompoundTag();
        for (Map.Entry<UUID, UUID> entry : soulForfeits.entrySet()) {
            soulForfeitsTag.putUUID(entry.getKey().toString(), entry.getValue());
        }
        tag.put("soulForfeits", soulForfeitsTag);

        // Save soul ownership
        CompoundTag soulOwnershipTag = new CompoundTag();
        for (Map.Entry<UUID, UUID> entry : soulOwnership.entrySet()) {
            soulOwnershipTag.putUUID(entry.getKey().toString(), entry.getValue());
        }
        tag.put("soulOwnership", soulOwnershipTag);

        // Save offline soul cache
        CompoundTag offlineCacheTag = new CompoundTag();
        for (Map.Entry<UUID, Double> entry : offlineSoulCache.entrySet()) {
            offlineCacheTag.putDouble(entry.getKey().toString(), entry.getValue());
        }
        tag.put("offlineSoulCache", offlineCacheTag);

        CompoundTag subordinateSoulsTag = new CompoundTag();
        for (Map.Entry<UUID, java.util.List<UUID>> entry : subordinateSouls.entrySet()) {
            ListTag subList = new ListTag();
            for (UUID sub : entry.getValue()) {
                subList.add(StringTag.valueOf(sub.toString()));
            }
            subordinateSoulsTag.put(entry.getKey().toString(), subList);
        }
        tag.put("subordinateSouls", subordinateSoulsTag);

        // Save offline attribute cache
        CompoundTag offlineAttrCacheTag = new CompoundTag();
        for (Map.Entry<UUID, Map<UUID, java.util.List<CachedAttributeModifier>>> dealEntry : offlineAttributeCache.entrySet()) {
            CompoundTag dealCacheTag = new CompoundTag();
            for (Map.Entry<UUID, java.util.List<CachedAttributeModifier>> partyEntry : dealEntry.getValue().entrySet()) {
                ListTag modList = new ListTag();
                for (CachedAttributeModifier mod : partyEntry.getValue()) {
                    modList.add(mod.toTag());
                }
                dealCacheTag.put(partyEntry.getKey().toString(), modList);
            }
            offlineAttrCacheTag.put(dealEntry.getKey().toString(), dealCacheTag);
        }
        tag.put("offlineAttributeCache", offlineAttrCacheTag);

        // Save Deal Maker whitelist
        ListTag whitelistTag = new ListTag();
        for (UUID uuid : dealMakerWhitelist) {
            whitelistTag.add(StringTag.valueOf(uuid.toString()));
        }
        tag.put("dealMakerWhitelist", whitelistTag);

        // Save Deal Maker elemental affinities
        CompoundTag elementsTag = new CompoundTag();
        for (Map.Entry<UUID, String> entry : dealMakerElements.entrySet()) {
            elementsTag.putString(entry.getKey().toString(), entry.getValue());
        }
        tag.put("dealMakerElements", elementsTag);

        CompoundTag devilPowerTransferredTag = new CompoundTag();
        for (Map.Entry<UUID, Double> entry : devilPowerTransferred.entrySet()) {
            devilPowerTransferredTag.putDouble(entry.getKey().toString(), entry.getValue());
        }
        tag.put("devilPowerTransferred", devilPowerTransferredTag);

        CompoundTag devilPowerReceivedTag = new CompoundTag();
        for (Map.Entry<UUID, Double> entry : devilPowerReceived.entrySet()) {
            devilPowerReceivedTag.putDouble(entry.getKey().toString(), entry.getValue());
        }
        tag.put("devilPowerReceived", devilPowerReceivedTag);

        return tag;
    }

    // ─── Deal CRUD ──────────────────────────────────────────

    public void addDeal(DealEntry entry) {
        deals.put(entry.dealUuid(), entry);

        CompoundTag data = entry.dealData();
        CompoundTag parties = data.getCompound("parties");
        UUID offerer = parties.getUUID("offerer");
        UUID receiver = parties.getUUID("receiver");

        // Lists, not sets: adding the same deal UUID again appends a second reference, and
        // getPlayerDeals then returns that entry twice.
        playerDeals.computeIfAbsent(offerer, k -> new ArrayList<>()).add(entry.dealUuid());
        // The receiver is indexed only when both 64-bit halves are nonzero; the offerer is always
        // indexed.
        if (receiver != null && receiver.getMostSignificantBits() != 0L && receiver.getLeastSignificantBits() != 0L) {
            playerDeals.computeIfAbsent(receiver, k -> new ArrayList<>()).add(entry.dealUuid());
        }

        setDirty();
    }

    /**
     * Adds a deal to world data and, if enabled, persists it to disk as a file.
     */
    public void addDeal(DealEntry entry, ServerLevel level) {
        addDeal(entry);
        if (filePersistenceEnabled()) {
            saveDealToFile(level, entry);
        }
    }

    /**
     * Gets a deal by UUID, or null if it is not known.
     */
    @Nullable
    public DealEntry getDeal(UUID dealUuid) {
        return deals.get(dealUuid);
    }

    public void updateDealStatus(UUID dealUuid, String newStatus) {
        DealEntry existing = deals.get(dealUuid);
        // An unknown deal UUID is ignored and nothing is marked dirty.
        if (existing != null) {
            // Records are immutable, so a new entry replaces the old one; dealData is carried over
            // as the same tag.
            DealEntry updated = new DealEntry(
                    existing.dealUuid(), existing.dealData(),
                    existing.createdAt(), existing.expiresAt(), newStatus
            );
            deals.put(dealUuid, updated);
            setDirty();
        }
    }

    /**
     * Updates deal status and, if enabled, persists the updated file.
     */
    public void updateDealStatus(UUID dealUuid, String newStatus, ServerLevel level) {
        updateDealStatus(dealUuid, newStatus);
        if (filePersistenceEnabled()) {
            // Writes the entry as stored after the update above.
            DealEntry stored = deals.get(dealUuid);
            if (stored != null) {
                saveDealToFile(level, stored);
            }
        }
    }

    public void removeDeal(UUID dealUuid) {
        DealEntry entry = deals.remove(dealUuid);
        // Unknown deal UUIDs are ignored.
        if (entry != null) {
            CompoundTag parties = entry.dealData().getCompound("parties");
            UUID offerer = parties.getUUID("offerer");
            UUID receiver = parties.getUUID("receiver");

            removePlayerDealRef(offerer, dealUuid);
            removePlayerDealRef(receiver, dealUuid);
            setDirty();
        }
    }

    /**
     * Removes a deal and, if enabled, deletes its file from disk.
     */
    public void removeDeal(UUID dealUuid, ServerLevel level) {
        removeDeal(dealUuid);
        if (filePersistenceEnabled()) {
            deleteDealFile(level, dealUuid);
        }
    }

    // ─── File Persistence ────────────────────────────────────

    private static boolean filePersistenceEnabled() {
        DealConfig conf = ConfigRegistry.getConfig(DealConfig.class);
        // Without a registered DealConfig, file persistence stays off.
        return conf != null && conf.filePersistenceEnabled;
    }

    /**
     * Returns the base directory where deal files are stored:
     * config/nightmare/deals/
     */
    private static Path getDealsBaseDir(ServerLevel level) {
        // Resolves under the server directory, not the world folder, so every world on the server
        // shares this directory.
        return level.getServer().getServerDirectory()
                .resolve("config")
                .resolve("nightmare")
                .resolve("deals");
    }

    private static Path getDealDir(ServerLevel level, UUID dealUuid) {
        return getDealsBaseDir(level).resolve(dealUuid.toString());
    }

    private static Path getDealFilePath(ServerLevel level, UUID dealUuid) {
        return getDealDir(level, dealUuid).resolve("deal.json");
    }

    /**
     * Saves a deal entry to its own file.
     * The file is a pretty-printed SNBT representation of the deal entry.
     */
    public void saveDealToFile(ServerLevel level, DealEntry entry) {
        try {
            Path dealDir = getDealDir(level, entry.dealUuid());
            Files.createDirectories(dealDir);

            CompoundTag fileTag = entry.toTag();
            // file_version and last_saved are extra keys that DealEntry.fromTag ignores when
            // reading the file back.
            fileTag.putString("file_version", "1.0");
            // Stored in seconds, the same unit as createdAt and expiresAt.
            fileTag.putLong("last_saved", System.currentTimeMillis() / 1000L);

            Path dealFile = dealDir.resolve("deal.json");
            // Convert NBT to SNBT text for human-readable file storage
            String json = NbtUtils.structureToSnbt(fileTag);
            Files.writeString(dealFile, json);

            TRNightmare.LOGGER.debug("Saved deal {} to file: {}", entry.dealUuid(), dealFile);
        } catch (IOException e) {
            TRNightmare.LOGGER.error("Failed to save deal {} to file: {}", entry.dealUuid(), e.getMessage());
        }
    }

    /**
     * Loads all deal files from the config/nightmare/deals/ directory.
     * Files that already have matching UUIDs in NBT data are skipped (data is authoritative).
     */
    public static void loadDealsFromFiles(ServerLevel level, DealWorldData worldData) {
        Path baseDir = getDealsBaseDir(level);
        // A missing base directory is created and the method returns, since there is nothing to
        // load yet.
        if (!Files.exists(baseDir)) {
            try {
                Files.createDirectories(baseDir);
            } catch (IOException e) {
                TRNightmare.LOGGER.error("Failed to create deals directory: {}", e.getMessage());
            }
            return;
        }

        // Each subdirectory must be named by a deal UUID and hold a deal.json; other entries are
        // ignored. File deals go through addDeal, which marks the data dirty, so they are written
        // into the world save on the next save.
        try (Stream<Path> stream = Files.list(baseDir)) {
            stream.filter(path -> Files.isDirectory(path)).forEach(dir -> {
                try {
                    UUID dealUuid = UUID.fromString(dir.getFileName().toString());
                    Path dealFile = dir.resolve("deal.json");
                    if (Files.exists(dealFile)) {
                        String json = Files.readString(dealFile);
                        CompoundTag tag = TagParser.parseTag(json);
                        DealEntry entry = DealEntry.fromTag(tag);

                        // Only add if not already in NBT data
                        if (!worldData.deals.containsKey(dealUuid)) {
                            worldData.addDeal(entry);
                            TRNightmare.LOGGER.debug("Loaded deal {} from file", dealUuid);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // UUID parsing failed, skip this directory
                } catch (Exception e) {
                    TRNightmare.LOGGER.error("Failed to load deal from directory: {}", dir, e);
                }
            });
        } catch (IOException e) {
            TRNightmare.LOGGER.error("Failed to list deals directory: {}", e.getMessage());
        }
    }

    /**
     * Deletes the file and directory for a specific deal.
     */
    public void deleteDealFile(ServerLevel level, UUID dealUuid) {
        try {
            Path dealDir = getDealDir(level, dealUuid);
            Path dealFile = dealDir.resolve("deal.json");
            Files.deleteIfExists(dealFile);
            // Remove directory if empty
            Files.deleteIfExists(dealDir);
            TRNightmare.LOGGER.debug("Deleted deal file for {}", dealUuid);
        } catch (IOException e) {
            TRNightmare.LOGGER.error("Failed to delete deal file for {}: {}", dealUuid, e.getMessage());
        }
    }

    // ─── Party Reindexing ────────────────────────────────────

    /**
     * Re-indexes a deal's party references.
     * Removes the deal from old party references and adds new ones.
     */
    public void reindexDealParties(UUID dealUuid, CompoundTag oldParties, CompoundTag newParties) {
        // Unregister from old parties
        if (oldParties != null) {
            UUID oldOfferer = oldParties.getUUID("offerer");
            UUID oldReceiver = oldParties.getUUID("receiver");
            if (oldOfferer != null) removePlayerDealRef(oldOfferer, dealUuid);
            if (oldReceiver != null) removePlayerDealRef(oldReceiver, dealUuid);
        }

        // Register with new parties
        UUID newOfferer = newParties.getUUID("offerer");
        UUID newReceiver = newParties.getUUID("receiver");
        // Unlike addDeal, a receiver is indexed here whenever it is non-null, with no check on its
        // bits.
        if (newOfferer != null) {
            playerDeals.computeIfAbsent(newOfferer, k -> new ArrayList<>()).add(dealUuid);
        }
        if (newReceiver != null) {
            playerDeals.computeIfAbsent(newReceiver, k -> new ArrayList<>()).add(dealUuid);
        }
        setDirty();
    }

    private void removePlayerDealRef(UUID playerUuid, UUID dealUuid) {
        List<UUID> playerDealList = playerDeals.get(playerUuid);
        if (playerDealList != null) {
            // List.remove(Object) drops only the first occurrence of the deal UUID.
            playerDealList.remove(dealUuid);
            // Empty lists are dropped so the map and the saved playerDeals tag hold no empty keys.
            if (playerDealList.isEmpty()) {
                playerDeals.remove(playerUuid);
            }
        }
    }

    public List<DealEntry> getPlayerDeals(UUID playerUuid) {
        List<UUID> uuids = playerDeals.get(playerUuid);
        if (uuids == null) return List.of();
        // UUIDs whose deal has since been removed are filtered out instead of returning null
        // entries.
        return uuids.stream()
                .map(deals::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Returns all active deals.
     */
    public List<DealEntry> getActiveDeals() {
        // "active" and "accepted" both count as active here and in the two player methods below.
        return deals.values().stream()
                .filter(e -> "active".equals(e.status()) || "accepted".equals(e.status()))
                .toList();
    }

    /**
     * Returns all active deals for a specific player.
     */
    public List<DealEntry> getActiveDealsForPlayer(UUID playerUuid) {
        return getPlayerDeals(playerUuid).stream()
                .filter(e -> "active".equals(e.status()) || "accepted".equals(e.status()))
                .toList();
    }

    public int getActiveDealCount(UUID playerUuid) {
        return (int) getPlayerDeals(playerUuid).stream()
                .filter(e -> "active".equals(e.status()) || "accepted".equals(e.status()))
                .count();
    }

    // ─── Devil Power ────────────────────────────────────────

    public double getDevilPowerTransferred(UUID playerUuid) {
        return devilPowerTransferred.getOrDefault(playerUuid, 0.0);
    }

    public void addDevilPowerTransferred(UUID playerUuid, double amount) {
        // Amounts add to the running total, e.g. 10.0 then 2.5 gives 12.5.
        devilPowerTransferred.merge(playerUuid, amount, Double::sum);
        setDirty();
    }

    public double getDevilPowerReceived(UUID playerUuid) {
        return devilPowerReceived.getOrDefault(playerUuid, 0.0);
    }

    public void addDevilPowerReceived(UUID playerUuid, double amount) {
        devilPowerReceived.merge(playerUuid, amount, Double::sum);
        setDirty();
    }

    // ─── Soul Forfeit ───────────────────────────────────────

    public void markSoulForfeit(UUID playerUuid, UUID dealUuid) {
        soulForfeits.put(playerUuid, dealUuid);
        setDirty();
    }

    public boolean isSoulForfeit(UUID playerUuid) {
        return soulForfeits.containsKey(playerUuid);
    }

    @Nullable
    public UUID getSoulForfeitDeal(UUID playerUuid) {
        return soulForfeits.get(playerUuid);
    }

    // ─── Soul Ownership ─────────────────────────────────────

    /**
     * Claims a soul: ownerUuid now owns claimedUuid's soul.
     * Only one soul can be claimed per owner at a time.
     */
    public void claimSoul(UUID ownerUuid, UUID claimedUuid) {
        // soulOwnership is keyed by owner, so a second claim by the same owner replaces the first
        // in that map.
        UUID previous = soulOwnership.put(ownerUuid, claimedUuid);
        if (previous != null) {
            soulOwnershipInverse.remove(previous, ownerUuid);
        }
        soulOwnershipInverse.put(claimedUuid, ownerUuid);
        // Soul is no longer forfeit since it's claimed by someone
        soulForfeits.remove(claimedUuid);
        setDirty();
    }

    /**
     * Transfers a claimed soul from one owner to another.
     */
    public void transferSoul(UUID fromOwner, UUID toOwner, UUID claimedUuid) {
        // The fromOwner entry is removed without checking that it held claimedUuid.
        soulOwnership.remove(fromOwner);
        soulOwnership.put(toOwner, claimedUuid);
        soulOwnershipInverse.put(claimedUuid, toOwner);
        setDirty();
    }

    /**
     * Releases/unclaims a soul from an owner.
     * The soul is no longer owned by anyone.
     */
    public void releaseSoul(UUID ownerUuid, UUID claimedUuid) {
        soulOwnership.remove(ownerUuid);
        soulOwnershipInverse.remove(claimedUuid);
        setDirty();
    }

    /**
     * Returns the owner of a claimed soul, or null if not claimed.
     */
    @Nullable
    public UUID getSoulOwner(UUID claimedUuid) {
        return soulOwnershipInverse.get(claimedUuid);
    }

    /**
     * Returns whether the given player's soul is claimed by someone.
     */
    public boolean isSoulClaimed(UUID playerUuid) {
        return soulOwnershipInverse.containsKey(playerUuid);
    }

    /**
     * Returns all souls claimed by a specific owner.
     */
    public java.util.List<UUID> getClaimedSouls(UUID ownerUuid) {
        // soulOwnership holds at most one soul per owner, so the result has zero or one element.
        java.util.List<UUID> result = new java.util.ArrayList<>();
        for (Map.Entry<UUID, UUID> entry : soulOwnership.entrySet()) {
            if (entry.getKey().equals(ownerUuid)) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    // ─── Offline Operations ─────────────────────────────────

    /**
     * Adds soul points to a player's offline cache.
     */
    public void cacheOfflineSoulPoints(UUID playerUuid, double points) {
        // Amounts add up, e.g. caching 2.5 then 1.5 leaves 4.0 to drain.
        offlineSoulCache.merge(playerUuid, points, Double::sum);
        setDirty();
    }

    /**
     * Drains the offline soul cache for a player.
     * Returns the total cached points, or 0 if none.
     */
    public double drainOfflineSoulCache(UUID playerUuid) {
        // Only a positive total is removed; a zero or negative total is returned but stays cached.
        // For example, cached 3.0 and -5.0 merge to -2.0, which is returned and kept.
        double cached = offlineSoulCache.getOrDefault(playerUuid, 0.0);
        if (cached > 0) {
            offlineSoulCache.remove(playerUuid);
            setDirty();
        }
        return cached;
    }

    /**
     * Checks if a player has pending offline soul points.
     */
    public boolean hasOfflineSoulCache(UUID playerUuid) {
        // Entries with a zero or negative total count as no pending points.
        return offlineSoulCache.containsKey(playerUuid) && offlineSoulCache.get(playerUuid) > 0;
    }

    /**
     * Caches an attribute modifier for a player who is offline to apply when they log in.
     */
    public void cacheOfflineAttribute(UUID dealUuid, UUID partyUuid, String attributeId, double amount) {
        Map<UUID, java.util.List<CachedAttributeModifier>> dealCache =
                offlineAttributeCache.computeIfAbsent(dealUuid, k -> new HashMap<>());
        java.util.List<CachedAttributeModifier> partyMods =
                dealCache.computeIfAbsent(partyUuid, k -> new java.util.ArrayList<>());
        partyMods.add(new CachedAttributeModifier(attributeId, amount, dealUuid));
        setDirty();
    }

    /**
     * Gets all cached attribute modifiers for a specific deal and party.
     */
    public java.util.List<CachedAttributeModifier> getCachedAttributesForDeal(UUID dealUuid, UUID partyUuid) {
        Map<UUID, java.util.List<CachedAttributeModifier>> dealCache = offlineAttributeCache.get(dealUuid);
        if (dealCache == null) return java.util.List.of();
        // Returns the stored list itself when present, so changes to it alter the cache without
        // marking the data dirty; the empty fallback is immutable.
        return dealCache.getOrDefault(partyUuid, java.util.List.of());
    }

    /**
     * Gets all cached attribute modifiers for a party across all deals.
     */
    public java.util.List<CachedAttributeModifier> getCachedAttributesForParty(UUID partyUuid) {
        java.util.List<CachedAttributeModifier> result = new java.util.ArrayList<>();
        for (Map<UUID, java.util.List<CachedAttributeModifier>> dealCache : offlineAttributeCache.values()) {
            java.util.List<CachedAttributeModifier> partyMods = dealCache.get(partyUuid);
            if (partyMods != null) {
                result.addAll(partyMods);
            }
        }
        return result;
    }

    /**
     * Clears cached attribute modifiers for a specific deal and party.
     */
    public void clearCachedAttributesForDeal(UUID dealUuid, UUID partyUuid) {
        Map<UUID, java.util.List<CachedAttributeModifier>> dealCache = offlineAttributeCache.get(dealUuid);
        if (dealCache != null) {
            dealCache.remove(partyUuid);
            // The deal's map is dropped once its last party is removed.
            if (dealCache.isEmpty()) {
                offlineAttributeCache.remove(dealUuid);
            }
            setDirty();
        }
    }

    /**
     * Clears all cached attribute modifiers for a deal.
     */
    public void clearAllCachedAttributesForDeal(UUID dealUuid) {
        offlineAttributeCache.remove(dealUuid);
        setDirty();
    }

    /**
     * Clears all cached attribute modifiers for a party across all deals.
     */
    public void clearAllCachedAttributesForParty(UUID partyUuid) {
        for (Map<UUID, java.util.List<CachedAttributeModifier>> dealCache : offlineAttributeCache.values()) {
            dealCache.remove(partyUuid);
        }
        // Clean up empty deal entries
        offlineAttributeCache.entrySet().removeIf(e -> e.getValue().isEmpty());
        setDirty();
    }

    // ─── Soul Subordinates ──────────────────────────────────

    /**
     * Adds a subordinate soul below an owner in the hierarchy tree.
     */
    public void addSubordinateSoul(UUID ownerUuid, UUID subordinateUuid) {
        subordinateSouls.computeIfAbsent(ownerUuid, k -> new java.util.ArrayList<>()).add(subordinateUuid);
        setDirty();
    }

    /**
     * Removes a subordinate soul from an owner's subordinate list.
     */
    public void removeSubordinateSoul(UUID ownerUuid, UUID subordinateUuid) {
        java.util.List<UUID> subs = subordinateSouls.get(ownerUuid);
        if (subs != null) {
            subs.remove(subordinateUuid);
            if (subs.isEmpty()) {
                subordinateSouls.remove(ownerUuid);
            }
            setDirty();
        }
    }

    /**
     * Gets all subordinate souls of an owner.
     */
    public java.util.List<UUID> getSubordinateSouls(UUID ownerUuid) {
        // Returns the stored list when present; the empty fallback is immutable.
        return subordinateSouls.getOrDefault(ownerUuid, java.util.List.of());
    }

    /**
     * Checks if one owner has authority over another's soul (directly or through hierarchy).
     */
    public boolean hasAuthorityOver(UUID potentialOwner, UUID target) {
        // Direct ownership
        UUID directOwner = getSoulOwner(target);
        // Checks one level only: the direct owner of target, or target listed directly under
        // potentialOwner; subordinates of subordinates are not followed.
        if (directOwner != null && directOwner.equals(potentialOwner)) return true;
        // Check subordinates
        java.util.List<UUID> subs = subordinateSouls.get(potentialOwner);
        if (subs != null && subs.contains(target)) return true;
        return false;
    }

    // ─── Inventory Views ────────────────────────────────────

    /**
     * Registers that viewerUUID is currently viewing targetUUID's inventory.
     */
    public void registerInventoryView(UUID viewerUuid, UUID targetUuid) {
        // Views are not saved, so they are cleared when the server restarts.
        activeInventoryViews.put(viewerUuid, targetUuid);
        setDirty();
    }

    /**
     * Unregisters an inventory view.
     */
    public void unregisterInventoryView(UUID viewerUuid) {
        activeInventoryViews.remove(viewerUuid);
        setDirty();
    }

    /**
     * Returns the player whose inventory the given viewer is looking at, or null.
     */
    @Nullable
    public UUID getInventoryViewTarget(UUID viewerUuid) {
        return activeInventoryViews.get(viewerUuid);
    }

    /**
     * Returns all viewers currently viewing the target's inventory.
     */
    public java.util.List<UUID> getViewersOf(UUID targetUuid) {
        java.util.List<UUID> viewers = new java.util.ArrayList<>();
        for (Map.Entry<UUID, UUID> entry : activeInventoryViews.entrySet()) {
            if (entry.getValue().equals(targetUuid)) {
                viewers.add(entry.getKey());
            }
        }
        return viewers;
    }

    // ─── Deal Expiration ───────────────────────────────────

    public void checkExpiredDeals(ServerLevel level) {
        long now = System.currentTimeMillis() / 1000L;
        // Iterates a snapshot so status updates never touch the map being walked.
        List<DealEntry> allDeals = List.copyOf(deals.values());
        for (DealEntry entry : allDeals) {
            // Only "active" deals expire; "accepted" deals are left even when past expiresAt.
            // Times are in seconds, and expiresAt 0 means never, e.g. expiresAt 1000 expires once
            // now reaches 1000.
            if ("active".equals(entry.status()) && entry.expiresAt() > 0 && now >= entry.expiresAt()) {
                // The overload without a level is used, so deal files are not rewritten when a
                // deal expires.
                updateDealStatus(entry.dealUuid(), "expired");
                DealManager.removeDealEffects(level, entry);
                TRNightmare.LOGGER.info("Deal {} expired automatically", entry.dealUuid());
            }
        }
    }

    // ─── Character Reset Breaks Deals ──────────────────────

    public void breakAllPlayerDeals(ServerLevel level, UUID playerUuid) {
        // Deals with status "active" or "accepted" are the ones broken.
        List<DealEntry> playerActiveDeals = getActiveDealsForPlayer(playerUuid);
        for (DealEntry entry : playerActiveDeals) {
            updateDealStatus(entry.dealUuid(), "broken");
            // soulForfeits keeps one deal per player, so with several active deals the last one
            // broken is the one recorded.
            markSoulForfeit(playerUuid, entry.dealUuid());
            TRNightmare.LOGGER.warn("Deal {} broken due to character reset of {}", entry.dealUuid(), playerUuid);
        }
    }

    // ─── Deal Maker Whitelist ────────────────────────────────

    /**
     * Adds a player to the Deal Maker skill whitelist.
     * @return true if added, false if already present
     */
    public boolean addDealMakerWhitelist(UUID playerUuid) {
        // A Set, so adding a present player returns false and does not mark the data dirty.
        boolean added = dealMakerWhitelist.add(playerUuid);
        if (added) {
            setDirty();
        }
        return added;
    }

    /**
     * Removes a player from the Deal Maker whitelist.
     * @return true if removed, false if not present
     */
    public boolean removeDealMakerWhitelist(UUID playerUuid) {
        boolean removed = dealMakerWhitelist.remove(playerUuid);
        if (removed) {
            setDirty();
        }
        return removed;
    }

    /**
     * Checks if a player is whitelisted for Deal Maker.
     */
    public boolean isDealMakerWhitelisted(UUID playerUuid) {
        return dealMakerWhitelist.contains(playerUuid);
    }

    /**
     * Returns the full Deal Maker whitelist.
     */
    public Set<UUID> getDealMakerWhitelist() {
        // A read-only view that still reflects later whitelist changes.
        return Collections.unmodifiableSet(dealMakerWhitelist);
    }

    /**
     * Returns the number of whitelisted players who are currently online with Deal Maker.
     */
    public int countActiveDealMakerUsers(MinecraftServer server) {
        int count = 0;
        for (UUID whitelisted : dealMakerWhitelist) {
            // Only online players are counted; offline whitelisted players add nothing.
            ServerPlayer player = server.getPlayerList().getPlayer(whitelisted);
            if (player != null) {
                ManasSkill dealMaker = SkillAPI.getSkillRegistry()
                        .get(ResourceLocation.fromNamespaceAndPath("trnightmare", "deal_maker"));
                // If the skill is not registered, no player is counted and the result is 0.
                if (dealMaker != null && SkillUtils.hasSkill(player, dealMaker)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Sets a player's elemental affinity for Deal Maker. */
    public void setDealMakerElement(UUID playerUuid, String elementId) {
        dealMakerElements.put(playerUuid, elementId);
        setDirty();
    }

    /** Removes a player's elemental affinity. */
    public void removeDealMakerElement(UUID playerUuid) {
        dealMakerElements.remove(playerUuid);
        setDirty();
    }

    /** Returns the player's elemental affinity, or null if none set. */
    @Nullable
    public String getDealMakerElement(UUID playerUuid) {
        return dealMakerElements.get(playerUuid);
    }
}
