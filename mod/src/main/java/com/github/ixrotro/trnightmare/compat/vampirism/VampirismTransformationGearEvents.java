/*
 * Server-side, whenever a player's equipment changes and every 20 ticks across the inventory,
 * processStack first strips partial transformations from items that no longer qualify. Then, on
 * stacks with MAX_EP and at least 225000 EP, it engraves Magisteel on the heart seeker or striker
 * ultimate and Mithril on the hunter axe ultimate. The Mithril engraving also raises Holy Coat to
 * at least 2 and Holy Weapon to at least 1, recording in the stack's custom tag how many levels it
 * added. Stripping reads those counts back to undo only the added levels, then clears them. Every
 * edit is made in place on the passed stack.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Engraves partial Magisteel or Mithril transformation once the item's EP ≥ 225000
 * and the item is Heartseeker/Striker ultimate (Magisteel) or Hunter's Axe ultimate (Mithril).
 *
 * <p>The Mithril transformation also writes Holy Coat II + Holy Weapon I to the item's enchantment list.
 * A dedicated NBT flag tracks those; only those levels are removed again when the transformation
 * is stripped from an item that no longer qualifies.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class VampirismTransformationGearEvents {
    /** 225k EP → partial transformation. */
    public static final int PARTIAL_TRANSFORM_EP = 225_000;

    /**
     * Compared against the stack's registry key; only these exact three ultimate items qualify for
     * a transformation.
     */
    private static final ResourceLocation HEART_SEEKER_ULTIMATE =
            ResourceLocation.fromNamespaceAndPath("vampirism", "heart_seeker_ultimate");
    private static final ResourceLocation HEARTSTRIKER_ULTIMATE =
            ResourceLocation.fromNamespaceAndPath("vampirism", "heart_striker_ultimate");
    private static final ResourceLocation HUNTER_AXE_ULTIMATE =
            ResourceLocation.fromNamespaceAndPath("vampirism", "hunter_axe_ultimate");

    /** ItemStack tag flag: the transformation wrote Holy Coat / Holy Weapon enchantments (not the player). */
    private static final String NBT_MITHRIL_HOLY_GIFT = "TrNMithrilHolyGift";
    /**
     * Levels the gift actually added, which can be 0 when the item already had that level;
     * stripping subtracts exactly these.
     */
    private static final String NBT_MITHRIL_HOLY_COAT_ADDED = "TrNMithrilHolyCoatAdded";
    private static final String NBT_MITHRIL_HOLY_WEAPON_ADDED = "TrNMithrilHolyWeaponAdded";

    /**
     * Resolved from the level's registry at runtime; when an entry is absent, the holy steps for
     * it are skipped.
     */
    private static final ResourceKey<Enchantment> TENSURA_HOLY_COAT =
            ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse("tensura:holy_coat"));
    private static final ResourceKey<Enchantment> TENSURA_HOLY_WEAPON =
            ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse("tensura:holy_weapon"));

    private VampirismTransformationGearEvents() {}

    public static boolean isHeartSeekerOrStrikerUltimate(ItemStack stack) {
        if (stack.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return HEART_SEEKER_ULTIMATE.equals(id) || HEARTSTRIKER_ULTIMATE.equals(id);
    }

    public static boolean isHunterAxeUltimate(ItemStack stack) {
        if (stack.isEmpty()) return false;
        return HUNTER_AXE_ULTIMATE.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack to = event.getTo();
        ItemStack from = event.getFrom();
        // Processing the outgoing stack as well checks it as it leaves the slot, not just on the
        // next 20-tick scan.
        if (!to.isEmpty()) processStack(player, to);
        if (!from.isEmpty()) processStack(player, from);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide() || !(player.level() instanceof ServerLevel)) return;
        // Once per second at the standard 20 ticks per second.
        if (player.tickCount % 20 != 0) return;

        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                processStack(player, stack);
            }
        }
    }

    /**
     * Mutates the given stack object directly, so callers need not write it back into the
     * inventory; it does nothing off the server.
     */
    static void processStack(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;
        Level level = player.level();
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Runs before the EP checks so items without MAX_EP or below the threshold are still
        // cleaned up.
        stripIfInvalid(serverLevel, stack);

        if (!stack.has((DataComponentType) TensuraDataComponents.MAX_EP.get())) return;
        Double ep = (Double) stack.get((DataComponentType) TensuraDataComponents.EP.get());
        // Inclusive threshold: 225000 EP engraves, 224999.9 does not.
        if (ep == null || ep < PARTIAL_TRANSFORM_EP) return;

        // The zero-level check stops re-engraving on every pass. For Mithril it also stops a
        // second holy gift, which would overwrite the recorded counts with 0 because the levels
        // are already met.
        if (isHeartSeekerOrStrikerUltimate(stack)
                && EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.PARTIAL_MAGISTEEL_TRANSFORMATION, stack) == 0) {
            EngravingEnchantment.engrave(stack, NightmareEngravements.PARTIAL_MAGISTEEL_TRANSFORMATION, 1);
        }
        if (isHunterAxeUltimate(stack)
                && EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.PARTIAL_MITHRIL_TRANSFORMATION, stack) == 0) {
            EngravingEnchantment.engrave(stack, NightmareEngravements.PARTIAL_MITHRIL_TRANSFORMATION, 1);
            applyMithrilHolyEnchantments(serverLevel, stack);
        }
    }

    private static void stripIfInvalid(ServerLevel level, ItemStack stack) {
        // Magisteel has nothing extra to undo, so it is removed directly; Mithril goes through the
        // gift-aware path.
        int magisteel = EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.PARTIAL_MAGISTEEL_TRANSFORMATION, stack);
        if (magisteel > 0 && !isHeartSeekerOrStrikerUltimate(stack)) {
            removeEnchantment(stack, NightmareEngravements.PARTIAL_MAGISTEEL_TRANSFORMATION);
        }

        int mithril = EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.PARTIAL_MITHRIL_TRANSFORMATION, stack);
        if (mithril > 0 && !isHunterAxeUltimate(stack)) {
            stripMithrilTransformation(level, stack);
        }
    }

    /**
     * Holy levels are read before the transformation is removed, then reduced by exactly the
     * gifted amounts. For example, Holy Coat 3 with 2 gifted levels drops to 1, and a level at or
     * below its gifted amount reaches 0, which removes the entry.
     */
    private static void stripMithrilTransformation(ServerLevel level, ItemStack stack) {
        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(stack);
        boolean gift = tag.getBoolean(NBT_MITHRIL_HOLY_GIFT);
        // When the count keys are missing, the fallbacks are the full amounts the gift can add (2
        // and 1).
        int coatGift = tag.contains(NBT_MITHRIL_HOLY_COAT_ADDED) ? tag.getInt(NBT_MITHRIL_HOLY_COAT_ADDED) : 2;
        int weaponGift = tag.contains(NBT_MITHRIL_HOLY_WEAPON_ADDED) ? tag.getInt(NBT_MITHRIL_HOLY_WEAPON_ADDED) : 1;

        var enchantRegistry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder<Enchantment> holyCoat = enchantRegistry.get(TENSURA_HOLY_COAT).orElse(null);
        Holder<Enchantment> holyWeapon = enchantRegistry.get(TENSURA_HOLY_WEAPON).orElse(null);

        int currentHolyCoat = holyCoat != null ? EnchantmentHelper.getItemEnchantmentLevel(holyCoat, stack) : 0;
        int currentHolyWeapon = holyWeapon != null ? EnchantmentHelper.getItemEnchantmentLevel(holyWeapon, stack) : 0;

        removeEnchantment(stack, NightmareEngravements.PARTIAL_MITHRIL_TRANSFORMATION);

        // Without the gift flag the holy enchantments are left untouched and treated as not added
        // by the transformation.
        if (gift && (holyCoat != null || holyWeapon != null)) {
            ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(
                    EnchantmentHelper.getEnchantmentsForCrafting(stack));
            if (holyCoat != null) {
                mutable.set(holyCoat, Math.max(0, currentHolyCoat - coatGift));
            }
            if (holyWeapon != null) {
                mutable.set(holyWeapon, Math.max(0, currentHolyWeapon - weaponGift));
            }
            EnchantmentHelper.setEnchantments(stack, mutable.toImmutable());
        }

        // Flags are cleared whether or not a gift was undone, so a later re-engraving records
        // fresh counts.
        tag.remove(NBT_MITHRIL_HOLY_GIFT);
        tag.remove(NBT_MITHRIL_HOLY_COAT_ADDED);
        tag.remove(NBT_MITHRIL_HOLY_WEAPON_ADDED);
        // Changes to tag only reach the stack through this write-back.
        ItemStackDataCompat.applyTag(stack, tag);
    }

    private static void applyMithrilHolyEnchantments(ServerLevel level, ItemStack stack) {
        var enchantRegistry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder<Enchantment> holyCoat = enchantRegistry.get(TENSURA_HOLY_COAT).orElse(null);
        Holder<Enchantment> holyWeapon = enchantRegistry.get(TENSURA_HOLY_WEAPON).orElse(null);
        // With neither enchantment registered, no flags are written, so a later strip finds no
        // gift and leaves enchantments alone.
        if (holyCoat == null && holyWeapon == null) return;

        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(
                EnchantmentHelper.getEnchantmentsForCrafting(stack));
        int coatAdded = 0;
        int weaponAdded = 0;
        if (holyCoat != null) {
            // Worked cases for Holy Coat: none gives added 2 and level 2, level 1 gives added 1
            // and level 2, level 3 gives added 0 and stays 3.
            coatAdded = Math.max(0, 2 - mutable.getLevel(holyCoat));
            mutable.set(holyCoat, Math.max(mutable.getLevel(holyCoat), 2));
        }
        if (holyWeapon != null) {
            weaponAdded = Math.max(0, 1 - mutable.getLevel(holyWeapon));
            mutable.set(holyWeapon, Math.max(mutable.getLevel(holyWeapon), 1));
        }
        EnchantmentHelper.setEnchantments(stack, mutable.toImmutable());

        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(stack);
        tag.putBoolean(NBT_MITHRIL_HOLY_GIFT, true);
        tag.putInt(NBT_MITHRIL_HOLY_COAT_ADDED, coatAdded);
        tag.putInt(NBT_MITHRIL_HOLY_WEAPON_ADDED, weaponAdded);
        ItemStackDataCompat.applyTag(stack, tag);
    }

    /**
     * Rebuilds the enchantment list without entries matching the holder's key. A holder without a
     * key leaves the stack unchanged.
     */
    private static void removeEnchantment(ItemStack stack, Holder<Enchantment> toStrip) {
        var strip = toStrip.unwrapKey();
        if (strip.isEmpty()) return;

        ItemEnchantments current = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        // Every other entry is copied at its current level into a fresh list, which then replaces
        // the stack's enchantments.
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        for (Holder<Enchantment> holder : current.keySet()) {
            if (holder.is(strip.get())) continue;
            mutable.set(holder, current.getLevel(holder));
        }
        EnchantmentHelper.setEnchantments(stack, mutable.toImmutable());
    }
}
