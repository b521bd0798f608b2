/*
 * Exercises one item in a single step call: the player's inventory is cleared, and a stack is
 * built and placed in the main hand. It then runs the stack's inventory-tick, use, use-tick and
 * release hooks, and, when the session has a dummy, the attack hooks against it. Every behavior
 * call goes through hook, which reports a throwable as a failure under that hook's name and lets
 * the run continue. step returns true on every path, so the probe finishes in one call, and abort
 * only stops any active use and empties the inventory.
 */
package com.github.ixrotro.trnightmare.command.smoketest;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Smoke tester for registered {@link Item}s.
 *
 * <p>Builds a real {@link ItemStack} for the item, puts it in the player's
 * main hand, then drives item behavior directly: {@code inventoryTick},
 * {@code use}, {@code onUseTick}, {@code releaseUsing}, and the attack-enemy
 * hooks once a dummy is available.
 */
public final class ItemProbe implements SmokeTestProbe {

    /** Maximum number of {@code onUseTick} calls driven during an active use. */
    private static final int USE_TICKS = 3;

    private final Item item;
    private final String id;

    public ItemProbe(Item item, String id) {
        this.item = item;
        this.id = id;
    }

    @Override public String category() { return "item"; }
    @Override public String id() { return id; }
    @Override public int weight() { return 1; }

    @Override
    public boolean step(SmokeTestSession session, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Emptying the inventory first keeps earlier contents from affecting the hooks driven
        // below.
        player.getInventory().clearContent();

        ItemStack stack;
        try {
            stack = new ItemStack(item);
        } catch (Throwable t) {
            session.report().fail(category(), id, "new ItemStack", t);
            return true;
        }
        // An empty stack has no behavior to drive, so it is noted rather than failed.
        if (stack.isEmpty()) {
            session.report().note(category(), id, "creates an empty stack; skipped");
            return true;
        }

        session.aim(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The selected slot is what inventoryTick receives, with true marking that slot as the
        // held one.
        final int slot = player.getInventory().selected;

        hook(session, "inventoryTick", () -> player.getMainHandItem().inventoryTick(level, player, slot, true));

        hook(session, "use", () -> player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND));

        // The loop ends early once use stops or a tick throws, so onUseTick runs at most USE_TICKS
        // (3) times before release.
        if (player.isUsingItem()) {
            for (int i = 0; i < USE_TICKS && player.isUsingItem(); i++) {
                final int tickIndex = i;
                if (!hook(session, "onUseTick#" + tickIndex, () -> player.getUseItem().onUseTick(level, player, player.getUseItemRemainingTicks()))) {
                    break;
                }
            }
            hook(session, "releaseUsing", player::releaseUsingItem);
        } else {
            // Not a held-use item (or use was cancelled) -- still drive the
            // use-tick and release hooks directly on a fresh stack.
            ItemStack loose = new ItemStack(item);
            hook(session, "onUseTick", () -> loose.onUseTick(level, player, 20));
            hook(session, "releaseUsing", () -> loose.releaseUsing(level, player, 20));
        }

        // Resets any active use or opened menu left by the use phase before attacking; errors here
        // are ignored.
        safe(player::stopUsingItem);
        if (player.containerMenu != player.inventoryMenu) safe(player::closeContainer);

        LivingEntity dummy = session.dummy();
        if (dummy != null) {
            // A new stack keeps the weapon hooks from seeing a stack already consumed or changed
            // by the use phase.
            ItemStack weapon = new ItemStack(item);
            player.getInventory().clearContent();
            player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
            session.aim(player);
            hook(session, "hurtEnemy", () -> weapon.hurtEnemy(dummy, player));
            hook(session, "postHurtEnemy", () -> weapon.postHurtEnemy(dummy, player));
            hook(session, "attack", () -> player.attack(dummy));
        }

        // Leaves the player with an empty inventory after the probe.
        player.getInventory().clearContent();
        return true;
    }

    @Override
    public void abort(SmokeTestSession session, ServerPlayer player) {
        safe(player::stopUsingItem);
        safe(() -> player.getInventory().clearContent());
    }

    /**
     * Returning false lets the use-tick loop stop after its first failing call.
     */
    private boolean hook(SmokeTestSession session, String name, Runnable action) {
        try {
            action.run();
            return true;
        } catch (Throwable t) {
            session.report().fail(category(), id, name, t);
            return false;
        }
    }

    /**
     * Used only for cleanup calls whose failures are not reported.
     */
    private static void safe(Runnable action) {
        try { action.run(); } catch (Throwable ignored) {}
    }
}
