package com.github.ixrotro.trnightmare.compat.ftbchunks;

import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Brackets player interactions inside mirrored nation land with FTB's
 * bypass-protection mode (see {@link FtbChunksBridge#beginBypass}).
 * Registered only when FTB Chunks is installed.
 */
public final class FtbChunksProtectionEvents {

    private FtbChunksProtectionEvents() {
    }

    /**
     * HIGHEST opens bypass before later handlers on this bus look at the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeBreak(BlockEvent.BreakEvent event) {
        FtbChunksCompat.beginBypass(event.getPlayer(), event.getLevel(), event.getPos());
    }

    /**
     * LOWEST with receiveCanceled closes bypass after every other handler, even when one of them
     * cancelled the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterBreak(BlockEvent.BreakEvent event) {
        FtbChunksCompat.endBypass(event.getPlayer());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforePlace(BlockEvent.EntityPlaceEvent event) {
        FtbChunksCompat.beginBypass(event.getEntity(), event.getLevel(), event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterPlace(BlockEvent.EntityPlaceEvent event) {
        FtbChunksCompat.endBypass(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        FtbChunksCompat.beginBypass(event.getEntity(), event.getLevel(), event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        FtbChunksCompat.endBypass(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeRightClick(PlayerInteractEvent.RightClickBlock event) {
        FtbChunksCompat.beginBypass(event.getEntity(), event.getLevel(), event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterRightClick(PlayerInteractEvent.RightClickBlock event) {
        FtbChunksCompat.endBypass(event.getEntity());
    }

    /** Use-item is position-less; bracket with the player's eye position instead. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeUseItem(PlayerInteractEvent.RightClickItem event) {
        FtbChunksCompat.beginBypass(event.getEntity(), event.getLevel(),
                BlockPos.containing(event.getEntity().getEyePosition(1.0F)));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterUseItem(PlayerInteractEvent.RightClickItem event) {
        FtbChunksCompat.endBypass(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeInteractEntity(PlayerInteractEvent.EntityInteract event) {
        // The target's position decides the land, not the player's.
        FtbChunksCompat.beginBypass(event.getEntity(), event.getLevel(), event.getTarget().blockPosition());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterInteractEntity(PlayerInteractEvent.EntityInteract event) {
        FtbChunksCompat.endBypass(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeAttack(AttackEntityEvent event) {
        // Uses the target's position like entity interaction, with the level taken from the
        // attacking player.
        FtbChunksCompat.beginBypass(event.getEntity(), event.getEntity().level(), event.getTarget().blockPosition());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterAttack(AttackEntityEvent event) {
        FtbChunksCompat.endBypass(event.getEntity());
    }

    /**
     * Safety net at the end of every server tick. It clears any bypass whose closing event never
     * fired.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        FtbChunksCompat.endAllBypasses();
    }

    /**
     * Clears bypass flags before shutdown so none are left switched on in FTB.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        FtbChunksCompat.endAllBypasses();
    }
}
