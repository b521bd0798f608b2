package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.DomicileShopkeeperEntity;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;
import com.github.ixrotro.trnightmare.world.DomicileDimensions;

import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DropperBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Domicile dimension rules.
 *
 * <ul>
 *   <li>Only the owner or an ally can break or place blocks; the domicile door/trapdoor can't be broken.</li>
 *   <li>Only the owner can open containers; doors and trapdoors can be used by everyone.</li>
 *   <li>All incoming damage in the domicile is cancelled.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DomicileEventHandler {

    /**
     * Static helpers only; the class is used through event-bus subscription and is never
     * instantiated.
     */
    private DomicileEventHandler() {}

    // ─────────────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns {@code true} if {@code player} is the domicile owner or an ally of them.
     * Allies are checked against the online owner via team alliance and
     * {@link SubordinateHelper}.
     * Being the actual owner is always sufficient.
     */
    private static boolean isOwnerOrAlly(Player player, UUID ownerId, Level level) {
        // The owner passes before any server lookup, so the owner can build even on a client level
        // or when the lookup below finds nobody.
        if (player.getUUID().equals(ownerId)) return true;
        // Ally checks need the server's player list; on a client level only the owner passes.
        if (!(level instanceof ServerLevel serverLevel)) return false;
        Player ownerPlayer = serverLevel.getServer().getPlayerList().getPlayer(ownerId);
        // Allies count only while the owner is online; with the owner logged off, everyone except
        // the owner is refused.
        if (ownerPlayer == null) return false;
        // Minecraft team alliance
        if (player.isAlliedTo(ownerPlayer)) return true;
        // Tensura ally / subordinate checks
        if (SubordinateHelper.isAlly(ownerPlayer, player)) return true;
        return SubordinateHelper.isSubordinate(ownerPlayer, player);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Break
    // ─────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Only care about events in our domicile dimension
        if (!DomicileDimensions.isDomicile(event.getPlayer().level())) return;

        if (event.getPlayer() == null) return;
        Player player = event.getPlayer();
        Level level   = player.level();

        if (!DomicileDimensions.isDomicile(level)) return;

        UUID ownerId = DomicileDimensions.ownerFromDomicile(level);
        // Unknown dimension key — deny and abort immediately
        if (ownerId == null) {
            event.setCanceled(true);
            return;
        }
        // Computed before the door check, but that check cancels regardless, so even the owner
        // can't break the domicile door or trapdoor.
        boolean canBuild = isOwnerOrAlly(player, ownerId, level);

        BlockPos pos         = event.getPos();
        BlockState state     = level.getBlockState(pos);

        // Special case: domicile door / trapdoor — nobody can break these
        if (state.is(NightmareBlocks.DOMICILE_DOOR.get())
                || state.is(NightmareBlocks.DOMICILE_TRAPDOOR.get())) {
            event.setCanceled(true);
            return;
        }

        if (!canBuild) {
            event.setCanceled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Place
    // ─────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Only placements by players are filtered; blocks placed by other entities are never
        // cancelled here.
        if (!(event.getEntity() instanceof Player player)) return;

        Level level = player.level();
        if (!DomicileDimensions.isDomicile(level)) return;

        UUID ownerId = DomicileDimensions.ownerFromDomicile(level);
        // Unknown dimension key — deny and abort immediately
        if (ownerId == null) {
            event.setCanceled(true);
            return;
        }
        boolean canBuild = isOwnerOrAlly(player, ownerId, level);
        if (!canBuild) {
            event.setCanceled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Interact (doors, trapdoors, containers)
    // ─────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (player == null) return;

        Level level = player.level();
        if (!DomicileDimensions.isDomicile(level)) return;

        UUID ownerId = DomicileDimensions.ownerFromDomicile(level);
        // Unknown dimension key — deny and abort immediately
        if (ownerId == null) {
            event.setCanceled(true);
            return;
        }
        // canBuild includes allies; isOwner is stricter and is used only for containers.
        boolean canBuild   = isOwnerOrAlly(player, ownerId, level);
        boolean isOwner    = player.getUUID().equals(ownerId);

        BlockPos pos      = event.getPos();
        BlockState state  = level.getBlockState(pos);
        Block block       = state.getBlock();

        // Domicile door / trapdoor — usable by everyone
        if (state.is(NightmareBlocks.DOMICILE_DOOR.get())
                || state.is(NightmareBlocks.DOMICILE_TRAPDOOR.get())) {
            // Returns without cancelling for anyone, including players who may not build, so
            // visitors can always pass the domicile door.
            return;
        }

        // Allow opening vanilla doors and trapdoors (not containers)
        if (block instanceof DoorBlock || block instanceof TrapDoorBlock) {
            // allow — no cancellation
            return;
        }

        // Deny container access for non-owners
        if (isContainerBlock(state)) {
            // Allies who may build still can't open containers; only the exact owner UUID passes.
            if (!isOwner) {
                event.setCanceled(true);
            }
            return;
        }

        // All other interactions: only allowed for owner/ally
        if (!canBuild) {
            event.setCanceled(true);
        }
    }

    /**
     * Matches by block class, so subclasses of these blocks count as containers too; other blocks
     * fall under the owner/ally rule below.
     */
    private static boolean isContainerBlock(BlockState state) {
        Block b = state.getBlock();
        return b instanceof ChestBlock
                || b instanceof BarrelBlock
                || b instanceof ShulkerBoxBlock
                || b instanceof AbstractFurnaceBlock
                || b instanceof HopperBlock
                || b instanceof DispenserBlock
                || b instanceof DropperBlock
                || b instanceof BrewingStandBlock;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // No-damage zone
    // ─────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        Level level = event.getEntity().level();
        if (!DomicileDimensions.isDomicile(level)) return;
        // Cancels every incoming damage for any living entity in a domicile, whatever the source
        // and whoever the victim.
        event.setCanceled(true);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Entity join — bind shopkeeper to this domicile's owner
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * When a {@link DomicileShopkeeperEntity} without an owner joins a domicile dimension,
     * set its owner UUID from the domicile key.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof DomicileShopkeeperEntity shopkeeper)) return;
        // A shopkeeper that already has an owner keeps it, so carrying one into another domicile
        // doesn't rebind it.
        if (shopkeeper.getOwnerUUID() != null) return; // already bound to a domicile

        // With no owner from this level the shopkeeper stays unbound and is checked again on its
        // next join.
        UUID domicileOwner = DomicileDimensions.ownerFromDomicile(event.getLevel());
        if (domicileOwner != null) {
            shopkeeper.setOwnerUUID(domicileOwner);
        }
    }

}
