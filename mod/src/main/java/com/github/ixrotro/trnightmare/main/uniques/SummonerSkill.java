/*
 * Keeps a list of marked living entities in the instance tag and moves them to and from the owner.
 * A sneaking press marks the entity the player aims at, a plain press opens a menu of marks, and
 * holding sends the nearest marked entity back to its recorded spot and forgets it. A summon from
 * the menu first records where the entity stands, then teleports it beside the player. All list
 * changes go through getEntries and saveEntries, which use a compound keyed by UUID with an order
 * field.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.menu.SummonerMenu;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SummonerSkill extends Skill {
    /**
     * Compound under the skill tag that holds one sub-compound per marked entity, keyed by UUID
     * string.
     */
    private static final String TAG_SUMMON_ENTRIES = "summoner_entries";
    /**
     * Radius in blocks of the search for a landing spot around the player. It is separate from the
     * configured targeting range.
     */
    private static final int DEFAULT_SUMMON_RANGE = 16;
    private static final int MAX_ENTRIES = 12;
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/extra/extemplate.png");

    public SummonerSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Reads the registry on every call without caching. A missing config or section yields a fresh
     * default object, so callers never get null.
     */
    private static NightmareUniqueSkillConfig.Summoner cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        if (root == null || root.Summoner == null) return new NightmareUniqueSkillConfig.Summoner();
        return root.Summoner;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return 0;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.summoner.mode.summon");
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Replaces any stored compound with an empty one.
        saveEntries(instance, new ArrayList<>());
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only a server-side player goes further; other entities and client calls do nothing.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;

        if (player.isShiftKeyDown()) {
            addTargetToMenu(instance, player);
            return;
        }

        openSummonMenu(player, instance);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returns false for non-players or the client side. Otherwise it returns true, including
        // on later ticks where nothing is done.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return false;

        // Banish only once, at the start of the hold
        if (heldTicks > 1) return true;

        banishNearest(player, instance);
        return true;
    }

    public static void addTargetToMenu(ManasSkillInstance instance, ServerPlayer player) {
        // Aims within the configured summonRange. A miss, or the player themself, gives a message
        // and leaves the list unchanged.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, cfg().summonRange, false);

        if (target == null || target == player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.no_target"), true);
            return;
        }

        List<SummonerMenu.SummonEntry> entries = getEntries(instance);

        // The limit is at least 1 even when the config holds 0 or less. The oldest entry sits at
        // index 0. The eviction only persists when the new entry is saved, so a duplicate target
        // leaves the list unchanged.
        if (entries.size() >= Math.max(1, cfg().maxSummonEntries)) entries.remove(0);
        // Duplicates are matched by UUID string, so one entity cannot be marked twice.
        if (entries.stream().anyMatch(entry -> entry.getUuid().equals(target.getUUID().toString()))) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.already_added", target.getName()), true);
            return;
        }

        // Example: with a limit of 3 and marks A, B, C, marking D drops A and saves B, C, D with
        // orders 0, 1, 2.
        SummonerMenu.SummonEntry entry = createEntry(target);
        entries.add(entry);
        saveEntries(instance, entries);
        player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.added", target.getName()), true);
    }

    public static void summonFromMenu(ServerPlayer player, ManasSkillInstance instance, SummonerMenu.SummonEntry entry) {
        if (instance == null || entry == null) return;

        Optional<LivingEntity> targetOpt = findEntity(player, entry.getUuid());
        // An entity not found in any server level has its entry removed by UUID.
        if (targetOpt.isEmpty()) {
            List<SummonerMenu.SummonEntry> entries = getEntries(instance);
            entries.removeIf(candidate -> candidate.getUuid().equals(entry.getUuid()));
            saveEntries(instance, entries);
            player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.target_missing"), true);
            return;
        }

        LivingEntity target = targetOpt.get();
        // Returns before any entry changes when the target is the player.
        if (target == player) return;

        // The entry takes the target's current dimension and position, so a later banish returns
        // it here rather than to where it was first marked.
        entry.setDimension(target.level().dimension().location().toString());
        entry.setX(target.getX());
        entry.setY(target.getY());
        entry.setZ(target.getZ());
        updateEntry(instance, entry);

        // The target always moves into the player's level, whatever level it was in.
        BlockPos summonPos = findSummonPosition(player, target);
        double summonX = summonPos.getX() + 0.5;
        // Lands on the found position, centred on the block.
        double summonY = summonPos.getY();
        double summonZ = summonPos.getZ() + 0.5;

        target.teleportTo((ServerLevel) player.level(), summonX, summonY, summonZ, Set.of(), target.getYRot(), target.getXRot());
        player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.summoned", target.getName()), true);
    }

    public static void banishNearest(ServerPlayer player, ManasSkillInstance instance) {
        List<SummonerMenu.SummonEntry> entries = getEntries(instance);
        if (entries.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.none"), true);
            return;
        }

        // Scores each entry by its entity's distance to the player. Unresolved entries score
        // Double.MAX_VALUE, so one is picked only when none resolve, and the first in list order
        // wins a tie.
        Optional<SummonerMenu.SummonEntry> targetEntryOpt = entries.stream()
                .filter(candidate -> candidate != null && candidate.getUuid() != null)
                .min(Comparator.comparingDouble(candidate -> {
                    Optional<LivingEntity> resolved = findEntity(player, candidate.getUuid());
                    return resolved.map(target -> (double) target.distanceTo(player)).orElse(Double.MAX_VALUE);
                }));

        if (targetEntryOpt.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.none"), true);
            return;
        }

        SummonerMenu.SummonEntry entry = targetEntryOpt.get();
        // Second lookup of the winner. If nothing resolved, the chosen entry is dropped as
        // missing.
        Optional<LivingEntity> targetOpt = findEntity(player, entry.getUuid());
        if (targetOpt.isEmpty()) {
            entries.removeIf(candidate -> candidate.getUuid().equals(entry.getUuid()));
            saveEntries(instance, entries);
            player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.target_missing"), true);
            return;
        }

        LivingEntity target = targetOpt.get();
        // The recorded dimension id is turned back into a level key. An unknown level falls back
        // to the player's level, with the recorded coordinates kept.
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(entry.getDimension()));
        Level destinationLevel = player.server.getLevel(dimension);
        if (destinationLevel == null) destinationLevel = player.level();

        if (destinationLevel instanceof ServerLevel destination) {
            target.teleportTo(destination, entry.getX(), entry.getY(), entry.getZ(), Set.of(), target.getYRot(), target.getXRot());
            player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.banished", target.getName()), true);
        }

        // The entry is removed either way, so the entity must be marked again before it can be
        // summoned.
        entries.removeIf(candidate -> candidate.getUuid().equals(entry.getUuid()));
        saveEntries(instance, entries);
    }

    private static void openSummonMenu(ServerPlayer player, ManasSkillInstance instance) {
        List<SummonerMenu.SummonEntry> entries = getEntries(instance);
        if (entries.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.none"), true);
            return;
        }

        // The server-side menu and the buffer sent to the client share the list read when the key
        // was pressed.
        player.openMenu(
                new SimpleMenuProvider(
                        (syncId, inv, p) -> new SummonerMenu(syncId, inv, entries, instance),
                        Component.translatable("trnightmare.skill.summoner.menu")
                ),
                (RegistryFriendlyByteBuf buf) -> SummonerMenu.writeOpenBuffer(buf, entries)
        );
    }

    /**
     * Replaces the entry with the same UUID in its slot, keeping its order, or appends it when
     * none matches. The whole list is then saved again.
     */
    private static void updateEntry(ManasSkillInstance instance, SummonerMenu.SummonEntry entry) {
        List<SummonerMenu.SummonEntry> entries = getEntries(instance);
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getUuid().equals(entry.getUuid())) {
                entries.set(i, entry);
                saveEntries(instance, entries);
                return;
            }
        }
        entries.add(entry);
        saveEntries(instance, entries);
    }

    /**
     * Builds a new list on each call, so edits persist only through saveEntries. Keys sorted by
     * order give back the insertion order, and a missing compound gives an empty list.
     */
    private static List<SummonerMenu.SummonEntry> getEntries(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag entriesTag = tag.getCompound(TAG_SUMMON_ENTRIES);
        List<SummonerMenu.SummonEntry> entries = new ArrayList<>();

        List<String> keys = new ArrayList<>(entriesTag.getAllKeys());
        keys.sort(Comparator.comparingInt(key -> entriesTag.getCompound(key).getInt("order")));
        for (String uuid : keys) {
            CompoundTag entryTag = entriesTag.getCompound(uuid);
            entries.add(new SummonerMenu.SummonEntry(entryTag.getString("uuid"), entryTag.getString("name"), entryTag.getString("entityType"), entryTag.getString("dimension"), entryTag.getDouble("x"), entryTag.getDouble("y"), entryTag.getDouble("z")));
        }

        return entries;
    }

    /**
     * Rebuilds the compound from the list and replaces the old one, so removed entries vanish.
     * Each order is the compound's size before the put, so three entries get 0, 1 and 2.
     */
    private static void saveEntries(ManasSkillInstance instance, List<SummonerMenu.SummonEntry> entries) {
        CompoundTag entriesTag = new CompoundTag();
        for (SummonerMenu.SummonEntry entry : entries) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putString("uuid", entry.getUuid());
            entryTag.putString("name", entry.getName());
            entryTag.putString("entityType", entry.getEntityType());
            entryTag.putString("dimension", entry.getDimension());
            entryTag.putDouble("x", entry.getX());
            entryTag.putDouble("y", entry.getY());
            entryTag.putDouble("z", entry.getZ());
            entryTag.putInt("order", entriesTag.size());
            entriesTag.put(entry.getUuid(), entryTag);
        }
        instance.getOrCreateTag().put(TAG_SUMMON_ENTRIES, entriesTag);
    }

    /**
     * Snapshot of UUID, display name, registry type id, dimension id and position. The position is
     * where banish sends the entity unless a summon updates it.
     */
    private static SummonerMenu.SummonEntry createEntry(LivingEntity entity) {
        return new SummonerMenu.SummonEntry(
                entity.getUUID().toString(),
                entity.getName().getString(),
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                entity.level().dimension().location().toString(),
                entity.getX(),
                entity.getY(),
                entity.getZ()
        );
    }

    /**
     * An invalid UUID string gives an empty result instead of throwing. Every server level is
     * searched, and the first living entity with that UUID is returned; a non-living one is
     * skipped.
     */
    private static Optional<LivingEntity> findEntity(ServerPlayer player, String uuid) {
        try {
            UUID targetId = UUID.fromString(uuid);
            if (player.server == null) return Optional.empty();
            for (ServerLevel level : player.server.getAllLevels()) {
                Entity entity = level.getEntity(targetId);
                if (entity instanceof LivingEntity living) return Optional.of(living);
            }
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Scans square rings around the player's block at the player's height. Radius 0 is the
     * player's block, and ring r has 8r cells, e.g. 8 at radius 1. The first cell passing
     * canStandAt wins; otherwise the player's own block is used.
     */
    private static BlockPos findSummonPosition(ServerPlayer player, LivingEntity target) {
        BlockPos base = player.blockPosition();
        for (int radius = 0; radius <= DEFAULT_SUMMON_RANGE; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Interior cells were already tried at a smaller radius.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    BlockPos candidate = base.offset(dx, 0, dz);
                    if (canStandAt(player.level(), candidate, target)) return candidate;
                }
            }
        }
        return base;
    }

    private static boolean canStandAt(Level level, BlockPos pos, LivingEntity target) {
        BlockPos floor = pos.below();
        BlockState floorState = level.getBlockState(floor);
        BlockState standingState = level.getBlockState(pos);
        BlockState aboveState = level.getBlockState(pos.above());
        // Needs a non-air floor and air at the spot and the block above. The last test shifts the
        // target's box onto the block centre and needs its centre under two blocks up. For a box
        // starting at the feet, that means under 4 tall: a height of 1.8 gives a centre 0.9 up.
        return !floorState.isAir()
                && standingState.isAir()
                && aboveState.isAir()
                && target.getBoundingBox().move(pos.getX() + 0.5 - target.getX(), pos.getY() - target.getY(), pos.getZ() + 0.5 - target.getZ()).getCenter().y < pos.getY() + 2;
    }

    @Nullable
    @Override
    public MutableComponent getName() {
        return Component.translatable("trnightmare.skill.summoner");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.summoner.description");
    }
}
