/*
 * Space magic that works as a per-skill-instance spatial storage. While it sits in a slot, each
 * server tick pulls nearby items into its container. Releasing after the cast time opens the
 * storage screen. Containers are rebuilt from the instance's "SpatialStorage" NBT list with the
 * configured slot count and a stack size that rises on mastery. saveContainer writes them back to
 * both the tag and the cache. Mastering the vault teaches Spatial Sorter, and learning it needs
 * Tensura's spatial_storage and molecular_manipulation mastered.
 */
package com.github.ixrotro.trnightmare.ability.magic.spatial;

import com.github.ixrotro.trnightmare.registry.NightmareAspectualMagics;
import com.google.common.collect.MapMaker;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.config.ability.magic.AspectualMagicConfig;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class SpatialVaultMagic extends AspectualMagic implements ISpatialStorage {
    private static final int CAST_TIME = 80;
    private static final double ITEM_PULL_RADIUS = 6.0D;
    // Containers per skill instance; rebuilt when the configured slot count or stack size no longer matches.
    private static final Map<ManasSkillInstance, SpatialStorageContainer> STORAGE_CACHE = new MapMaker().weakKeys().makeMap();

    public SpatialVaultMagic() {
        super(AspectualMagic.AspectualType.SPACE);
    }

    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    /**
     * A mastered vault opens instantly, with 0 cast ticks, and otherwise needs 80.
     */
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        return isVaultMastered(instance) ? 0 : CAST_TIME;
    }

    /**
     * This value is also the threshold isVaultMastered compares mastery against.
     */
    public int getMaxMastery() {
        return MAGIC_CONFIG.AspectualMagic.masteryHigh;
    }

    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return (isMasteredSkill(entity, ResourceLocation.fromNamespaceAndPath("tensura", "spatial_storage")) && isMasteredSkill(entity, ResourceLocation.fromNamespaceAndPath("tensura", "molecular_manipulation")));
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return isInSlot(entity, instance);
    }

    /**
     * Storage is fetched through the cache every tick. The tag is only rewritten and the instance
     * only marked dirty when absorbNearbyItems reports a change, which keeps idle ticks cheap.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) entity;
        SpatialStorageContainer storage = getSpatialStorageForEntity(instance, player, player.registryAccess());
        boolean changed = SpatialStorageTransferHelper.absorbNearbyItems(player, storage, ITEM_PULL_RADIUS);
        if (changed) {
            saveContainer(instance, (LivingEntity) player, storage);
        }
    }

    public void onRelease(ManasSkillInstance instance, @NotNull LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (heldTicks < getCastingTime(instance, entity)) return;
        if (!(entity instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) entity;
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
        openSpatialStorage(player, instance);
        // The entity is already known to be a ServerPlayer here, so this branch always runs.
        if (entity instanceof Player) {
            Player playerEntity = (Player) entity;
            playerEntity.displayClientMessage(Component.translatable("trnightmare.magic.spatial_vault.cast"), true);
        }
        instance.addMasteryPoint(entity);
    }

    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // Slot count comes straight from config, and stack size depends on mastery. Suppose slots
        // are configured at 27: a cached 27-slot container is reused until mastery switches the
        // stack size from spatialStack to spatialStackMastered, and then a new one is built.
        AspectualMagicConfig.SpatialStorage config = getSpatialStorageConfig();
        int expectedSlots = config.spatialSlots;
        int expectedStack = getStorageStackSize(instance, config);
        SpatialStorageContainer cached = STORAGE_CACHE.get(instance);
        if (cached != null && cached.getContainerSize() == expectedSlots && cached.getMaxStackSize() == expectedStack) {
            return cached;
        }
        // The replacement takes its contents only from the last saved tag, not from the cached
        // container it replaces.
        SpatialStorageContainer container = createStorageContainer(instance, provider, expectedSlots, expectedStack);
        STORAGE_CACHE.put(instance, container);
        return container;
    }

    public void saveContainer(ManasSkillInstance instance, LivingEntity entity, SpatialStorageContainer container) {
        // The tag is updated first, then the cache, and markDirty flags the instance as changed so
        // the new tag is picked up.
        instance.getOrCreateTag().put("SpatialStorage", container.createTag(entity.registryAccess()));
        STORAGE_CACHE.put(instance, container);
        instance.markDirty();
    }

    /**
     * These overrides only forward to the ISpatialStorage defaults.
     */
    public void openSpatialStoragePage(ServerPlayer player, LivingEntity opener, ManasSkillInstance instance, int page) {
        ISpatialStorage.super.openSpatialStoragePage(player, opener, instance, page);
    }

    public boolean addItemToSpatialStorage(ManasSkillInstance instance, LivingEntity entity, ItemStack stack) {
        return ISpatialStorage.super.addItemToSpatialStorage(instance, entity, stack);
    }

    public void setItemInSpatialStorage(ManasSkillInstance instance, LivingEntity entity, ItemStack stack, int slot) {
        ISpatialStorage.super.setItemInSpatialStorage(instance, entity, stack, slot);
    }

    public void moveItemsToSpatialStorage(ManasSkillInstance targetInstance, ManasSkillInstance sourceInstance, LivingEntity entity, boolean shift) {
        ISpatialStorage.super.moveItemsToSpatialStorage(targetInstance, sourceInstance, entity, shift);
    }

    public void dropAllItems(ManasSkillInstance instance, Player player) {
        ISpatialStorage.super.dropAllItems(instance, player);
    }

    /**
     * Sub-instances are ignored, and Spatial Sorter is taught only when the entity doesn't have it
     * yet, so mastering again won't add a duplicate.
     */
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.isSubInstance()) return;
        if (SkillAPI.getSkillsFrom(entity).getSkill((ManasSkill) NightmareAspectualMagics.SPATIAL_SORTER.get()).isEmpty()) SkillHelper.learnSkill(entity, NightmareAspectualMagics.SPATIAL_SORTER.get().createLearningInstance(entity));
    }

    /**
     * The entity is ignored, and every caller gets the same per-instance container.
     */
    public SpatialStorageContainer getSpatialStorageForEntity(ManasSkillInstance instance, LivingEntity entity, HolderLookup.Provider provider) {
        return getSpatialStorage(instance, provider);
    }

    private SpatialStorageContainer createStorageContainer(ManasSkillInstance instance, HolderLookup.Provider provider, int expectedSlots, int expectedStack) {
        SpatialStorageContainer container = new SpatialStorageContainer(expectedSlots, expectedStack);
        // Type 10 is the NBT compound tag id. A missing key yields an empty list, so a new
        // instance starts with an empty container.
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return container;
    }

    private int getStorageStackSize(ManasSkillInstance instance, AspectualMagicConfig.SpatialStorage config) {
        return isVaultMastered(instance) ? config.spatialStackMastered : config.spatialStack;
    }

    private static AspectualMagicConfig.SpatialStorage getSpatialStorageConfig() {
        AspectualMagicConfig config = ConfigRegistry.getConfig(AspectualMagicConfig.class);
        // When the registry gives no config or no SpatialStorage section, defaults from a freshly
        // constructed section are used instead of failing.
        if (config == null || config.SpatialStorage == null) return new AspectualMagicConfig.SpatialStorage();
        return config.SpatialStorage;
    }

    private boolean isVaultMastered(ManasSkillInstance instance) {
        return (instance.getMastery() >= getMaxMastery());
    }

    /**
     * A missing skill counts as not mastered.
     */
    private static boolean isMasteredSkill(LivingEntity entity, ResourceLocation skillId) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skillId).map(skill -> skill.isMastered(entity)).orElse(false);
    }
}
