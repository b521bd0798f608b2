// Stand-in for Tensura's ISpatialStorage: a skill that keeps items in a spatial storage saved in its instance tag.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface ISpatialStorage {
    String TAG = "SpatialStorage";

    default SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider registries) {
        SpatialStorageContainer container = new SpatialStorageContainer(81, 999);
        container.fromTag(instance.getOrCreateTag().getList(TAG, 10), registries);
        return container;
    }

    default void saveContainer(ManasSkillInstance instance, LivingEntity entity, SpatialStorageContainer container) {
        instance.getOrCreateTag().put(TAG, container.createTag(entity.registryAccess()));
        instance.markDirty();
    }

    /** Opening needs a client; the stand-in only makes sure the storage exists. */
    default void openSpatialStorage(LivingEntity entity, ManasSkillInstance instance) { getSpatialStorage(instance, entity.registryAccess()); }
    default void openSpatialStoragePage(ServerPlayer player, LivingEntity opener, ManasSkillInstance instance, int page) { openSpatialStorage(opener, instance); }

    default boolean addItemToSpatialStorage(ManasSkillInstance instance, LivingEntity entity, ItemStack stack) {
        SpatialStorageContainer container = getSpatialStorage(instance, entity.registryAccess());
        ItemStack rest = container.addItem(stack);
        saveContainer(instance, entity, container);
        return rest.getCount() < stack.getCount();
    }

    default void setItemInSpatialStorage(ManasSkillInstance instance, LivingEntity entity, ItemStack stack, int slot) {
        SpatialStorageContainer container = getSpatialStorage(instance, entity.registryAccess());
        container.setItem(slot, stack);
        saveContainer(instance, entity, container);
    }

    /** Moves every stack of {@code source}'s storage into {@code target}'s. */
    default void moveItemsToSpatialStorage(ManasSkillInstance target, ManasSkillInstance source, LivingEntity entity, boolean all) {
        SpatialStorageContainer from = getSpatialStorage(source, entity.registryAccess()), to = getSpatialStorage(target, entity.registryAccess());
        for (int i = 0; i < from.getContainerSize(); i++) from.setItem(i, to.addItem(from.getItem(i)));
        saveContainer(source, entity, from);
        saveContainer(target, entity, to);
    }

    default void dropAllItems(ManasSkillInstance instance, Player player) {
        SpatialStorageContainer container = getSpatialStorage(instance, player.registryAccess());
        for (int i = 0; i < container.getContainerSize(); i++) if (!container.getItem(i).isEmpty()) player.drop(container.getItem(i), false);
        container.clearContent();
        saveContainer(instance, player, container);
    }
}
