/*
 * Stores lumin magic effect packets on the client and draws them through the game's render and fog
 * events. handle() stamps each packet with the level's game time. It then sorts the packet by kind
 * into a burst list, a field list, the veil or sword expiry maps, or the single screen-flash slot.
 * Each frame, the event handlers read that shared static state. World render draws and prunes
 * fields and bursts, living render hides veiled entities, and GUI render draws the flash. The fog
 * handler tints fog inside daybreak fields, and hand render draws the first-person blade. Logout,
 * or a world render with no level, wipes all of it.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.LuminMagicFxPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * Client side of the lumin magic effects.
 *
 * <p>Keeps the received effect packets (one-shot bursts, long-lived fields, veiled entities and
 * active swords) and forwards their rendering to {@link VFXHelper.Firing}.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class LuminMagicClient {
    private LuminMagicClient() {}

    /**
     * Blade direction in hand space, normalized to unit length; onRenderHand negates its x for
     * left-handed players.
     */
    private static final Vec3 FP_AXIS = new Vec3(-0.12, 0.72, -0.68).normalize();
    /**
     * Passed unchanged to luminSwordBlade for both hands, unlike FP_AXIS, whose x is mirrored.
     */
    private static final Vec3 FP_FLAT = new Vec3(1, 0, 0);

    /**
     * Pairs a packet with the game tick it arrived on; every age below is now minus born plus the
     * partial tick.
     */
    private record Timed(LuminMagicFxPacket packet, long born) {}

    private static final List<Timed> BURSTS = new ArrayList<>();
    private static final List<Timed> FIELDS = new ArrayList<>();
    /** casterId → veil end (game time) for the invisibility veil. */
    private static final Map<Integer, Long> VEILED = new HashMap<>();
    /** casterId → sword active-until (game time). */
    private static final Map<Integer, Long> SWORDS = new HashMap<>();
    /**
     * Long.MIN_VALUE is the sentinel for no active screen flash; onRenderGui resets to it once the
     * flash is over.
     */
    private static long screenBorn = Long.MIN_VALUE;
    private static int screenLife;

    /**
     * Returns 0 when no level is loaded, so expiry checks then compare stored ticks against 0.
     */
    private static long now() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0L : level.getGameTime();
    }

    // ===================================================================== packets

    /** Packet entry point. */
    public static void handle(LuminMagicFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level the packet is dropped, since there is no game time to stamp it with.
        if (level == null) return;
        long now = level.getGameTime();
        Timed timed = new Timed(packet, now);
        // Kind 1 replaces any running screen flash, with its life clamped to at least one tick.
        // Kind 7 sets a sword expiry of arrival plus duration plus 20 ticks, so a sword on at tick
        // 1000 for 100 ticks stays active through tick 1120. Kinds 10 and 11 become fields, and
        // every other kind becomes a burst.
        switch (packet.kind()) {
            // screen flash
            case 1 -> { screenBorn = now; screenLife = Math.max(1, packet.duration()); }
            // veil begin
            case 4 -> {
                // Only a positive value registers the veil, with the same 20-tick grace as swords;
                // the veil burst is drawn either way.
                if (packet.value() > 0f) VEILED.put(packet.casterId(), now + packet.duration() + 20L);
                BURSTS.add(timed);
            }
            // veil end
            case 5 -> {
                // Veil end removes the entry at once but still queues a burst so the ending effect
                // is drawn.
                VEILED.remove(packet.casterId());
                BURSTS.add(timed);
            }
            // sword on / off
            case 7 -> SWORDS.put(packet.casterId(), now + packet.duration() + 20L);
            case 8 -> SWORDS.remove(packet.casterId());
            // jewel rain / daybreak fields
            case 10, 11 -> FIELDS.add(timed);
            default -> BURSTS.add(timed);
        }
    }

    /** Is this caster's sword currently active? Expired entries are dropped. */
    public static boolean swordActive(int entityId) {
        // Expiry is checked lazily here; an entry counts as active up to and including its until
        // tick, then is removed on the first later query.
        Long until = SWORDS.get(entityId);
        if (until == null) return false;
        if (now() > until) { SWORDS.remove(entityId); return false; }
        return true;
    }

    /** Is this entity currently veiled? Expired entries are dropped. */
    public static boolean veiled(int entityId) {
        // Cheap exit, since onRenderLiving calls this for every rendered living entity.
        if (VEILED.isEmpty()) return false;
        Long until = VEILED.get(entityId);
        if (until == null) return false;
        if (now() > until) { VEILED.remove(entityId); return false; }
        return true;
    }

    /** Lifetime in ticks of a one-shot burst, by kind. */
    private static float life(LuminMagicFxPacket p) {
        // Pruning allows one extra tick. A kind-0 burst born at tick 100 is still drawn at tick
        // 117 and removed at tick 118, when 18 exceeds 16 + 1.
        return switch (p.kind()) {
            case 0 -> 16;
            case 3 -> 14;
            case 4, 5 -> 16;
            case 6 -> 24;
            case 9 -> 9;
            default -> 9;
        };
    }

    private static float fieldTail(LuminMagicFxPacket packet) {
        // Daybreak gets a 20-tick tail, matching the fog fade-out window from duration to duration
        // plus 20; jewel rain gets 8.
        return packet.kind() == 11 ? 20 : 8;
    }

    // ===================================================================== lifecycle

    private static void clear() {
        // screenLife is left alone because resetting screenBorn already disables the flash.
        BURSTS.clear();
        FIELDS.clear();
        VEILED.clear();
        SWORDS.clear();
        screenBorn = Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stops effects, veils and swords from one session carrying into the next connection.
        clear();
    }

    // ===================================================================== world render

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only this one stage is handled, so effects are drawn once per frame after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // A missing level means there is nothing to draw into, so all stored state is discarded.
        if (level == null) { clear(); return; }
        if (BURSTS.isEmpty() && FIELDS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Translating by the negated camera position lets the effect calls take world coordinates
        // and render them camera-relative.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        // One layer set collects both fields and bursts, and is emitted once at the end.
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // ----- long-lived fields -----
        FIELDS.removeIf(f -> now - f.born() > f.packet().duration() + fieldTail(f.packet()) + 1f
                || now < f.born());
        // The prune above drops a field once now minus born exceeds duration plus tail plus 1, so
        // a daybreak of 200 ticks born at 0 goes at tick 222. It also drops any field whose born
        // tick is ahead of the current game time.
        for (Timed field : FIELDS) {
            LuminMagicFxPacket p = field.packet();
            float age = (now - field.born()) + partial;
            if (p.kind() == 10) {
                VFXHelper.Firing.luminJewelRain(layers, world, cam, p.start(), p.value(),
                        age, p.duration(), p.seed());
            } else {
                VFXHelper.Firing.luminDaybreak(layers, world, cam, p.start(), p.value(),
                        age, p.duration(), p.seed());
            }
        }

        // ----- one-shot bursts -----
        BURSTS.removeIf(b -> now - b.born() > life(b.packet()) + 1f || now < b.born());
        // Bursts are pruned the same way, using life() instead of duration plus tail, before
        // drawing.
        for (Timed burst : BURSTS) {
            LuminMagicFxPacket p = burst.packet();
            float age = (now - burst.born()) + partial;
            switch (p.kind()) {
                case 0 -> {
                    // Follow the caster's live position, falling back to the packet's point.
                    net.minecraft.world.entity.Entity flasher = level.getEntity(p.casterId());
                    // Centres the flash at 60% of the caster's bounding-box height; if the caster
                    // isn't loaded, it uses the packet's start point.
                    Vec3 center = flasher != null
                            ? flasher.getPosition(partial).add(0, flasher.getBbHeight() * 0.6, 0)
                            : p.start();
                    VFXHelper.Firing.luminFlash(layers, world, cam, center,
                            p.value(), age, p.seed());
                }
                case 3 -> VFXHelper.Firing.luminStep(layers, world, cam,
                        p.start(), p.end(), p.value(), age, p.seed());
                case 6 -> VFXHelper.Firing.luminBurst(layers, world, cam,
                        p.start(), p.value(), age, p.seed());
                case 9 -> VFXHelper.Firing.luminSweep(layers, world, cam, p.start(), p.end(),
                        p.value(), age, p.seed());
                case 4, 5 -> {
                    net.minecraft.world.entity.Entity caster = level.getEntity(p.casterId());
                    Vec3 feet = caster != null ? caster.getPosition(partial) : p.start();
                    // Veil begin gives mode 0; veil end gives mode 2 with a positive value and
                    // mode 1 otherwise. The end vector's x and y are then passed as two plain
                    // floats.
                    int mode = p.kind() == 4 ? 0
                            : (p.value() > 0 ? 2 : 1);
                    VFXHelper.Firing.luminVeil(layers, world, cam, feet,
                            (float) p.end().x, (float) p.end().y, age, mode, p.seed());
                }
                // Catches kind 2 and any other kind not listed above, matching the default
                // lifetime of 9 ticks.
                default -> VFXHelper.Firing.luminHit(layers, world, cam, p.start(), p.end(),
                        age, p.value(), p.seed());
            }
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        layers.emit(buffers, world);
        // Layers are written into the shared buffer source and then flushed here.
        VFXHelper.Layers.endBatch(buffers);
    }

    // ===================================================================== veil

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // Runs at HIGH priority so the cancel happens before normal-priority listeners see the
        // event.
        if (VEILED.isEmpty()) return;
        net.minecraft.world.entity.Entity entity = event.getEntity();
        // The camera entity is always rendered, even while veiled.
        if (entity == Minecraft.getInstance().getCameraEntity()) return; // never blind the mage
        if (veiled(entity.getId())) event.setCanceled(true);
    }

    // ===================================================================== screen

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (screenBorn == Long.MIN_VALUE) return;
        long now = now();
        float age = (now - screenBorn) + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Also clears the flash if game time is earlier than its start, rather than drawing with a
        // negative age.
        if (age > screenLife || now < screenBorn) { screenBorn = Long.MIN_VALUE; return; }
        GuiGraphics graphics = event.getGuiGraphics();
        VFXHelper.Firing.luminScreenFlash(graphics, graphics.guiWidth(), graphics.guiHeight(),
                age, screenLife);
    }

    // ===================================================================== noon fog

    /**
     * Fog colour override while the camera is inside an active daybreak field: the strongest
     * field's fade-in/fade-out strength is handed to {@link VFXHelper.Firing#luminNoonFog}.
     */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (FIELDS.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Vec3 cam = event.getCamera().getPosition();
        // Unlike the other handlers, the partial tick here comes from the event as a double and is
        // cast to float.
        float partial = (float) event.getPartialTick();
        long now = level.getGameTime();
        float strength = 0f;
        for (Timed field : FIELDS) {
            LuminMagicFxPacket p = field.packet();
            if (p.kind() != 11) continue;
            Vec3 c = p.start();
            double dx = cam.x - c.x, dz = cam.z - c.z;
            double r = p.value();
            // Counts only a cylinder around the field centre: horizontal distance within the
            // radius, and height from 6 below the centre up to one radius above.
            if (dx * dx + dz * dz > r * r || cam.y > c.y + r || cam.y < c.y - 6) continue;
            float age = (now - field.born()) + partial;
            // Fades in over the first 15 ticks and out over the 20 ticks after duration; with
            // overlapping fields, the strongest one decides the tint.
            float in = VFXHelper.MathHelper.smoothstep(0f, 15f, age)
                    * (1f - VFXHelper.MathHelper.smoothstep(p.duration(), p.duration() + 20f, age));
            strength = Math.max(strength, in);
        }
        // Negligible strength leaves the vanilla fog colour untouched.
        if (strength <= 0.01f) return;
        // The colour goes through an array, and the result is read back from it after
        // luminNoonFog.
        float[] rgb = {event.getRed(), event.getGreen(), event.getBlue()};
        VFXHelper.Firing.luminNoonFog(rgb, strength);
        event.setRed(rgb[0]);
        event.setGreen(rgb[1]);
        event.setBlue(rgb[2]);
    }

    // ===================================================================== first-person blade

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // Only the main-hand pass draws the blade, so it appears once per frame.
        if (SWORDS.isEmpty() || event.getHand() != InteractionHand.MAIN_HAND) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !swordActive(player.getId()) || player.isInvisible()) return;

        boolean rightHand = player.getMainArm() == HumanoidArm.RIGHT;
        // side mirrors every sideways offset and rotation for left-handed players.
        float side = rightHand ? 1f : -1f;
        float swing = event.getSwingProgress();
        float root = Mth.sqrt(swing);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // The swing offsets use the square root of swing progress, and equip progress lowers the
        // hand by up to 0.6.
        pose.translate(side * -0.4f * Mth.sin(root * Mth.PI),
                0.2f * Mth.sin(root * Mth.TWO_PI),
                -0.2f * Mth.sin(swing * Mth.PI));
        pose.translate(side * 0.56f, -0.52f + event.getEquipProgress() * -0.6f, -0.72f);
        float f = Mth.sin(swing * swing * Mth.PI);
        pose.mulPose(Axis.YP.rotationDegrees(side * (45f + f * -20f)));
        float rootArc = Mth.sin(root * Mth.PI);
        pose.mulPose(Axis.ZP.rotationDegrees(side * rootArc * -20f));
        pose.mulPose(Axis.XP.rotationDegrees(rootArc * -80f));
        pose.mulPose(Axis.YP.rotationDegrees(side * -45f));
        // The matrix is copied before popPose, so the blade keeps this transform after the stack
        // is restored.
        Matrix4f handSpace = new Matrix4f(pose.last().pose());
        pose.popPose();

        // When an item is held, the blade is drawn shorter (0.95 against 1.15) and starts higher.
        boolean coat = !event.getItemStack().isEmpty();
        Vec3 axis = new Vec3(side * FP_AXIS.x, FP_AXIS.y, FP_AXIS.z);
        Vec3 base = coat ? new Vec3(0, 0.12, -0.05) : new Vec3(0, 0.02, 0);
        float t = player.tickCount + event.getPartialTick();
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.luminSwordBlade(layers, handSpace, base, axis, FP_FLAT,
                coat ? 0.95 : 1.15, t, 1f, coat, player.getId() * 31L);
        // Writes into the event's buffer source without an explicit endBatch, unlike the world
        // render path.
        layers.emit(event.getMultiBufferSource(), handSpace);
    }
}
