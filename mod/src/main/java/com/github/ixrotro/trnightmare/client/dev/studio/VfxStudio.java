package com.github.ixrotro.trnightmare.client.dev.studio;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The live VFX studio world. Elements live here keyed by their id and animate off ONE shared clock: a
 * {@link #speed} multiplier and a {@link #paused} freeze affect every element together. A single
 * {@link #time} feeds every element's render lambda, which drives its own motion off its own anchor.
 *
 * Each frame all world elements are drawn into one layer set with one bulk emit (they share a single world
 * matrix); body elements are drawn on the player model's parts by {@link BodyLayer}. Visibility toggles draw
 * on/off per element without touching its parameters.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class VfxStudio {

    /**
     * Insertion order is the list and draw order; rename and replace rebuild the map to keep it.
     */
    static final Map<String, DevElement> ELEMENTS = new LinkedHashMap<>();

    /** Playback speed in game-tick units: 1.0 = normal, 0.5 = half (slow). */
    private static float speed = 1f;
    /** Freezes the shared clock (scrubbing). */
    private static boolean paused = false;
    /** Shared animation clock in game-tick units; everything animates off this. */
    private static float clock = 0f;
    /**
     * Only ever grows, and clear() does not reset it, so generated ids keep climbing across
     * clears.
     */
    private static int counter = 0;

    private VfxStudio() {}

    public static DevElement add(String id, VfxPresets.Preset preset, Vec3 anchor, Vec3 facing) {
        DevElement e = new DevElement(id, preset.name(), anchor, facing, DevParams.defaults(preset.specs()));
        ELEMENTS.put(id, e);
        return e;
    }

    public static String nextId(String presetName) {
        String id;
        // Skips any id already taken, for example by a rename: with "orb_3" present and the
        // counter at 2, this yields "orb_4".
        do { id = presetName + "_" + (++counter); } while (ELEMENTS.containsKey(id));
        return id;
    }

    public static DevElement get(String id) { return ELEMENTS.get(id); }
    public static List<DevElement> all() { return new ArrayList<>(ELEMENTS.values()); }
    public static boolean remove(String id) { return ELEMENTS.remove(id) != null; }
    public static void clear() { ELEMENTS.clear(); }

    /** Rename an element (map is keyed by id). Returns false if the new id is taken or blank, or the old id is missing. */
    public static boolean rename(String oldId, String newId) {
        // Renaming to the same id fails, because the new id is already present.
        if (!ELEMENTS.containsKey(oldId) || ELEMENTS.containsKey(newId) || newId.isBlank()) return false;
        List<DevElement> order = new ArrayList<>();
        // Rebuilds the whole map so the renamed element keeps its slot; a plain put of the new key
        // would append it at the end.
        for (DevElement e : ELEMENTS.values()) order.add(e.id.equals(oldId) ? e.copy(newId) : e);
        replace(order);
        return true;
    }

    /** Replace the whole set, keeping the given order. */
    public static void replace(List<DevElement> elements) {
        ELEMENTS.clear();
        // On a duplicate id, the later element overwrites the earlier one but keeps the first
        // one's position.
        for (DevElement e : elements) ELEMENTS.put(e.id, e);
    }

    // ---- transport controls ----

    public static void speed(float s) { speed = s; }
    public static float speed() { return speed; }
    public static void paused(boolean p) { paused = p; }
    public static boolean paused() { return paused; }
    /** Reset the shared clock to t=0 (scrub back to the start of the loop). */
    public static void restart() { clock = 0f; }
    /** Current shared animation time (ticks), advancing at {@link #speed} unless paused. */
    public static float time(float partialTicks) { return paused ? clock : clock + partialTicks * speed; }

    /**
     * Stable per-element seed: identical params still animate independently because each element gets its
     * own base seed.
     */
    static long seed(DevElement e) { return e.id.hashCode(); }

    // ---- clock ----

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Advances by speed once per client tick; at 0.5 it gains half a tick each tick.
        if (!paused) clock += speed;
    }

    // ---- render ----

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ELEMENTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float t = time(pt); // shared animation time — every element animates off this
        Vec3 cam = event.getCamera().getPosition();
        // World-space work: element anchors are world coords, so translate by -camera so positions stay stable
        // as the camera moves. All world elements share this ONE matrix → ONE bulk emit.
        Matrix4f worldMatrix = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        boolean any = false;

        for (DevElement e : ELEMENTS.values()) {
            VfxPresets.Preset preset = VfxPresets.get(e.preset);
            if (preset == null || !e.visible) continue;
            // Skipped here so body elements are not drawn twice.
            if (preset.category() == VfxPresets.Category.BODY) continue; // rendered onto the player model by BodyLayer

            DevParams p = e.params();
            VFXBuilder b = VFXBuilder.on(layers).camera(cam).time(t).seed(seed(e));
            if (preset.category() == VfxPresets.Category.ITEM) {
                float s = p.f("scale");
                // When spinning, yaw is 0.03 rad per tick, so one turn takes about 209 ticks.
                // Otherwise the element faces along its facing vector.
                double yaw = p.bool("spin") ? t * 0.03 : Math.atan2(e.facing.x, e.facing.z);
                // Read the ops bottom-up as applied to vertices: centre the unit cube on the
                // origin, scale, spin, then move to the anchor.
                Matrix4f m = new Matrix4f(worldMatrix)
                        .translate((float) e.anchor.x, (float) e.anchor.y, (float) e.anchor.z)
                        .rotateY((float) yaw)
                        .scale(s)
                        .translate(-0.5f, -0.5f, -0.5f);
                b.matrix(m);
            } else {
                b.matrix(worldMatrix);
            }

            // A failing preset is logged and skipped so the rest still draw. If every one fails,
            // any stays false and nothing is emitted.
            try {
                preset.render().render(new VfxPresets.Ctx(b, p, e, t, preset));
                any = true;
            } catch (RuntimeException ex) {
                TRNightmare.LOGGER.warn("Dev VFX element {} failed to render", e.id, ex);
            }
        }

        if (any) {
            MultiBufferSource.BufferSource src = mc.renderBuffers().bufferSource();
            layers.emit(src, worldMatrix);
            VFXHelper.Layers.endBatch(src); // flush
        }
    }

    /**
     * Attach as a render layer to the player renderers. Body-category elements draw on the player's matching
     * body part, then animate in body space.
     */
    public static final class BodyLayer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

        public BodyLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource bufferSource, int packedLight,
                           AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                           float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            if (ELEMENTS.isEmpty()) return;
            // Only the local player, so multiplayer peers don't each draw a copy of the effect.
            if (player != Minecraft.getInstance().player) return;

            PlayerModel<AbstractClientPlayer> model = this.getParentModel();
            // Same clock as the world pass, so body and world elements stay in step.
            float t = time(partialTicks); // shared animation time

            for (DevElement e : ELEMENTS.values()) {
                VfxPresets.Preset preset = VfxPresets.get(e.preset);
                if (preset == null || !e.visible || preset.category() != VfxPresets.Category.BODY) continue;

                DevParams p = e.params();
                // An unknown or blank part falls back to the body.
                ModelPart part = switch (p.text("part")) {
                    case "head" -> model.head;
                    case "arm_l" -> model.leftArm;
                    case "arm_r" -> model.rightArm;
                    case "leg_l" -> model.leftLeg;
                    case "leg_r" -> model.rightLeg;
                    default -> model.body;
                };

                // Body elements are emitted onto this part straight away.
                VFXBuilder b = VFXBuilder.create().time(t).seed(seed(e));
                try {
                    preset.render().render(new VfxPresets.Ctx(b, p, e, t, preset));
                    // Emitted inside the try, so an element whose render throws emits nothing.
                    b.emitOn(pose, bufferSource, part);
                } catch (RuntimeException ex) {
                    TRNightmare.LOGGER.warn("Dev VFX body element {} failed to render", e.id, ex);
                }
            }
        }
    }
}
