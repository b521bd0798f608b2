/*
 * Binds four Genesis-grade items to an owner and tracks whether the current holder matches that
 * owner. On each server tick, the player's held Genesis item gets genesis_guard engraved once and
 * the player's UUID stamped. Then its "Activated" flag is set from whether the holder is the owner
 * or a Tensura clone. The main hand is checked first, and the off hand only when the main hand
 * holds no Genesis item. All state lives in the stack's custom data, read and written through
 * ItemStackDataCompat. processGenesisItem runs the engraving step before the ownership step, so a
 * freshly engraved stack already carries its owner.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class GenesisGuardEnchantment implements IInherentEngrave {

    private GenesisGuardEnchantment() {
    }

    ///
    /// Methods
    ///

    public static Enchantment create() {
        // Targets durability-enchantable items and is active in any slot.
        return EngravingEnchantment.create("genesis_guard", ItemTags.DURABILITY_ENCHANTABLE, 10,
                EquipmentSlotGroup.ANY);
    }

    /**
     * Does nothing for items outside the Genesis set. The engraving and the owner stamp happen
     * only while the stack has no genesis_guard level. A stack that is already engraved keeps its
     * first owner even when someone else picks it up.
     */
    public static void applyGenesisGuard(ItemStack stack, LivingEntity entity) {
        boolean canApply = GenesisItems.GENESIS_GRADE_ITEMS.contains(stack.getItem());
        if (!canApply){
            return;
        }
        if (stack.getEnchantmentLevel(NightmareEngravements.GENESIS_GUARD) < 1){
            EngravingEnchantment.engrave(stack, NightmareEngravements.GENESIS_GUARD, 1);
            // A non-player entity gets the engraving but no owner. updateOwnerHolding can claim
            // the stack later.
            if (entity instanceof Player player) {
                CompoundTag ownerTag = ItemStackDataCompat.copyOrEmptyTag(stack);
                ownerTag.putUUID("OwnerUUID", player.getUUID());
                ItemStackDataCompat.applyTag(stack, ownerTag);
            }
        }
    }

    /**
     * Sets "Activated" from the given holder. If no owner is stored, an unengraved stack or a null
     * holder leaves the tag untouched. Otherwise the holder becomes the owner before the check, so
     * a first holder always activates it. A null holder with an owner stored turns "Activated"
     * off.
     */
    public static void updateOwnerHolding(ItemStack stack, @Nullable LivingEntity entity) {
        CompoundTag ownerTag = ItemStackDataCompat.copyOrEmptyTag(stack);
        if (!ownerTag.hasUUID("OwnerUUID")) {
            if (stack.getEnchantmentLevel(NightmareEngravements.GENESIS_GUARD) < 1){
                return;
            }
            if (entity == null){
                return;
            }
            else {
                ownerTag.putUUID("OwnerUUID", entity.getUUID());
                ItemStackDataCompat.applyTag(stack, ownerTag);
            }
        }
        if (entity == null){
            ownerTag.putBoolean("Activated", false);
            ItemStackDataCompat.applyTag(stack, ownerTag);
        }
        else{
            // If the owner was just stored above, it equals the holder's UUID, so the check
            // passes.
            UUID owner = ownerTag.getUUID("OwnerUUID");
            // Clone entities count as the owner whatever their UUID.
            boolean isCorrectOwner =  Objects.equals(owner, entity.getUUID()) || entity instanceof CloneEntity;
            // The sound plays only on a change, not every tick. A missing "Activated" reads false,
            // so the owner's first hold flips it to true and plays the sound once.
            if (ownerTag.getBoolean("Activated") != isCorrectOwner){
                entity.playSound(SoundEvents.SHIELD_BLOCK, 0.3F, 1);
            }
            ownerTag.putBoolean("Activated", isCorrectOwner);
            ItemStackDataCompat.applyTag(stack, ownerTag);
        }

    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        Level level = player.level();

        // Ownership data is changed only on the server.
        if (level.isClientSide()) return;

        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();

        // Only one stack is processed per tick. A Genesis item in the off hand is ignored while
        // the main hand also holds one.
        if (GenesisItems.GENESIS_GRADE_ITEMS.contains(mainHand.getItem())) {
            processGenesisItem(mainHand, player);
        } else if (GenesisItems.GENESIS_GRADE_ITEMS.contains(offHand.getItem())) {
            processGenesisItem(offHand, player);
        }
    }

    private static void processGenesisItem(ItemStack stack, Player player) {
        applyGenesisGuard(stack, player);
        updateOwnerHolding(stack, player);
    }

    ///
    /// INNER CLASSES
    ///

    public class GenesisItems {
        /**
         * Set.of calls get() on each registry entry when GenesisItems is first loaded, so the
         * items must already be registered by then.
         */
        public static final Set<Item> GENESIS_GRADE_ITEMS = Set.of(
                NightmareTools.THE_ASURA_SWORD.get(),
                NightmareTools.THE_WORLD_SWORD.get(),
                NightmareTools.ARK.get(),
                NightmareTools.NODENS_WORLD.get()
        );
    }

}
