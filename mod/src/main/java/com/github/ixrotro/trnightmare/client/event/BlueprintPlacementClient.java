/*
 * Lets the player place a blueprint preview sent by the server. select() stores the payload,
 * resets rotation, stamps the game time, rebuilds the per-cell arrays and closes any open screen.
 * control() rotates, clears, or sends a BlueprintPlacePayload anchored on the block face the
 * player aims at. Each client tick expires the selection after 2400 ticks and repeats a hint every
 * 40 ticks, and each frame draws a ghost of the rotated cells at the aimed spot. The cell arrays
 * depend on both the selection and the rotation, so they must be rebuilt whenever either changes.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.BlueprintPreviewPayload;
import com.github.ixrotro.trnightmare.network.play2server.BlueprintPlacePayload;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class BlueprintPlacementClient {
    private static final long SELECTION_TICKS = 2400L;
    private static final int HINT_TICKS = 40;
    /**
     * Null means no placement is active; boxX, boxZ and rebuild read it without a null check, so
     * callers must check first.
     */
    private static @Nullable BlueprintPreviewPayload selection;
    private static int rotation;
    private static long selectedAt;
    
    /**
     * Parallel arrays with one entry per cell in payload order, holding rotated coordinates and a
     * mask of exposed faces.
     */
    private static int[] xs = new int[0];
    private static int[] ys = new int[0];
    private static int[] zs = new int[0];
    private static int[] masks = new int[0];

    private BlueprintPlacementClient() {
    }

    /**
     * Ignored with no level loaded, since the selection time comes from the level clock.
     */
    public static void select(BlueprintPreviewPayload payload) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        selection = payload;
        rotation = 0;
        selectedAt = mc.level.getGameTime();
        rebuild();
        mc.setScreen(null);
    }
    
    // action 1 rotates, 2 clears the selection, anything else places it
    public static void control(int action) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // With nothing selected, every action except clear reports that there is no selection.
        if (selection == null) {
            if (action != 2)
                mc.player.displayClientMessage(Component.translatable("trnightmare.nation.build.no_selection")
                        .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        switch (action) {
            case 1 -> {
                // Quarter turns cycle 0 to 3.
                rotation = (rotation + 1) % 4;
                rebuild();
            }
            case 2 -> {
                // The arrays are left as they are; rendering stops because selection is null.
                selection = null;
                mc.player.displayClientMessage(Component.translatable(
                        "trnightmare.nation.build.selection_cleared").withStyle(ChatFormatting.GRAY), true);
            }
            default -> {
                var origin = origin(mc);
                if (origin == null) {
                    mc.player.displayClientMessage(Component.translatable(
                            "trnightmare.nation.build.aim_at_ground").withStyle(ChatFormatting.RED), true);
                    return;
                }
                // The origin sent is the aimed origin without the yOffset the preview adds.
                PacketDistributor.sendToServer(new BlueprintPlacePayload(
                        selection.blueprintId(), origin, rotation));
                selection = null;
            }
        }
    }

    /**
     * Odd rotations swap the footprint's X and Z extents: a 5 by 3 blueprint at rotation 1 gives
     * boxX 3 and boxZ 5.
     */
    private static int boxX() {
        return rotation % 2 == 1 ? selection.sizeZ() : selection.sizeX();
    }

    private static int boxZ() {
        return rotation % 2 == 1 ? selection.sizeX() : selection.sizeZ();
    }

    private static void rebuild() {
        var sel = selection;
        int count = sel.cells().length;
        xs = new int[count];
        ys = new int[count];
        zs = new int[count];
        masks = new int[count];
        Set<Long> occupied = new HashSet<>();

        // each cell packs x, y and z as 10-bit fields
        for (int i = 0; i < count; ++i) {
            int cell = sel.cells()[i];
            int x = cell & 0x3FF;
            int y = cell >> 10 & 0x3FF;
            int z = cell >> 20 & 0x3FF;
            // Rotates each cell a quarter turn per step while keeping it inside 0..boxX-1 and
            // 0..boxZ-1. Example: with sizeX 4 and sizeZ 2, cell (0,0) maps to (1,0) at rotation
            // 1, (3,1) at rotation 2 and (0,3) at rotation 3.
            int rx = switch (rotation) {
                case 1 -> sel.sizeZ() - 1 - z;
                case 2 -> sel.sizeX() - 1 - x;
                case 3 -> z;
                default -> x;
            };
            int rz = switch (rotation) {
                case 1 -> x;
                case 2 -> sel.sizeZ() - 1 - z;
                case 3 -> sel.sizeX() - 1 - x;
                default -> z;
            };
            xs[i] = rx;
            ys[i] = y;
            zs[i] = rz;
            occupied.add(key(rx, y, rz));
        }

        // one bit per exposed face: -x, +x, -y, +y, -z, +z
        for (int i = 0; i < count; ++i) {
            int mask = 0;
            if (!occupied.contains(key(xs[i] - 1, ys[i], zs[i]))) {
                mask |= 0x01;
            }
            if (!occupied.contains(key(xs[i] + 1, ys[i], zs[i]))) {
                mask |= 0x02;
            }
            if (!occupied.contains(key(xs[i], ys[i] - 1, zs[i]))) {
                mask |= 0x04;
            }
            if (!occupied.contains(key(xs[i], ys[i] + 1, zs[i]))) {
                mask |= 0x08;
            }
            if (!occupied.contains(key(xs[i], ys[i], zs[i] - 1))) {
                mask |= 0x10;
            }
            if (!occupied.contains(key(xs[i], ys[i], zs[i] + 1))) {
                mask |= 0x20;
            }
            masks[i] = mask;
        }
    }

    /**
     * Adding 1 to each coordinate keeps the -1 neighbours of edge cells non-negative. Packing them
     * into 20-bit fields at shifts 40, 20 and 0 keeps keys distinct for 10-bit coordinates.
     */
    private static long key(int x, int y, int z) {
        return ((long) (x + 1) << 40) | ((long) (y + 1) << 20) | (z + 1);
    }

    /**
     * Anchors on the block next to the hit face, then shifts back by half the footprint to centre
     * it there; boxX 5 shifts by -2 through integer division.
     */
    private static @Nullable BlockPos origin(Minecraft mc) {
        if (mc.hitResult instanceof BlockHitResult hit && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            var anchor = hit.getBlockPos().relative(hit.getDirection());
            return anchor.offset(-(boxX() / 2), 0, -(boxZ() / 2));
        }
        return null;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        
        if (selection == null || mc.level == null || mc.player == null) {
            return;
        }
        // A negative age means the game clock moved back, which also ends the selection.
        long age = mc.level.getGameTime() - selectedAt;
        if (age < 0 || age > SELECTION_TICKS) {
            selection = null;
            return;
        }
        // The hint also shows at age 0, right after selecting.
        if (age % HINT_TICKS == 0) {
            mc.player.displayClientMessage(Component.translatable(
                    "trnightmare.nation.build.hint", selection.name()).withStyle(ChatFormatting.GOLD), true);
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || selection == null) {
            return;
        }
        var mc = Minecraft.getInstance();
        var level = mc.level;
        var anchor = level == null ? null : origin(mc);
        // The preview is raised by yOffset.
        var origin = anchor == null ? null : anchor.offset(0, selection.yOffset(), 0);
        if (origin == null) {
            return;
        }
        float age = level.getGameTime() - selectedAt + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        var camPos = event.getCamera().getPosition();
        // The matrix moves the origin into camera-relative space, so the cells are drawn in local
        // block coordinates; cam is the camera position in that same local frame.
        var matrix = new Matrix4f().translate(
                (float) (origin.getX() - camPos.x),
                (float) (origin.getY() - camPos.y),
                (float) (origin.getZ() - camPos.z));
        var cam = camPos.subtract(origin.getX(), origin.getY(), origin.getZ());
        var buffers = mc.renderBuffers().bufferSource();
        var layers = new VFXHelper.Layers();
        VFXHelper.Firing.blueprintGhost(layers, matrix, cam, age, xs, ys, zs, selection.colors(),
                masks, boxX(), selection.sizeY(), boxZ());
        layers.emit(buffers, matrix);
        VFXHelper.Layers.endBatch(buffers);
    }
}
