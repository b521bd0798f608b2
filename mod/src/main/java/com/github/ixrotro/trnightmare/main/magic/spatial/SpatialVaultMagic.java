/*
 * Space-aspect spell that is also a spatial storage: the container's contents live in the skill
 * instance tag under "SpatialStorage", with a weak-keyed in-memory cache per instance. While the
 * skill sits in a slot, each server tick pulls items within 6 blocks into the container and saves
 * only when something was absorbed. Releasing after the cast time (0 once mastered, 80 before)
 * opens the storage screen and grants mastery. getSpatialStorage rebuilds the container from the
 * tag whenever the slot count or stack size in the config no longer matches the cached one.
 * Mastering the vault teaches Spatial Sorter if it is not already known.
 */
package com.github.ixrotro.trnightmare.main.magic.spatial;

import com.github.ixrotro.trnightmare.ability.magic.spatial.SpatialStorageTransferHelper;

import com.github.ixrotro.trnightmare.registry.NightmareAspectualMagics;
import com.google.common.collect.MapMaker;

import io.github.manasmods.manascore.config.ConfigRegistry;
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
    private static final double ITEM_PULL_RADIUS = 6.0;
    /**
     * Guava weakKeys compares keys by identity and lets an entry vanish once its instance is no
     * longer reachable. A different instance object therefore misses the cache and reloads from
     * the tag.
     */
    private static final Map<ManasSkillInstance, SpatialStorageContainer> STORAGE_CACHE = new MapMaker().weakKeys().makeMap();

    public SpatialVaultMagic() {
        super(AspectualType.SPACE);
    }

    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        // A mastered vault opens instantly; before that, the full 80 ticks apply.
        return isVaultMastered(instance) ? 0 : CAST_TIME;
    }

    @Override
    public int getMaxMastery() {
        return MAGIC_CONFIG.AspectualMagic.masteryHigh;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Both Tensura skills must be learned and mastered; a missing skill counts as not
        // mastered.
        return isMasteredSkill(entity, ResourceLocation.fromNamespaceAndPath("tensura", "spatial_storage"))
                && isMasteredSkill(entity, ResourceLocation.fromNamespaceAndPath("tensura", "molecular_manipulation"));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking, and with it item pulling, happens only while isInSlot holds for this instance.
        return isInSlot(entity, instance);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player))
            return;

        SpatialStorageContainer storage = getSpatialStorageForEntity(instance, player, player.registryAccess());
        // Saving only on a true result avoids rewriting the tag and marking the instance dirty on
        // every tick.
        if (SpatialStorageTransferHelper.absorbNearbyItems(player, storage, ITEM_PULL_RADIUS)) {
            saveContainer(instance, player, storage);
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (heldTicks < getCastingTime(instance, entity))
            return;

        if (!(entity instanceof ServerPlayer player))
            return;

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75f, 1f);
        openSpatialStorage(player, instance);
        if (entity instanceof Player playerEntity) {
            playerEntity.displayClientMessage(Component.translatable("trnightmare.magic.spatial_vault.cast"), true);
        }
        instance.addMasteryPoint(entity);
    }

    @Override
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        AspectualMagicConfig.SpatialStorage config = getSpatialStorageConfig();
        int expectedSlots = config.spatialSlots;
        int expectedStack = getStorageStackSize(instance, config);
        SpatialStorageContainer cached = STORAGE_CACHE.get(instance);
        // For example, a cached container built with spatialStack goes stale once mastery switches
        // the expected size to spatialStackMastered. It is then rebuilt from the tag, so only
        // contents last written by saveContainer carry over.
        if (cached != null && cached.getContainerSize() == expectedSlots && cached.getMaxStackSize() == expectedStack) {
            return cached;
        }

        SpatialStorageContainer container = createStorageContainer(instance, provider, expectedSlots, expectedStack);
        STORAGE_CACHE.put(instance, container);
        return container;
    }

    @Override
    public void saveContainer(ManasSkillInstance instance, LivingEntity entity, SpatialStorageContainer container) {
        // The tag is written before the cache is updated, and markDirty flags the instance as
        // changed so the new contents are kept with it.
        instance.getOrCreateTag().put("SpatialStorage", container.createTag(entity.registryAccess()));
        STORAGE_CACHE.put(instance, container);
        instance.markDirty();
    }

    /**
     * This override and the four that follow forward directly to the ISpatialStorage default
     * methods.
     */
    @Override
    public void openSpatialStoragePage(ServerPlayer player, LivingEntity opener, ManasSkillInstance instance, int page) {
        ISpatialStorage.super.openSpatialStoragePage(player, opener, instance, page);
    }

    @Override
    public boolean addItemToSpatialStorage(ManasSkillInstance instance, LivingEntity entity, ItemStack stack) {
        return ISpatialStorage.super.addItemToSpatialStorage(instance, entity, stack);
    }

    @Override
    public void setItemInSpatialStorage(ManasSkillInstance instance, LivingEntity entity, ItemStack stack, int slot) {
        ISpatialStorage.super.setItemInSpatialStorage(instance, entity, stack, slot);
    }

    @Override
    public void moveItemsToSpatialStorage(ManasSkillInstance targetInstance, ManasSkillInstance sourceInstance, LivingEntity entity, boolean shift) {
        ISpatialStorage.super.moveItemsToSpatialStorage(targetInstance, sourceInstance, entity, shift);
    }

    @Override
    public void dropAllItems(ManasSkillInstance instance, Player player) {
        ISpatialStorage.super.dropAllItems(instance, player);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        // Sub-instances do not grant the follow-up spell; only the main instance does.
        if (instance.isSubInstance())
            return;

        // Spatial Sorter is learned only when the entity does not already have it, which prevents
        // a duplicate learn call.
        if (SkillAPI.getSkillsFrom(entity).getSkill(NightmareAspectualMagics.SPATIAL_SORTER.get()).isEmpty()) {
            SkillHelper.learnSkill(entity, NightmareAspectualMagics.SPATIAL_SORTER.get().createLearningInstance(entity));
        }
    }

    public SpatialStorageContainer getSpatialStorageForEntity(ManasSkillInstance instance, LivingEntity entity, HolderLookup.Provider provider) {
        return getSpatialStorage(instance, provider);
    }

    private SpatialStorageContainer createStorageContainer(ManasSkillInstance instance, HolderLookup.Provider provider, int expectedSlots, int expectedStack) {
        SpatialStorageContainer container = new SpatialStorageContainer(expectedSlots, expectedStack);
        // List element type 10 is the NBT compound tag, so each saved entry is read as a compound.
        // A missing key yields an empty list and thus an empty container.
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return container;
    }

    private int getStorageStackSize(ManasSkillInstance instance, AspectualMagicConfig.SpatialStorage config) {
        // Mastery alone decides which configured stack size applies.
        return isVaultMastered(instance) ? config.spatialStackMastered : config.spatialStack;
    }

    private static AspectualMagicConfig.SpatialStorage getSpatialStorageConfig() {
        AspectualMagicConfig config = ConfigRegistry.getConfig(AspectualMagicConfig.class);
        if (config != null && config.SpatialStorage != null) {
            return config.SpatialStorage;
        }

        // Falls back to a default-constructed config when the registry returns none or its
        // SpatialStorage section is null.
        return new AspectualMagicConfig.SpatialStorage();
    }

    private boolean isVaultMastered(ManasSkillInstance instance) {
        // Counts as mastered once mastery reaches the masteryHigh cap returned by getMaxMastery.
        return instance.getMastery() >= getMaxMastery();
    }

    private static boolean isMasteredSkill(LivingEntity entity, ResourceLocation skillId) {
        return SkillAPI.getSkillsFrom(entity)
                .getSkill(skillId)
                .map(skill -> skill.isMastered(entity))
                .orElse(false);
    }
}
