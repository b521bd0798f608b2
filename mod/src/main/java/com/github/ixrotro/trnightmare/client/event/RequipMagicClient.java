package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipArmory;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipForm;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipForms;
import com.github.ixrotro.trnightmare.client.vfx.RaceCosmeticsClient;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.RequipMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.RequipWeaponsPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client half of the requip weaponry. Tracks every requip effect's lifecycle and
 * feeds it into the {@link VFXHelper} engine.
 *
 * <p>Each effect is driven by a timestamped packet: the wheel halo and its ring
 * swords ({@link #WHEELS}, keyed by caster; a sword stops being drawn on the
 * ring once its flight packet arrives), {@link #FLIGHTS}, {@link #BLADES},
 * {@link #STORMS}, shatter and art pulses, flashes and form auras. Synced
 * {@link #WEAPONS} stacks are drawn as item models along the blades.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class RequipMagicClient {

    /** Fade-out window in ticks after the wheel's duration or end. */
    private static final float WHEEL_FADE = 6f;
    /**
     * Sword length on the ring, shorter than in flight.
     */
    private static final double WHEEL_SWORD = 1.1;
    /**
     * Sword length in flight; also scales the drawn weapon items.
     */
    private static final double FLIGHT_SWORD = 1.25;

    /** Requip flashes (kind 0). */
    private static final List<Timed> FLASHES = new ArrayList<>();
    /** Sword flights and their impacts (kind 2). */
    private static final List<Timed> FLIGHTS = new ArrayList<>();
    /** Blumenblatt fields (kind 4). */
    private static final List<Timed> STORMS = new ArrayList<>();
    /** Blumenblatt blade flights (kind 5). */
    private static final List<Timed> BLADES = new ArrayList<>();
    /** Ring-sword halos keyed by caster (kind 1..3). */
    private static final Map<Integer, Wheel> WHEELS = new HashMap<>();
    /** Weapon-break pulses (kind 7). */
    private static final List<Timed> BREAKS = new ArrayList<>();
    /** Art pulses (kind 8). */
    private static final List<Timed> ARTS = new ArrayList<>();
    /** Synced weapon stacks keyed by caster. */
    private static final Map<Integer, List<ItemStack>> WEAPONS = new HashMap<>();
    /** Weapon item stacks to draw this frame. */
    private static final List<QueuedWeapon> QUEUED = new ArrayList<>();

    private RequipMagicClient() {}

    public static void handle(RequipMagicFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Lifetimes count from client game time at arrival, not from server time.
        long gt = level.getGameTime();
        Timed timed = new Timed(p, gt);

        switch (p.kind()) {
            case 0 -> FLASHES.add(timed);
            // Any earlier wheel of the same caster is replaced, so its fired flags reset. The slot
            // count is the rounded value clamped to 1..32; for example, 7.6 gives 8 slots and 40
            // gives 32.
            case 1 -> WHEELS.put(p.casterId(), new Wheel(p, gt, Mth.clamp(Math.round(p.value()), 1, 32)));
            case 2 -> {
                Wheel wheel = WHEELS.get(p.casterId());
                int slot = Math.round(p.value());
                // The flight marks its ring slot as fired so the wheel stops drawing that sword.
                // The flight is still added when there is no wheel or the slot is out of range.
                if (wheel != null && slot >= 0 && slot < wheel.fired.length) wheel.fired[slot] = true;
                FLIGHTS.add(timed);
            }
            case 3 -> {
                Wheel wheel = WHEELS.get(p.casterId());
                // Only the first end packet counts, so a repeated end never restarts the fade.
                if (wheel != null && wheel.ended < 0) wheel.ended = gt;
            }
            case 4 -> STORMS.add(timed);
            case 5 -> BLADES.add(timed);
            case 6 -> RequipForms.setClientForm(p.casterId(), Math.round(p.value()));
            case 7 -> BREAKS.add(timed);
            case 8 -> ARTS.add(timed);
            default -> {}
        }
    }

    public static void handleWeapons(RequipWeaponsPacket p) {
        WEAPONS.put(p.casterId(), p.weapons());
    }

    private record Timed(RequipMagicFxPacket packet, long born) {}

    /** One wheel halo and the lifecycle of each of its swords. */
    private static final class Wheel {
        final RequipMagicFxPacket packet;
        final long born;
        /** Swords already launched from the ring. */
        final boolean[] fired;
        /** Game time the wheel ended; -1 while live. */
        long ended = -1;

        Wheel(RequipMagicFxPacket packet, long born, int count) {
            this.packet = packet;
            this.born = born;
            this.fired = new boolean[Math.max(1, count)];
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //   Weapon queue.
    // ─────────────────────────────────────────────────────────────────────

    /** Hook that queues the caster's synced stack for the given sword index; null when none are synced. */
    private static VFXHelper.Firing.@Nullable RequipBladeHook hook(int casterId, int index) {
        List<ItemStack> stacks = WEAPONS.get(casterId);
        if (stacks == null || stacks.isEmpty()) return null;
        // floorMod wraps any index onto the synced list, negatives included. With 3 stacks, index
        // 7 gives 1 and index -1 gives 2.
        ItemStack stack = stacks.get(Math.floorMod(index, stacks.size()));
        return (guard, dir, flat, size, alpha) -> {
            // The stack is chosen when the hook is built. Nearly faded blades queue no item model.
            if (alpha > 0.15f) QUEUED.add(new QueuedWeapon(stack, guard, dir, size));
        };
    }

    /** Renders this frame's queued weapon stacks through the shared buffer source. */
    private static void renderWeapons(Minecraft mc, ClientLevel level, Vec3 cam, MultiBufferSource buffers) {
        Vector3f model = new Vector3f(1, 1, 0).normalize();
        for (QueuedWeapon q : QUEUED) {
            Vec3 dir = q.dir().normalize();
            // The item sits 0.42 of the blade size along the blade from its guard, relative to the
            // camera.
            Vec3 base = q.guard().add(dir.scale(q.size() * 0.42)).subtract(cam);
            PoseStack pose = new PoseStack();
            pose.translate(base.x, base.y, base.z);
            // Item models lie along the (1, 1, 0) diagonal; point that at the blade.
            pose.mulPose(new Quaternionf().rotationTo(model, new Vector3f((float) dir.x, (float) dir.y, (float) dir.z)));
            // Item models scale by FLIGHT_SWORD on top of the blade size. A ring sword of 1.1
            // draws at 1.375.
            float s = (float) (q.size() * FLIGHT_SWORD);
            pose.scale(s, s, s);
            mc.getItemRenderer().renderStatic(q.stack(), ItemDisplayContext.NONE,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pose, buffers, level, 0);
        }
        // QUEUED only holds stacks added by hooks during this frame, so it is emptied after
        // drawing.
        QUEUED.clear();
    }

    /** Entity center for live flight tracking. */
    private static Vec3 centerOf(Entity entity, float pt) {
        // The midpoint of the entity's bounding-box height.
        return entity.getPosition(pt).add(0, entity.getBbHeight() * 0.5, 0);
    }

    private static boolean empty() {
        return FLASHES.isEmpty() && FLIGHTS.isEmpty() && STORMS.isEmpty() && BLADES.isEmpty()
                && WHEELS.isEmpty() && BREAKS.isEmpty() && ARTS.isEmpty() && RequipForms.clientForms().isEmpty();
    }

    private static void clear() {
        BREAKS.clear();
        ARTS.clear();
        WEAPONS.clear();
        QUEUED.clear();
        RequipForms.clientForms().clear();
        FLASHES.clear();
        FLIGHTS.clear();
        STORMS.clear();
        BLADES.clear();
        WHEELS.clear();
    }

    // ─────────────────────────────────────────────────────────────────────
    //   Render.
    // ─────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Without a level, all state is dropped so nothing from the previous world is drawn
            // later.
            clear();
            return;
        }
        // WEAPONS is not checked, so synced stacks alone draw nothing.
        if (empty()) return;

        long gameTime = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Layers are built in world space; this matrix makes them camera-relative.
        Matrix4f mv = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);

        VFXHelper.Layers layers = new VFXHelper.Layers();

        // ── Requip flashes at the caster's feet.
        FLASHES.removeIf(b -> gameTime - b.born() > 17f || gameTime < b.born());
        for (Timed b : FLASHES) {
            RequipMagicFxPacket p = b.packet();
            Entity src = level.getEntity(p.casterId());
            Vec3 origin = src != null ? src.getPosition(partial) : p.start();
            VFXHelper.Firing.requipFlash(layers, null, cam, origin,
                    p.value(), gameTime - b.born() + partial, p.seed());
        }

        // ── Ring-sword halos: the wheel frames the caster, with every
        //    sword not yet launched drawn on its ring slot. ───────────────────
        WHEELS.values().removeIf(w -> gameTime < w.born
                || gameTime - w.born > w.packet.duration() + WHEEL_FADE
                || (w.ended >= 0 && gameTime - w.ended > WHEEL_FADE));
        for (Map.Entry<Integer, Wheel> e : WHEELS.entrySet()) {
            Wheel w = e.getValue();
            Entity src = level.getEntity(e.getKey());
            // A missing or dead caster only skips drawing. Removal is left to the time checks
            // above.
            if (src == null || !src.isAlive()) continue;
            float age = gameTime - w.born + partial;
            // Fades in over 5 ticks and out over the last WHEEL_FADE ticks of duration +
            // WHEEL_FADE. With duration 40, age 2.5 gives 0.5 and age 43 gives 0.5.
            float fade = Mth.clamp(age / 5f, 0f, 1f)
                    * Mth.clamp((w.packet.duration() + WHEEL_FADE - age) / WHEEL_FADE, 0f, 1f);
            // An ended wheel also fades to 0 over WHEEL_FADE ticks from its end time.
            if (w.ended >= 0) fade *= Mth.clamp(1f - (gameTime - w.ended + partial) / WHEEL_FADE, 0f, 1f);
            if (fade <= 0.01f) continue;

            Vec3 eyePos = src.getEyePosition(partial);
            float yaw = src.getViewYRot(partial);
            // The ring radius travels in end().x and is held to at least 0.3.
            double radius = Math.max(0.3, w.packet.end().x);
            Vec3 center = RequipArmory.wheelCenter(eyePos, yaw);
            Vec3 rightAxis = RequipArmory.wheelRight(yaw);
            Vec3 look = src.getViewVector(partial);

            VFXHelper.Firing.requipWheelHalo(layers, null, cam, center, rightAxis, radius, age, fade);

            int total = w.fired.length;
            for (int i = 0; i < total; i++) {
                if (w.fired[i]) continue; // launched — its flight packet owns it
                Vec3 guard = RequipArmory.wheelSlot(eyePos, yaw, i, total, radius, age);
                Vec3 radial = guard.subtract(center);
                // The sword points mostly along the view, tilted outward by 0.35 of its offset
                // from the center.
                Vec3 dir = look.add(radial.scale(0.35)).normalize();
                // The guard sits 0.45 of the sword length behind the slot. A small bob, phased per
                // slot, keeps the swords from moving in step.
                Vec3 guardPoint = guard.subtract(dir.scale(WHEEL_SWORD * 0.45))
                        .add(0, Math.sin(age * 0.2 + i) * 0.04, 0);
                VFXHelper.Firing.requipSword(layers, null, cam, guardPoint, dir, radial,
                        WHEEL_SWORD, fade, fade, hook(e.getKey(), i));
            }
        }

        // ── Sword flights along an arc, then their impact. ─────
        FLIGHTS.removeIf(b -> gameTime < b.born()
                || gameTime - b.born() > b.packet().duration() + 14f + 1f);
        for (Timed b : FLIGHTS) {
            RequipMagicFxPacket p = b.packet();
            float age = gameTime - b.born() + partial;

            Entity tracked = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
            // While the target is loaded and alive, the flight homes on its center. Otherwise it
            // flies to the packet end.
            Vec3 end = tracked != null && tracked.isAlive() ? centerOf(tracked, partial) : p.end();

            // The duration is at least 1 so that k never divides by zero.
            float duration = Math.max(1, p.duration());
            if (age < duration) {
                float k = age / duration;
                // The arc rises 0.6 blocks at its midpoint (k = 0.5) and is flat at both ends.
                Vec3 position = p.start().lerp(end, k).add(0, Math.sin(Math.PI * k) * 0.6, 0);
                // The heading comes from a point 0.08 further along the arc, capped at the end
                // point.
                Vec3 ahead = p.start().lerp(end, Math.min(1f, k + 0.08f)).add(0, Math.sin(Math.PI * Math.min(1f, k + 0.08f)) * 0.6, 0);
                Vec3 dir = ahead.subtract(position);
                // Near the end the look-ahead point can coincide with the position. In that case
                // the straight start-to-end line is used.
                if (dir.lengthSqr() < 1.0e-6) dir = end.subtract(p.start());
                int casterId = p.casterId();
                VFXHelper.Firing.requipFlight(layers, null, cam, position, dir,
                        FLIGHT_SWORD, Mth.clamp(age / 2f, 0f, 1f), hook(casterId, Math.round(p.value())));
            } else {
                // The impact age starts at 0 when the flight arrives.
                VFXHelper.Firing.requipImpact(layers, null, cam, end,
                        age - duration, p.seed());
            }
        }

        // ── Blumenblatt fields. ───────
        STORMS.removeIf(b -> gameTime < b.born() || gameTime - b.born() > b.packet().duration() + 12L);
        for (Timed b : STORMS) {
            RequipMagicFxPacket p = b.packet();
            VFXHelper.Firing.blumenblattField(layers, null, cam, p.start(), p.value(),
                    p.end().y, gameTime - b.born() + partial, p.duration(), p.seed());
        }

        // ── Blumenblatt blade flights from start to end. ────────────
        BLADES.removeIf(b -> gameTime < b.born() || gameTime - b.born() > b.packet().duration() + 22f + 1f);
        for (Timed b : BLADES) {
            RequipMagicFxPacket p = b.packet();
            float age = gameTime - b.born() + partial;
            int duration = Math.max(1, p.duration());
            VFXHelper.Firing.blumenblattBlade(layers, null, cam, p.start(), p.end(),
                    age, duration, p.seed(), hook(p.casterId(), Math.round(p.value())));
        }

        // ── Shatter and art pulses. ──────────────────────
        BREAKS.removeIf(b -> gameTime < b.born()
                || gameTime - b.born() > b.packet().duration() + 1L);
        for (Timed b : BREAKS) {
            RequipMagicFxPacket p = b.packet();
            Entity caster = level.getEntity(p.casterId());
            RequipForm form = RequipForm.of(Math.round(p.value()));
            Vec3 origin = caster != null ? caster.getPosition(partial) : p.start();
            // Without the caster, the packet start, a 1.8 height and white are used.
            float height = caster != null ? caster.getBbHeight() : 1.8f;
            int color = form != null ? form.color() : 0xFFFFFF;
            VFXHelper.Firing.requipShatter(layers, null, cam, origin, height, color,
                    gameTime - b.born() + partial, p.duration(), p.seed());
        }
        ARTS.removeIf(b -> gameTime < b.born()
                || gameTime - b.born() > b.packet().duration() + 1L);
        for (Timed b : ARTS) {
            RequipMagicFxPacket p = b.packet();
            Vec3 start = p.start();
            Vec3 end = p.end();
            // Art 5 follows the caster's eye and view when the caster is loaded;
            // otherwise its end is an offset from the start.
            if (p.targetId() == 5
                    && level.getEntity(p.casterId()) instanceof LivingEntity caster) {
                start = caster.getEyePosition(partial);
                end = start.add(caster.getViewVector(partial));
            } else if (p.targetId() == 5) {
                // Without the caster, end is read as an offset from start.
                end = start.add(end);
            }
            VFXHelper.Firing.requipArt(layers, null, cam, p.targetId(), start, end,
                    gameTime - b.born() + partial, p.duration(), p.value(), p.seed());
        }

        Iterator<Map.Entry<Integer, Integer>> forms = RequipForms.clientForms().entrySet().iterator();
        while (forms.hasNext()) {
            Map.Entry<Integer, Integer> form = forms.next();
            Entity caster = level.getEntity(form.getKey());
            RequipForm value = RequipForm.of(form.getValue());
            if (value == null || caster == null || !caster.isAlive()) {
                // Entries are removed only when the caster is unloaded or the form id is unknown.
                // A dead but loaded caster keeps its form.
                if (caster == null || value == null) forms.remove();
                continue;
            }
            // The generic aura is drawn only for forms with no registered race cosmetic.
            if (RaceCosmeticsClient.get(RequipForms.cosmeticId(value)) == null) {
                VFXHelper.Firing.requipFormAura(layers, null, cam, caster.getPosition(partial),
                        caster.getBbHeight(), value.color(), caster.tickCount + partial, 1f);
            }
        }

        // Order matters here. Layers are emitted first, then the queued weapons go into the same
        // buffer source, and it is ended once.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();

        // ── Emit everything built this frame. ──────────────────────────
        layers.emit(buffers, mv);

        // ── Weapon stacks last so the item renderer draws into the same
        //    batch; the shared buffer source is flushed once. ──
        if (!QUEUED.isEmpty()) renderWeapons(mc, level, cam, buffers);
        VFXHelper.Layers.endBatch(buffers);
    }

    /** A weapon stack to draw at a blade's guard, pointing along its direction. */
    private record QueuedWeapon(ItemStack stack, Vec3 guard, Vec3 dir, double size) {}
}
