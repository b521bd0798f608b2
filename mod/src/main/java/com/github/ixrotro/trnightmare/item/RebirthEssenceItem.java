/*
 * Revives a creature or player recorded in the stack's custom data, spending the caster's
 * magicules to do it. trigger ray-casts from the player, aims at the block space beside the face
 * that was hit, and on the server calls reviveSubordinate. Only when that call returns true does
 * trigger emit the place event, award the use stat, play the sound and empty the stack.
 * reviveSubordinate picks its branch by whether a playerUUID key is present: mobs are recreated
 * from the stored entity type and bucket entity data, while players must be online and are moved
 * and restored from recorded values.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.ability.skill.extra.RebirthHelper;

import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.NonNull;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

public class RebirthEssenceItem extends Item {
    public RebirthEssenceItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack itemStack, TooltipContext tooltipContext, List<Component> list, TooltipFlag tooltipFlag) {
        // When storedAP is above zero the record shows magicules and aura; otherwise it shows
        // stored EP. Missing keys read as 0.
        if (itemStack.has(DataComponents.CUSTOM_DATA)) {
            CompoundTag tag = Objects.requireNonNull(itemStack.get(DataComponents.CUSTOM_DATA)).getUnsafe();
            if (tag.getDouble("storedAP") > 0) {
                list.add(Component.translatable("trnightmare.rebirth.magicules", tag.getDouble("storedMP")).withStyle(ChatFormatting.GOLD));
                list.add(Component.translatable("trnightmare.rebirth.aura", tag.getDouble("storedAP")).withStyle(ChatFormatting.GOLD));
            } else {
                list.add(Component.translatable("tensura.main_menu.existence_points", tag.getDouble("storedEP")).withStyle(ChatFormatting.GRAY));
            }
            list.add(Component.translatable("tensura.main_menu.health", tag.getDouble("recordedHP")).withStyle(ChatFormatting.GRAY));
            list.add(Component.translatable("tensura.main_menu.spiritual_health", tag.getDouble("recordedSHP")).withStyle(ChatFormatting.GRAY));
        }
    }

    protected void playEmptySound(@Nullable Player player, LevelAccessor level, BlockPos blockPos) {
        level.playSound(player, blockPos, TensuraSoundEvents.BUFF_ACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }

    /**
     * Returns true only when an entity was added or a player was restored; a failed magicule
     * payment returns false before anything is placed, so the caller keeps the stack.
     */
    private boolean reviveSubordinate(ServerLevel serverLevel, ItemStack stack, BlockPos pos, Player caster) {
        // An empty tag is used when the stack has no custom data.
        CompoundTag tag =
                stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        boolean isPlayer = false;
        // Check if the resurrected one is a player
        if (tag != null) if (tag.contains("playerUUID")) isPlayer = true;

        if (!isPlayer) {
            if (stack.has(DataComponents.CUSTOM_DATA) && tag != null) {
                ResourceLocation typeID = ResourceLocation.tryParse(tag.getString("EntityType"));
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(typeID);
                // The entity is created at pos with the bucket spawn type before its data is
                // loaded; the cost is charged only when the created entity is living.
                Entity entity = type.create(serverLevel, null, pos, MobSpawnType.BUCKET, true, false);
                if (entity instanceof LivingEntity living) {
                    double rebirthEpCost = RebirthHelper.getStoredRebirthEp(tag, living);
                    if (!RebirthHelper.spendRebirthMagicule(caster, rebirthEpCost)) {
                        return false;
                    }
                }
                if (entity != null) {
                    // Loading restores the saved entity data, including its saved position, so
                    // moveTo afterwards is what places it at the target block.
                    entity.load(stack.getOrDefault(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY).copyTag());
                    entity.moveTo(pos, entity.getYRot(), entity.getXRot());
                    // The entity gets 80 ticks (4 seconds) of damage immunity, and a living entity
                    // is set to full health whatever its stored values were.
                    entity.invulnerableTime = 80;
                    if (entity instanceof LivingEntity m) {
                        m.setHealth(m.getMaxHealth());
                        RebirthHelper.markRebirthed(m);
                    }

                    serverLevel.addFreshEntity(entity);

                    return true;
                }
            }
        } else if (stack.has(DataComponents.CUSTOM_DATA) && tag != null) {
            PlayerList players = serverLevel.getServer().getPlayerList();
            UUID target = tag.getUUID("playerUUID");
            // The target must be online; an offline player falls through to false and nothing is
            // charged.
            if (players.getPlayers().stream().map(Entity::getUUID).anyMatch(id -> id.equals(target))) {
                ServerPlayer sPlayer = players.getPlayer(target);
                if (sPlayer != null) {
                    double rebirthEpCost = RebirthHelper.getStoredRebirthEp(tag, sPlayer);
                    if (!RebirthHelper.spendRebirthMagicule(caster, rebirthEpCost)) {
                        return false;
                    }
                    // The player is moved into the caster's level at the integer corner
                    // coordinates of the target block.
                    sPlayer.teleportTo(serverLevel, pos.getX(), pos.getY(), pos.getZ(),
                            sPlayer.getYRot(), sPlayer.getXRot());
                    sPlayer.invulnerableTime = 80;
                    // Survival mode is set, then health, spiritual health and maximum magicule and
                    // aura are taken from the stored record rather than reset to full.
                    sPlayer.setGameMode(GameType.SURVIVAL);
                    sPlayer.setHealth((float) tag.getDouble("recordedHP"));
                    TensuraStorages.getExistenceFrom(sPlayer).setSpiritualHealth(tag.getDouble("recordedSHP"));
                    EnergyHelper.setMaxMagicule(sPlayer, tag.getDouble("storedMP"));
                    EnergyHelper.setMaxAura(sPlayer, tag.getDouble("storedAP"));

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing on the client, when the ray misses a block, or when the player may not interact
     * with or use items at the target position.
     */
    public void trigger(@NonNull Level level, Player player, @NonNull InteractionHand hand) {
        if (hand == null) {
            throw new NullPointerException("hand is marked non-null but is null");
        }
        if (level == null) {
            throw new NullPointerException("level is marked non-null but is null");
        }
        if (hand == null) {
            throw new NullPointerException("hand is marked non-null but is null");
        }
        ItemStack held = player.getItemInHand(hand);
        // Fluids are ignored, so the ray passes through water to the block behind it.
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE);
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = hit.getBlockPos();
            Direction direction = hit.getDirection();
            BlockPos relative = pos.relative(direction);
            if (level.mayInteract(player, pos) && player.mayUseItemAt(relative, direction, held)) {
                if (level instanceof ServerLevel serverLevel) {
                    if (reviveSubordinate(serverLevel, held, relative, player)) {
                        level.gameEvent(player, GameEvent.ENTITY_PLACE, relative);
                        player.awardStat(Stats.ITEM_USED.get(this));
                        this.playEmptySound(player, level, relative);
                        // Setting the count to 0 uses up the whole stack, not just one item.
                        held.setCount(0);
                    }
                }
            }
        }
    }
}
