package com.github.ixrotro.trnightmare.ability.skill.unique.invasion;

import com.github.ixrotro.trnightmare.config.ability.skill.InvasionConfig;
import com.github.ixrotro.trnightmare.gear.HerrittItem;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;

/**
 * Herritt, the summoned bow.
 *
 * <h3>The mark</h3>
 * A summoned bow carries a compound in its {@code minecraft:custom_data} component under
 * {@code "trnightmare_herritt"}, holding the owner's UUID and the expiry tick.
 *
 * <h3>Lifetime</h3>
 * Each bow expires independently at its stamped tick; an expiry of {@code 0} means it never expires.
 */
public final class Herritt {

    /** Custom-data key marking a Herritt bow (and holding its owner UUID + expiry). */
    public static final String MARK = "trnightmare_herritt";

    private Herritt() {}

    public static boolean summoned(ItemStack stack) {
        // Both checks are required. A Herritt without the mark is never dismissed or expired.
        if (!(stack.getItem() instanceof HerrittItem)) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(MARK);
    }

    private static CompoundTag mark(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Reads a copy of the data. A missing mark reads as an empty compound, which has no owner.
        return data == null ? new CompoundTag() : data.copyTag().getCompound(MARK);
    }

    /** Whether a summoned bow should vanish from {@code holder}: it belongs to someone else, or its
     *  expiry tick has passed. Unsummoned stacks never expire. */
    public static boolean expired(ItemStack stack, Player holder, long now) {
        if (!summoned(stack)) return false;
        CompoundTag tag = mark(stack);
        // A bow with no owner, or one held by anyone but its owner, counts as expired at once.
        if (!tag.hasUUID("owner") || !tag.getUUID("owner").equals(holder.getUUID())) return true;
        long expires = tag.getLong("expires");
        return expires > 0L && now >= expires;
    }

    /** Removes every summoned Herritt from this player's inventory. Returns whether anything was
     *  removed. */
    public static boolean dismiss(Player player) {
        Inventory inv = player.getInventory();
        boolean removed = false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (Herritt.summoned(inv.getItem(i))) {
                inv.setItem(i, ItemStack.EMPTY);
                removed = true;
            }
        }
        // The inventory is marked changed only when a slot was cleared.
        if (removed) inv.setChanged();
        return removed;
    }

    /** Creates a Herritt marked for {@code owner} with the configured lifetime. */
    public static ItemStack create(UUID owner, long now) {
        return create(owner, now, 1.0);
    }

    /** Creates a Herritt marked for {@code owner}, its configured lifetime scaled by
     *  {@code lifetime}. A non-positive duration means no expiry. */
    public static ItemStack create(UUID owner, long now, double lifetime) {
        ItemStack bow = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "herritt")));
        // Seconds times 20 ticks times the scale, with negatives clamped to 0. For example, 60 s
        // at 1.5 gives 1800 ticks, so a bow made at tick 1000 expires at 2800.
        long life = Math.round(Math.max(0, InvasionConfig.get().herritt.lifetimeSeconds) * 20.0 * Math.max(0.0, lifetime));
        CompoundTag mark = new CompoundTag();
        mark.putUUID("owner", owner);
        // A zero life stores 0, which expired treats as never expiring.
        mark.putLong("expires", life > 0L ? now + life : 0L);
        CustomData.update(DataComponents.CUSTOM_DATA, bow, tag -> tag.put(MARK, mark));
        return bow;
    }

    /** Puts a fresh Herritt in the player's main hand. A previous non-Herritt item goes into the
     *  inventory, or is dropped if the inventory is full. */
    public static void summon(Player player) {
        summon(player, 1.0);
    }

    /** Summons a Herritt whose lifetime is scaled by {@code lifetime}. */
    public static void summon(Player player, double lifetime) {
        ItemStack bow = create(player.getUUID(), player.level().getGameTime(), lifetime);
        ItemStack old = player.getMainHandItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, bow);
        // A summoned bow already in hand is simply replaced. Any other item goes to the inventory,
        // and whatever does not fit is dropped.
        if (!old.isEmpty() && !summoned(old) && !player.getInventory().add(old)) {
            player.drop(old, false);
        }
        player.getInventory().setChanged();
        // Passing a null player sends the sound to everyone nearby, the summoner included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 1.4f);
    }
}
