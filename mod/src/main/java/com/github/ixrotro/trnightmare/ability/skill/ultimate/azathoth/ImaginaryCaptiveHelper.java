/*
 * Lets a player inside an imaginary space release one stored shadow from a skill's Spatial Storage
 * as a live entity. tryReleaseCaptive checks the dimension, picks a spawn block and scans the
 * storage slots in order. It stops at the first shadow-storage item whose data spawns
 * successfully, clears that slot and saves the container. spawnShadow rebuilds the entity from the
 * EntityType id in the item's custom data. It loads the entity's state from bucket-entity data, or
 * from a ShadowData fallback.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth;

import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Releases a stored shadow from Spatial Storage as a placed entity.
 */
public final class ImaginaryCaptiveHelper {
    private ImaginaryCaptiveHelper() {
    }

    public static boolean tryReleaseCaptive(ServerPlayer player, ManasSkillInstance instance) {
        if (!NightmareDimensions.isImaginarySpace(player.level())) {
            player.sendSystemMessage(Component.translatable("trnightmare.azathoth.captive.not_in_space")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        BlockPos pos = resolveSpawnPos(player);
        if (pos == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.azathoth.captive.no_space")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // A skill without spatial storage returns false with no message to the player.
        if (!(instance.getSkill() instanceof ISpatialStorage storage)) {
            return false;
        }
        SpatialStorageContainer container = storage.getSpatialStorage(instance, player.registryAccess());
        // Slots are tried in index order. A shadow item that fails to spawn stays in place, and
        // scanning moves on to the next slot.
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (stack.isEmpty() || !stack.is(TensuraMaterialItems.SHADOW_STORAGE.get())) {
                continue;
            }
            if (spawnShadow(player.serverLevel(), stack, pos)) {
                // The slot is cleared and the container saved only after the entity has been
                // added, so a failed spawn loses no item.
                container.setItem(i, ItemStack.EMPTY);
                storage.saveContainer(instance, player, container);
                player.sendSystemMessage(Component.translatable("trnightmare.azathoth.captive.released")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                player.level().playSound(null, pos.getX(), pos.getY(), pos.getZ(),
                        SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.8F, 1.0F);
                return true;
            }
        }

        // Reached when no slot yields a spawnable shadow, including when shadow items exist but
        // every one fails.
        player.sendSystemMessage(Component.translatable("trnightmare.azathoth.captive.empty")
                .withStyle(ChatFormatting.GRAY));
        return false;
    }

    private static BlockPos resolveSpawnPos(ServerPlayer player) {
        // Casts an 8-block ray that ignores fluids and returns the block next to the hit face.
        // Looking at the top of a block at y=64 gives y=65. On a miss, the point 3 blocks along
        // the look direction from the eyes is used.
        HitResult hit = player.pick(8.0D, 0.0F, false);
        if (hit instanceof BlockHitResult blockHit && hit.getType() != HitResult.Type.MISS) {
            return blockHit.getBlockPos().relative(blockHit.getDirection());
        }
        Vec3 look = player.getEyePosition().add(player.getLookAngle().scale(3.0D));
        return BlockPos.containing(look);
    }

    private static boolean spawnShadow(ServerLevel level, ItemStack stack, BlockPos pos) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) {
            return false;
        }
        // A missing EntityType entry means the item cannot describe an entity, so it is treated as
        // a failed spawn.
        CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA).copyTag();
        if (!tag.contains("EntityType")) {
            return false;
        }
        ResourceLocation typeId = ResourceLocation.parse(tag.getString("EntityType"));
        // An unregistered type id gives false instead of throwing.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(typeId).orElse(null);
        if (type == null) {
            return false;
        }
        Entity shadow = type.create(level, null, pos, MobSpawnType.EVENT, true, false);
        if (shadow == null) {
            return false;
        }

        // Bucket-entity data takes priority. ShadowData is used only when that data is empty, and
        // with neither the entity keeps its freshly created state.
        CompoundTag entityTag = stack.getOrDefault(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY).copyTag();
        if (entityTag.isEmpty() && tag.contains("ShadowData")) {
            entityTag = tag.getCompound("ShadowData");
        }
        if (!entityTag.isEmpty()) {
            shadow.load(entityTag);
        }
        // The move runs after load, so any position saved in the entity data is replaced by the
        // block's centre. The loaded rotation is kept.
        shadow.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, shadow.getYRot(), shadow.getXRot());
        level.addFreshEntity(shadow);
        return true;
    }
}
