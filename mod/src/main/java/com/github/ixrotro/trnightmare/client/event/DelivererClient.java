/*
 * Keeps per-entity form, dome and edict entries keyed by entity id, plus a list of one-shot
 * effects, and draws them all in the after-particles render stage. handle fills these static
 * collections from each DelivererFxPacket and stamps entries with the level's game time. The
 * render handler prunes entries against that same clock, then draws domes, forms, edicts and
 * effects into one shared layer set, which is emitted and flushed once per frame. Losing the level
 * clears every collection, so no state carries over to a later world.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.DelivererFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The client side of the Deliverer's effects: the form, the dome and the
 * edict kept per entity from {@link DelivererFxPacket} updates, and the
 * one-shot effects, all drawn through {@link VFXHelper.Firing}.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DelivererClient {

    /** Ticks a moved dome takes to glide from its old position to the new one. */
    private static final float GLIDE = 10f;

    /**
     * born and expires are game ticks; from and movedAt drive the dome glide. The short
     * constructor sets from to at and movedAt to born, so a fresh entry sits still at its anchor.
     */
    private record Linked(long born, long expires, float size, Vec3 at, Vec3 from, long movedAt, int extra) {
        Linked(long born, long expires, float size, Vec3 at, int extra) {
            this(born, expires, size, at, at, born, extra);
        }

        /** Where the effect is at this frame, easing from {@link #from} to {@link #at}. */
        Vec3 position(long now, float partial) {
            // Example: movedAt 100, now 105, partial 0.5 gives 5.5 / 10 = 0.55 of the way. The
            // clamp holds k at 1 once the glide is over and at 0 if now is before movedAt.
            float k = Math.max(0f, Math.min(1f, (now - movedAt + partial) / GLIDE));
            return from.lerp(at, k);
        }
    }

    /**
     * A one-shot effect and the tick it arrived; its lifetime in ticks comes from packet.life().
     */
    private record Fx(DelivererFxPacket packet, long born) {
    }

    /**
     * A new packet of the same kind for the same id replaces the old entry, so its born resets and
     * the fade-in restarts.
     */
    private static final Map<Integer, Linked> FORMS = new HashMap<>();
    private static final Map<Integer, Linked> DOMES = new HashMap<>();
    private static final Map<Integer, Linked> EDICTS = new HashMap<>();
    private static final List<Fx> EFFECTS = new ArrayList<>();

    private DelivererClient() {
    }

    /** Server -> client dispatch. */
    public static void handle(DelivererFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        int id = packet.entityId();
        switch (packet.kind()) {
            // With a life of 0, the entry survives only through the tick it arrived, and envelope
            // gives it zero presence.
            case 0 -> FORMS.put(id, new Linked(now, now + packet.life(), packet.size(), packet.a(), packet.extra()));
            case 1 -> DOMES.put(id, new Linked(now, now + packet.life(), packet.size(), packet.a(), packet.extra()));
            case 2 -> EDICTS.put(id, new Linked(now, now + packet.life(), packet.size(), packet.a(), packet.extra()));
            // Kind 3 drops only the edict, while kind 4 drops all three entries for the entity.
            case 3 -> EDICTS.remove(id);
            case 4 -> {
                FORMS.remove(id);
                DOMES.remove(id);
                EDICTS.remove(id);
            }
            // Moving a dome keeps its timing and glides it from where it is now to the new anchor.
            case 9 -> {
                // A move for an entity without a dome is ignored. position(now, 0f) takes where
                // the dome is at the start of this tick, so a dome still gliding is re-based from
                // its current spot.
                Linked dome = DOMES.get(id);
                if (dome != null) {
                    DOMES.put(id, new Linked(dome.born, dome.expires, dome.size,
                            packet.a(), dome.position(now, 0f), now, dome.extra));
                }
            }
            // Every other kind goes to EFFECTS. Kinds with no case in the render switch draw
            // nothing and stay until their life runs out.
            default -> EFFECTS.add(new Fx(packet, now));
        }
    }

    /** How long a fresh effect takes to fade in, and to fade out before it expires. */
    private static final float ARRIVAL = 10f;
    private static final float DEPARTURE = 6f;

    /** The 0..1 presence envelope: fade in, stay, fade out. */
    private static float envelope(Linked link, long now, float partial) {
        // Example: born 100, expires 140, now 137, partial 0 gives in 3.7 and out 0.5, so the
        // result is 0.5. At now 102 it gives in 0.2 instead. The smaller of the two is then
        // clamped to 0..1.
        float in = (now - link.born + partial) / ARRIVAL;
        float out = (link.expires - now - partial) / DEPARTURE;
        return Math.max(0f, Math.min(1f, Math.min(in, out)));
    }

    /** The flat facing direction of an entity, from its body yaw when it has one. */
    private static Vec3 facing(Entity owner, float partial) {
        // Yaw is in degrees: living entities interpolate body yaw, others use view yaw. Yaw 0
        // gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        float yaw = owner instanceof LivingEntity living
                ? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot)
                : owner.getViewYRot(partial);
        float rad = yaw * 0.017453292F;
        return new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level nothing can be drawn or timed, so all state is dropped.
        if (level == null) {
            FORMS.clear();
            DOMES.clear();
            EDICTS.clear();
            EFFECTS.clear();
            return;
        }

        long now = level.getGameTime();
        // The expiry test is strict, so an entry is still drawn on the tick equal to expires.
        // Returning early when nothing is live skips building the VFXBuilder.
        FORMS.values().removeIf(l -> now > l.expires);
        DOMES.values().removeIf(l -> now > l.expires);
        EDICTS.values().removeIf(l -> now > l.expires);
        EFFECTS.removeIf(fx -> now - fx.born > fx.packet.life());
        if (FORMS.isEmpty() && DOMES.isEmpty() && EDICTS.isEmpty() && EFFECTS.isEmpty()) {
            return;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // t is an absolute clock shared by all animations, unlike each effect's own age.
        float t = now + partial;
        Vec3 cam = event.getCamera().getPosition();
        // Translating by the negated camera position lets every draw pass world coordinates and
        // land camera-relative.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(cam);
        VFXHelper.Layers layers = vfx.layers();

        // Domes need no entity: they draw at their glided anchor even when the entity is not
        // loaded.
        for (Linked link : DOMES.values()) {
            VFXHelper.Firing.delivererDome(layers, world, cam, link.position(now, partial), link.size, t,
                    envelope(link, now, partial), link.extra);
        }
        for (Map.Entry<Integer, Linked> entry : FORMS.entrySet()) {
            Entity owner = level.getEntity(entry.getKey());
            // Missing entities are skipped for this frame only; the entry remains until it
            // expires.
            if (owner == null) {
                continue;
            }
            // A form belonging to the camera entity in first person is still drawn, but
            // delivererForm receives !self. Edicts of that entity are skipped entirely.
            boolean self = owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
            Linked link = entry.getValue();
            // The form follows its entity live: position, height and facing are read every frame.
            VFXHelper.Firing.delivererForm(layers, world, cam, owner.getPosition(partial), owner.getBbHeight(),
                    facing(owner, partial), t, envelope(link, now, partial), !self, link.extra);
        }
        for (Map.Entry<Integer, Linked> entry : EDICTS.entrySet()) {
            Entity owner = level.getEntity(entry.getKey());
            boolean self = owner != null && owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
            if (owner != null && !self) {
                VFXHelper.Firing.delivererEdict(layers, world, cam, owner.getPosition(partial), owner.getBbHeight(),
                        t, envelope(entry.getValue(), now, partial));
            }
        }

        for (Fx fx : EFFECTS) {
            DelivererFxPacket p = fx.packet;
            float age = (now - fx.born) + partial;
            Entity owner = level.getEntity(p.entityId());
            boolean self = owner != null && owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
            switch (p.kind()) {
                case 5 -> VFXHelper.Firing.delivererSlash(layers, world, cam, p.a(), p.b(),
                        p.size(), age, p.life(), p.color());
                case 6 -> VFXHelper.Firing.delivererBurst(layers, world, cam, p.a(),
                        p.size(), age, p.life(), p.color(), p.seed());
                case 7, 8 -> VFXHelper.Firing.delivererBolt(layers, world, cam,
                        p.a(), p.b(), age, p.life(), p.color());
                case 10 -> VFXHelper.Firing.delivererRoad(layers, world, cam, p.a(), p.b(), age, p.life(), t);
                case 11 -> VFXHelper.Firing.delivererChariot(layers, world, cam, p.a(), p.b(), age, p.life());
                case 12 -> VFXHelper.Firing.delivererGift(layers, world, cam, p.a(), p.b(), age, p.life(), t);
                // Chains center at 55% of the owner's height while the owner is loaded, falling
                // back to point A otherwise.
                case 13 -> VFXHelper.Firing.delivererChains(layers, world, cam,
                        owner != null ? owner.getPosition(partial).add(0, owner.getBbHeight() * 0.55, 0) : p.a(),
                        age, p.life(), t);
                case 14 -> VFXHelper.Firing.delivererMeteor(layers, world, cam, p.a(), p.b(),
                        age, p.life(), p.color(), p.seed());
                case 15 -> VFXHelper.Firing.delivererFinal(layers, world, cam,
                        p.a(), p.size(), age, p.life(), p.seed());
                case 16 -> {
                    // With a zero B vector the effect follows its owner live; otherwise it stays at A.
                    boolean anchored = p.b().lengthSqr() < 1.0e-6 && owner != null;
                    Vec3 at = anchored ? owner.getPosition(partial) : p.a();
                    VFXHelper.Firing.delivererAuthority(layers, world, cam, at, p.b(), p.size(),
                            p.extra(), age, p.life(), p.color(), t, self);
                }
                default -> {
                }
            }
        }

        // Every effect shares one layer set, so the buffers are emitted and flushed once at the
        // end.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
