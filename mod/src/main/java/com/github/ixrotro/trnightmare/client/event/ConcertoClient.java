package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.ConcertoFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client side of the Concerto passive: mirrors the per-entity state the server
 * sends through {@link ConcertoFxPacket} and draws the FX it sends.
 *
 * <p>The FX follow their entity while it is alive; once it is gone they keep
 * the last known position (or the packet's anchor), and streams are cut short.
 * State that has not been refreshed for {@link #STATE_TIMEOUT} ticks is dropped.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ConcertoClient {

    /**
     * Per-entity state mirror plus the frame-eased displays. {@code flags}
     * holds the server's flags as delivered.
     */
    private static final class State {
        int flags;
        float encore;
        float shown;
        float concerto;
        long seen;
    }

    /**
     * Game ticks. A state not synced for more than this many ticks is treated as gone and removed
     * the next time it is read.
     */
    private static final long STATE_TIMEOUT = 40;
    private static final Map<Integer, State> STATES = new HashMap<>();

    private ConcertoClient() {
    }

    /**
     * Reading also prunes. Apart from a sync with life 0 and leaving the world, this is the only
     * place STATES entries are removed. A stamp newer than the clock can show up when game time
     * drops below it.
     */
    @Nullable
    private static State state(int entityId, long now) {
        State state = STATES.get(entityId);
        // 40 ticks without a sync - or a stamp from the future - reads as gone.
        if (state == null || now - state.seen > STATE_TIMEOUT || now < state.seen) {
            STATES.remove(entityId);
            return null;
        }
        return state;
    }

    @Nullable
    private static State live(int entityId) {
        var level = Minecraft.getInstance().level;
        return level == null ? null : state(entityId, level.getGameTime());
    }

    /** The eased Encore display; 0 once the entity has gone quiet. */
    public static float encore(int entityId) {
        State state = live(entityId);
        if (state == null) {
            return 0F;
        }
        // Eases 5% of the gap per call, so the rate follows how often this is called, not ticks.
        // From 0 toward 1 it reads 0.05 after one call and about 0.40 after ten.
        state.shown = Mth.lerp(0.05F, state.shown, state.encore);
        return state.shown;
    }

    /**
     * The climactic display's fade: eases toward 1 while flag bit 2 is set,
     * toward 0 otherwise.
     */
    public static float concerto(int entityId) {
        State state = live(entityId);
        if (state == null) {
            return 0F;
        }
        float target = (state.flags & 2) != 0 ? 1F : 0F;
        // Eases 4% of the gap per call. From 0 toward 1 it reaches about 0.64 after 25 calls.
        state.concerto = Mth.lerp(0.04F, state.concerto, target);
        return state.concerto;
    }

    // --- FX mirror ---

    private static final class Fx {
        final int entityId;
        final int kind;
        final Vec3 anchor;
        final float size;
        final float power;
        final long seed;
        /**
         * Game time of arrival. An effect is drawn while 0 <= now - born <= life.
         */
        final long born;
        int life;

        /**
         * Null until the first frame draws it. After that it holds the last tracked position.
         */
        @Nullable
        Vec3 feet;
        double height;
        float yaw;

        Fx(ConcertoFxPacket packet, int life, long born) {
            this.entityId = packet.entityId();
            this.kind = packet.kind();
            this.anchor = new Vec3(packet.x(), packet.y(), packet.z());
            this.size = packet.size();
            this.power = packet.power();
            this.seed = packet.seed();
            this.born = born;
            this.life = life;
            // Kinds 7 and 4 start at 1.8, others at size with a floor of 0.5. Tracking replaces
            // this with the bounding-box height for every kind but 4.
            this.height = (packet.kind() == 7
                    || packet.kind() == 4)
                    ? 1.8D : Math.max(0.5F, packet.size());
        }

    }

    private static final List<Fx> EFFECTS = new ArrayList<>();

    /** Client-side life per kind; other kinds use the server's value. */
    private static int life(ConcertoFxPacket packet) {
        // Kinds 2, 4 and 7 ignore the packet's life. Other kinds get at least 1, so a zero or
        // negative value still draws.
        return switch (packet.kind()) {
            case 2 -> 30;
            case 4 -> 40;
            case 7 -> 30;
            default -> Math.max(1, packet.life());
        };
    }

    /** Kinds that persist per entity and are replaced by a newer one. */
    private static boolean stream(int kind) {
        return kind == 1 || kind == 6
                || kind == 3;
    }

    public static void handle(ConcertoFxPacket packet) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        int id = packet.entityId();
        int kind = packet.kind();

        // State sync: life carries the flags, power the Encore value.
        if (kind == 0) {
            // Life 0 means no flags, so a sync with no flags set drops the state instead of
            // storing it.
            if (packet.life() == 0) {
                STATES.remove(id);
                return;
            }
            State state = STATES.computeIfAbsent(id, k -> new State());
            // An expired or new entry jumps straight to the value instead of easing from a stale
            // one. A new entry has seen 0, so this holds once game time is past 40.
            if (now - state.seen > STATE_TIMEOUT) {
                state.shown = packet.power();
            }
            state.flags = packet.life();
            state.encore = packet.power();
            state.seen = now;
            return;
        }

        // The release cuts every live stream of this entity short.
        if (kind == 5) {
            for (Fx fx : EFFECTS) {
                if (fx.entityId != id || !stream(fx.kind)) continue;
                // Caps the life at the current age + 12 and keeps it if already shorter. Born 100,
                // now 150, life 200 gives life 62, ending at tick 162.
                fx.life = (int) Math.min(fx.life, now - fx.born + 12L);
            }
            return;
        }
        // A new stream replaces the entity's previous one of that kind.
        if (stream(kind)) {
            // Removed before the add, so each entity holds at most one stream per kind.
            EFFECTS.removeIf(fx -> fx.entityId == id && fx.kind == kind);
        }
        // Kinds 0 and 5 returned above and never become effects.
        EFFECTS.add(new Fx(packet, life(packet), now));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only this stage draws, otherwise the FX would be emitted once per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        var level = mc.level;
        // No world: the FX and state are strays, clear them.
        if (level == null) {
            EFFECTS.clear();
            STATES.clear();
            return;
        }
        if (EFFECTS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Camera-relative world transform.
        Matrix4f world = new Matrix4f().translate(
                (float) -cam.x, (float) -cam.y, (float) -cam.z);

        // Collected here, drawn once at the stage's end.
        VFXHelper.Layers layer = new VFXHelper.Layers();

        // Strip expired effects before drawing anything.
        EFFECTS.removeIf(fx -> now < fx.born || now - fx.born > fx.life);
        for (Fx fx : EFFECTS) {
            // The partial tick makes age grow smoothly between ticks.
            float age = now - fx.born + partial;
            // Follow the entity's interpolated position while it is alive.
            var entity = level.getEntity(fx.entityId);
            if (entity != null && entity.isAlive()) {
                fx.yaw = entity instanceof LivingEntity living
                        ? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot)
                        : entity.getViewYRot(partial);
                // Kind 4 never tracks position or height. It is drawn at its anchor.
                if (fx.kind != 4) {
                    fx.feet = entity.getPosition(partial);
                    fx.height = entity.getBbHeight();
                }
            } else if (fx.feet == null) {
                // Gone before its first frame: draw at the birth anchor.
                fx.feet = fx.anchor;
            } else if (stream(fx.kind)) {
                // Gone mid-stream: keep the last position and end shortly.
                fx.life = Math.min(fx.life, (int) age + 10);
            }
            // Defensive: never draw from a null position.
            if (fx.feet == null) {
                fx.feet = fx.anchor;
            }
            switch (fx.kind) {
                case 2 -> VFXHelper.Firing.concertoNotes(
                        layer, null, cam,
                        fx.feet, fx.height, age, fx.power, fx.seed);
                case 3 -> VFXHelper.Firing.concertoAscension(
                        layer, null, cam,
                        fx.feet, fx.height, fx.yaw, age, fx.life, fx.seed);
                // Drawn at its anchor, not at the tracked position.
                case 4 -> VFXHelper.Firing.concertoFinale(
                        layer, null, cam,
                        fx.anchor, fx.size, fx.yaw, age, fx.seed);
                case 1 -> VFXHelper.Firing.concertoSong(
                        layer, null, cam,
                        fx.feet, fx.height, age, fx.life, fx.power,
                        VFXHelper.Firing.concertoAriaColor(), fx.seed);
                case 6 -> VFXHelper.Firing.concertoSong(
                        layer, null, cam,
                        fx.feet, fx.height, age, fx.life, fx.power,
                        VFXHelper.Firing.concertoHumColor(), fx.seed);
                case 7 -> VFXHelper.Firing.concertoAria(
                        layer, null, cam,
                        fx.feet, fx.height, fx.yaw, fx.size, age, fx.seed);
                default -> { }
            }
        }
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // Emit must come before the batch ends, or nothing collected is drawn.
        layer.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
