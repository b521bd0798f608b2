/*
 * Plays Zinthos effects on the client. handle sorts each packet by kind into one of five maps of
 * Linked presences, keyed by entity id, or into a list of one-shots. The render handler prunes
 * expired entries and returns early if nothing remains. Otherwise it draws every presence at its
 * entity's current interpolated pose, scaled by a fade envelope, and then draws each one-shot by
 * its age. Everything is batched through a VFXBuilder and flushed once per frame.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.ZinthosFxPacket;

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
 * Runs Zinthos's lingering presences and one-shot effects:
 *
 * <ul>
 *   <li>Grasp bands follow their target every frame for as long as the grasp is
 *       renewed.</li>
 *   <li>Block, wall, rage and meditation presences are registered per caster and follow
 *       them; walls and rages can also be ended early by a single packet.</li>
 *   <li>Everything else is one-shot and plays for its packet's life.</li>
 * </ul>
 *
 * <p>Presences fade in and out instead of switching off.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ZinthosClient {

    /** A presence tied to an entity, with its birth and expiry times (game ticks). */
    private record Linked(long born, long expires, float size, int color, int extra) {}

    /**
     * A one-shot effect with the game tick it arrived.
     */
    private record Fx(ZinthosFxPacket packet, long born) {}

    /** Fade over four ticks at either end. */
    private static final int FADE = 4;

    /**
     * At most one presence per entity in each map, because a new packet overwrites the value
     * through link.
     */
    private static final java.util.Map<Integer, Linked> GRASPED = new HashMap<>();
    private static final java.util.Map<Integer, Linked> BLOCKS = new HashMap<>();
    private static final java.util.Map<Integer, Linked> WALLS = new HashMap<>();
    private static final java.util.Map<Integer, Linked> RAGES = new HashMap<>();
    private static final java.util.Map<Integer, Linked> MEDITATIONS = new HashMap<>();
    private static final List<Fx> EFFECTS = new ArrayList<>();

    private ZinthosClient() {}

    public static void handle(ZinthosFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();

        // Presences key on the caster's id, except grasps, which key on the target's id, so each
        // target shows a single band.
        int id = packet.entityId();
        switch (packet.kind()) {
            case 0 ->
                    GRASPED.put(packet.targetId(), link(GRASPED.get(packet.targetId()), packet, now));

            case 1 ->
                    BLOCKS.put(id, link(BLOCKS.get(id), packet, now));

            case 4 ->
                    WALLS.put(id, link(WALLS.get(id), packet, now));

            case 9 ->
                    RAGES.put(id, link(RAGES.get(id), packet, now));

            // Removal drops the presence at once, skipping the fade-out the envelope would give.
            case 10 -> RAGES.remove(id);
            case 5 -> WALLS.remove(id);
            // No packet kind removes meditations here, so they end only on expiry.
            case 11 -> MEDITATIONS.put(id, link(MEDITATIONS.get(id), packet, now));
            // Kinds with no case in the render switch are still stored, but draw nothing until
            // their life passes.
            default -> EFFECTS.add(new Fx(packet, now));
        }
    }

    /**
     * Renewing a presence keeps its original birth so its fade-in is not replayed, and
     * pushes the expiry forward instead.
     */
    private static Linked link(Linked old, ZinthosFxPacket p, long now) {
        // A first packet at tick 100 with life 40 gives born 100 and expires 140. A renewal at 130
        // with life 40 keeps born 100 and sets expires 170, and size, color and extra take the new
        // packet's values.
        return new Linked(old != null ? old.born : now, now + p.life(),
                p.size(), p.color(), p.extra());
    }

    private static boolean idle() {
        return GRASPED.isEmpty() && BLOCKS.isEmpty() && WALLS.isEmpty() && RAGES.isEmpty()
                && MEDITATIONS.isEmpty() && EFFECTS.isEmpty();
    }

    private static void clear() {
        GRASPED.clear();
        BLOCKS.clear();
        WALLS.clear();
        RAGES.clear();
        MEDITATIONS.clear();
        EFFECTS.clear();
    }

    /** Alpha at the given instant: rises over {@link #FADE} ticks in, and out. */
    private static float envelope(Linked link, long now, float partial) {
        // Born 100, expires 140: at tick 101 with partial 0.5, in = 1.5/4 = 0.375, which sets the
        // alpha. Near 138, out shrinks the same way. A life under eight ticks never reaches full
        // alpha.
        float in = (now - link.born + partial) / FADE;
        float out = (link.expires - now - partial) / FADE;
        return Math.max(0f, Math.min(1f, Math.min(in, out)));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            clear();
            return;
        }

        long now = level.getGameTime();
        // Strict greater-than keeps a presence through its expiry tick, where its envelope has
        // already reached 0.
        GRASPED.values().removeIf(l -> now > l.expires);
        BLOCKS.values().removeIf(l -> now > l.expires);
        WALLS.values().removeIf(l -> now > l.expires);
        RAGES.values().removeIf(l -> now > l.expires);
        MEDITATIONS.values().removeIf(l -> now > l.expires);
        // One-shots also go when their birth lies ahead of the current game time, as when the
        // clock moves backwards.
        EFFECTS.removeIf(fx -> now < fx.born || now - fx.born > fx.packet.life());
        // Nothing is built or emitted when no presence or one-shot is left.
        if (idle()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Absolute time with the partial tick, used by the presences for animation phase.
        float t = now + partial;
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(cam);
        VFXHelper.Layers layers = vfx.layers();

        // ──────  Presences  ────────────────────────────────────────────────────────────
        for (var entry : GRASPED.entrySet()) {
            Entity target = level.getEntity(entry.getKey());
            // A target that is not loaded is skipped this frame but kept until it expires.
            if (target == null) continue;
            // Re-read the position each frame so the band follows the target.
            Vec3 center = target.getPosition(partial).add(0, target.getBbHeight() * 0.5, 0);
            // Half the bounding width and height are passed as the band's radii.
            VFXHelper.Firing.zinthosGrasp(layers, world, cam, center,
                    target.getBbWidth() * 0.5, target.getBbHeight() * 0.5, t,
                    envelope(entry.getValue(), now, partial));
        }

        for (var entry : BLOCKS.entrySet()) {
            Entity owner = level.getEntity(entry.getKey());
            if (owner == null) continue;
            Linked l = entry.getValue();
            // Size is the distance ahead of the eyes along the view: a size of 2 puts the block
            // two blocks in front.
            Vec3 at = owner.getEyePosition(partial).add(owner.getViewVector(partial).scale(l.size));
            VFXHelper.Firing.zinthosBlock(layers, world, cam, at, l.color, t, envelope(l, now, partial));
        }

        for (var entry : WALLS.entrySet()) {
            Entity owner = level.getEntity(entry.getKey());
            if (owner == null) continue;
            Linked l = entry.getValue();
            float alpha = envelope(l, now, partial);
            if (l.extra == 1) {
                // Extra 1 raises a dome around the owner instead of a wall in front of them.
                VFXHelper.Firing.zinthosDome(layers, world, cam,
                        owner.getPosition(partial), l.size, t, alpha);
            } else {
                Vec3 look = owner.getViewVector(partial);
                // The wall starts 1.6 blocks ahead of the eyes and faces along the look vector.
                Vec3 from = owner.getEyePosition(partial).add(look.scale(1.6));
                VFXHelper.Firing.zinthosWall(layers, world, cam, from, look, l.size, t, alpha);
            }
        }

        for (var entry : RAGES.entrySet()) {
            Entity owner = level.getEntity(entry.getKey());
            if (owner == null) continue;
            // The last flag is off when the owner is the camera entity seen in first person.
            boolean self = owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
            // The aura is centred at 55% of the owner's height.
            VFXHelper.Firing.zinthosRage(layers, world, cam,
                    owner.getPosition(partial).add(0, owner.getBbHeight() * 0.55, 0),
                    owner.getEyePosition(partial), owner.getViewVector(partial),
                    entry.getValue().size, t, envelope(entry.getValue(), now, partial), !self);
        }

        for (var entry : MEDITATIONS.entrySet()) {
            Entity owner = level.getEntity(entry.getKey());
            if (owner == null) continue;
            VFXHelper.Firing.zinthosMeditate(layers, world, cam, owner.getPosition(partial),
                    t, envelope(entry.getValue(), now, partial));
        }

        // ──────  One-shots  ───────────────────
        for (Fx fx : EFFECTS) {
            ZinthosFxPacket p = fx.packet;
            float age = (now - fx.born) + partial;
            switch (p.kind()) {
                case 2 ->
                        VFXHelper.Firing.zinthosBlock(layers, world, cam,
                                p.a().lerp(p.b(), Math.min(1f, age / Math.max(1, p.life()))),
                                p.color(), t, 1f);
                case 3 -> {
                    Vec3 end = p.b();
                    // The flight homes on a loaded target's mid-height, and otherwise flies to b.
                    if (p.targetId() >= 0) {
                        Entity target = level.getEntity(p.targetId());
                        if (target != null)
                            end = target.getPosition(partial).add(0, target.getBbHeight() * 0.5, 0);
                    }
                    VFXHelper.Firing.zinthosRavenFlight(layers, world, cam, p.a(), end,
                            age, p.life(), p.size(), p.extra(), p.seed());
                }
                case 6 ->
                        VFXHelper.Firing.zinthosReturn(layers, world, cam, p.a(), p.b(),
                                age, p.life(), p.size());
                case 7 ->
                        VFXHelper.Firing.zinthosBurst(layers, world, cam, p.a(), p.size(),
                                age, p.life(), p.color(), p.seed());
                case 8 ->
                        VFXHelper.Firing.zinthosPool(layers, world, cam, p.a(), p.size(),
                                age, p.life(), p.seed());
                default -> {
                }
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // Emit then flush, so this frame's geometry is drawn before the next frame.
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
