/*
 * Finds armed labyrinth traps near the local player and draws a flare above each one. On every
 * tenth player tick, the client tick hook rescans the area into a shared list, filling it only
 * when the player has the Danger Sense skill. Each frame, the render hook reads that list, scales
 * each flare by distance and emits them all together. The list is not updated between scans, so a
 * trap that is disarmed or broken stays drawn for up to 10 ticks.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.block.LabyrinthTrapBlock;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Danger Sense on labyrinth traps: armed traps with open air above them near a player with
 * Danger Sense get an {@link VFXHelper.Firing#labyrinthTrapSense} flare above the block,
 * in the trap's theme.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class LabyrinthSenseClient {
    /**
     * Horizontal radius and vertical reach in blocks; the scan runs from 5 blocks below the
     * player's block to HEIGHT / 2 above it, which integer division makes 2.
     */
    private static final int RANGE = 12, HEIGHT = 5;
    /** The sensed traps in range, rescanned every 10 ticks. */
    private static final List<Sensed> SENSED = new ArrayList<>();
    private record Sensed(BlockPos pos, int theme, int kind) {}

    private LabyrinthSenseClient() {}

    private static boolean senses(LocalPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.DANGER_SENSE.get()).isPresent();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        // With no player the list is cleared; with a player but no level the list is kept.
        if (player == null || level == null) { if (player == null) SENSED.clear(); return; }
        if (player.tickCount % 10 != 0) return;
        // The list is cleared before the skill check, so losing the skill removes the flares at
        // the next scan.
        SENSED.clear();
        if (!senses(player)) return;
        Block trap = NightmareBlocks.LABYRINTH_TRAP.get();
        BlockPos origin = player.blockPosition();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = -RANGE; x <= RANGE; x++)
            for (int z = -RANGE; z <= RANGE; z++) {
                // Keeps only columns inside a circle of radius 12; for example, (9, 8) is dropped
                // because 81 + 64 = 145 exceeds 144.
                if (x * x + z * z > RANGE * RANGE) continue; // bounding box → round
                for (int y = -HEIGHT; y <= HEIGHT / 2; y++) {
                    p.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    BlockState st = level.getBlockState(p);
                    if (!st.is(trap) || !st.getValue(LabyrinthTrapBlock.ARMED)) continue;
                    // Traps with a non-air block directly above are skipped.
                    if (!level.getBlockState(p.above()).isAir()) continue;
                    // The mutable position is reused on every iteration, so an immutable copy is
                    // stored.
                    SENSED.add(new Sensed(p.immutable(), st.getValue(LabyrinthTrapBlock.THEME),
                            st.getValue(LabyrinthTrapBlock.KIND)));
                }
            }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || SENSED.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f m = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        float t = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Distances are measured from the player's position, not from the camera.
        Vec3 eye = mc.player.position();

        VFXHelper.Layers layers = new VFXHelper.Layers();
        for (Sensed s : SENSED) {
            Vec3 top = new Vec3(s.pos().getX() + 0.5, s.pos().getY() + 1.0, s.pos().getZ() + 0.5);
            double dist = Math.sqrt(top.distanceToSqr(eye));
            // Computed as (13 − dist) / 4 clamped to 0..1: full strength at 9 blocks or closer,
            // 0.5 at 11 and zero from 13.
            float strength = (float) Math.max(0, Math.min(1, (RANGE + 1 - dist) / 4.0)); // hotter up close
            // The flare position is passed in world space; the camera-relative matrix is applied
            // only when the layers are emitted.
            VFXHelper.Firing.labyrinthTrapSense(layers, null, cam, top, t, s.theme(), s.kind(), strength);
        }
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, m);
        VFXHelper.Layers.endBatch(buffers);
    }
}
