package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.CrystalMagicFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Consumes {@link CrystalMagicFxPacket} and renders every crystal effect:
 * <ul>
 *   <li>standing walls re-emit their body each frame
 *       ({@link VFXHelper.Firing#crystalPillarWall}),</li>
 *   <li>one-shot bursts ({@link VFXHelper.Firing#crystalPillarImpact},
 *       {@link VFXHelper.Firing#crystalPillarCollapse}, prism beams and others) play
 *       once and fade,</li>
 *   <li>the prison shell follows its target ({@link VFXHelper.Firing#crystalPrisonShell}),
 *       and cracks flash + dent the geometry,</li>
 *   <li>shard storms are re-emitted each frame until torn down or expired.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class CrystalMagicClient {

    /**
     * Packet plus the game time it arrived; render age is (now - born) + partial ticks.
     */
    private record Timed(CrystalMagicFxPacket packet, long born) {}

    /** Live prison shell plus the bookkeeping that turns reported hits into cracks. */
    private static final class Shell {
        final CrystalMagicFxPacket packet;
        final long born;
        /** Lowest integrity reported so far; integrity dents the geometry. */
        float integrity = 1f;
        /** Game time of the most recent observed hit, {@code Long.MIN_VALUE} = never. */
        long crackedAt = Long.MIN_VALUE;

        Shell(CrystalMagicFxPacket p, long born) {
            this.packet = p;
            this.born = born;
        }
    }

    private static final List<Timed> BURSTS = new ArrayList<>();
    private static final List<Timed> STORMS = new ArrayList<>();
    /** Walls keyed by pattern seed: re-casting the same wall replaces it. */
    private static final Map<Long, Timed> WALLS = new HashMap<>();
    /** Shells keyed by target id: one wearer, one prism. */
    private static final Map<Integer, Shell> PRISONS = new HashMap<>();

    private CrystalMagicClient() {}

    /**
     * Packets that arrive with no level loaded are dropped. Each kind is filed under the list or
     * map that decides how long it lives and how it is drawn.
     */
    public static void handle(CrystalMagicFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        Timed t = new Timed(p, now);

        switch (p.kind()) {
            // Keyed by seed, so a second wall with the same seed replaces the first and restarts
            // its age.
            case 0 -> WALLS.put(p.seed(), t);
            case 1 -> {
                // A collapse retires the wall it tore down and plays out once.
                WALLS.remove(p.seed());
                BURSTS.add(t);
            }
            // Re-casting on the same target replaces the shell, which resets integrity to 1 and
            // clears any crack.
            case 7 -> PRISONS.put(p.targetId(), new Shell(p, now));
            case 8 -> {
                // A hit for a target with no live shell is ignored.
                Shell shell = PRISONS.get(p.targetId());
                if (shell != null) {
                    // Keeping the minimum means a later, higher integrity never undoes a dent
                    // already shown.
                    shell.integrity = Math.min(shell.integrity, p.value());
                    shell.crackedAt = now;
                }
            }
            case 9 -> {
                PRISONS.remove(p.targetId());
                BURSTS.add(t);
            }
            case 10 -> STORMS.add(t);
            case 11 -> {
                // Teardown: drop the storm and play its closing burst.
                STORMS.removeIf(s -> s.packet().seed() == p.seed());
                BURSTS.add(t);
            }
            default -> BURSTS.add(t);
        }
    }

    /**
     * Burst lifetimes in ticks. A burst is reaped once its age passes life + 1; a collapse (22) is
     * gone when now - born > 23. Ids here must match the render switch below.
     */
    private static float life(CrystalMagicFxPacket p) {
        return switch (p.kind()) {
            case 1 -> 22f;
            case 3 -> 14f;
            case 4 -> 12f;
            case 5 -> 14f;
            case 6 -> 10f;
            case 9 -> 22f;
            case 11 -> 40f;
            default -> 10f;
        };
    }

    /**
     * Lets a frame return before building the matrix and layer set.
     */
    private static boolean empty() {
        return BURSTS.isEmpty() && STORMS.isEmpty() && WALLS.isEmpty() && PRISONS.isEmpty();
    }

    private static void clear() {
        BURSTS.clear();
        STORMS.clear();
        WALLS.clear();
        PRISONS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level, every effect is dropped so none carries an old birth time into the next
        // level.
        if (level == null) {
            clear();
            return;
        }
        if (empty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();

        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Standing walls: re-emit every frame from start → end with the animation
        // driven by age. A collapse removes them; the slack here just reaps strays.
        WALLS.values().removeIf(w -> now - w.born() > w.packet().duration() + 8f + 2f || now < w.born());
        for (Timed t : WALLS.values()) {
            CrystalMagicFxPacket p = t.packet();
            float age = (now - t.born()) + partial;
            VFXHelper.Firing.crystalPillarWall(layers, world, cam,
                    p.start(), p.end(), p.value(), p.extra(), age, p.duration(), p.seed());
        }

        // Shard storms.
        STORMS.removeIf(s -> now - s.born() > s.packet().duration() + 6 || now < s.born());
        for (Timed t : STORMS) {
            CrystalMagicFxPacket p = t.packet();
            float age = (now - t.born()) + partial;
            VFXHelper.Firing.crystalShardStorm(layers, world, cam,
                    p.start(), p.value(), p.extra(), age, p.duration(), p.seed());
        }

        // Prison shells: follow the target while it is loaded, else stay at the cast position.
        PRISONS.values().removeIf(s -> now - s.born > s.packet.duration() + 4 || now < s.born);
        for (var entry : PRISONS.entrySet()) {
            Shell shell = entry.getValue();
            CrystalMagicFxPacket p = shell.packet;
            // The map key is the entity id. A null result means the target is not loaded, so the
            // shell stays at the packet's start position.
            Entity target = level.getEntity(entry.getKey());
            Vec3 feet = target != null ? target.getPosition(partial) : p.start();
            float age = (now - shell.born) + partial;
            // Flash starts at 1 on a hit and falls to 0 over 5 ticks; 2.5 ticks after the hit it
            // is 0.5. With no hit recorded it stays 0.
            float flash = shell.crackedAt == Long.MIN_VALUE ? 0f
                    : Math.max(0f, 1f - ((now - shell.crackedAt) + partial) / 5f);
            // Wearer in first person → keep the cocoon translucent so its own
            // geometry never walls off the view.
            float alpha = target != null && target == mc.getCameraEntity()
                    && mc.options.getCameraType().isFirstPerson() ? 0.35f : 1f;
            // Only the x and y of end() are passed here, as two floats.
            VFXHelper.Firing.crystalPrisonShell(layers, world, cam, feet,
                    (float) p.end().x, (float) p.end().y, age, p.duration(),
                    shell.integrity, flash, alpha, p.seed());
        }

        // One-shot bursts.
        BURSTS.removeIf(b -> now - b.born() > life(b.packet()) + 1 || now < b.born());
        for (Timed b : BURSTS) {
            CrystalMagicFxPacket p = b.packet();
            float age = (now - b.born()) + partial;
            // Kind 3 and the default case both draw an impact and differ only in the boolean flag.
            switch (p.kind()) {
                case 1 -> VFXHelper.Firing.crystalPillarCollapse(layers, world, cam,
                        p.start(), p.end(), p.value(), p.extra(), age, p.seed());
                case 3 -> VFXHelper.Firing.crystalPillarImpact(layers, world, cam,
                        p.start(), p.end(), age, true, p.seed());
                case 4 -> VFXHelper.Firing.prismBeam(layers, world, cam,
                        p.start(), p.end(), age, p.value(), p.targetId(), p.seed());
                case 5 -> VFXHelper.Firing.prismBeamSplit(layers, world, cam,
                        p.start(), p.end(), age, p.seed());
                case 6 -> VFXHelper.Firing.prismBeamHit(layers, world, cam,
                        p.start(), p.end(), age, Math.round(p.value()), p.seed());
                case 9 -> VFXHelper.Firing.crystalPrisonShatter(layers, world, cam,
                        p.start(), (float) p.end().x, (float) p.end().y, age, p.value() > 0f, p.seed());
                case 11 -> VFXHelper.Firing.crystalShardStormBurst(layers, world, cam,
                        p.start(), p.value(), age, p.seed());
                default -> VFXHelper.Firing.crystalPillarImpact(layers, world, cam,
                        p.start(), p.end(), age, false, p.seed());
            }
        }

        // All effects from this frame are emitted and flushed in one batch.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
