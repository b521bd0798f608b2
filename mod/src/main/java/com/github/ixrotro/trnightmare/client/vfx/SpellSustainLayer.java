package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.SpellcraftClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders held aura and cloak sustains bone by bone on the player model.
 *
 * <p>In third person this layer reads each part's posed matrix straight off the parent model
 * ({@link ModelPart#translateAndRotate} replayed into the render pose), so the effect follows
 * whatever pose the model drew.
 *
 * <p>In first person the effect comes from {@code RenderArmEvent}: the parent model is reset and
 * posed with {@code setupAnim}, and the one arm is drawn with the same replayed matrices.
 *
 * <p>When the render pose is more than {@value #GUI_GAP} blocks from the player's world position
 * (such as a GUI preview), nothing is drawn.
 */
public class SpellSustainLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** Part-local pixels → blocks. */
    private static final double PX = 1.0 / 16.0;

    /** Largest distance between the render pose and the player's position that counts as in-world. */
    private static final double GUI_GAP = 3.0;

    public SpellSustainLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    // ---- third person -----------------------------------------------------

    /**
     * Local bounds of one body box in its part's frame, in model pixels; slim arms are 3 px wide.
     */
    private static Vec3[] bounds(int bone, boolean slim) {
        double[] b = switch (bone) {
            case 0 -> new double[]{-4, -8, -4, 4, 0, 4};               // head
            case 1 -> new double[]{-4, 0, -2, 4, 12, 2};               // body
            // Slim arms span 3 px (-2..1 on the right, -1..2 on the left) instead of 4.
            case 2 -> new double[]{slim ? -2 : -3, -2, -2, 1, 10, 2};  // right arm
            case 3 -> new double[]{-1, -2, -2, slim ? 2 : 3, 10, 2};   // left arm (mirrored)
            // Bones 4 and 5, both legs.
            default -> new double[]{-2, 0, -2, 2, 12, 2};              // legs
        };
        // Pixels to blocks: the head's -4 px edge becomes -0.25.
        return new Vec3[]{new Vec3(b[0] * PX, b[1] * PX, b[2] * PX), new Vec3(b[3] * PX, b[4] * PX, b[5] * PX)};
    }

    private static boolean inWorld(PoseStack pose, AbstractClientPlayer player, float partial) {
        // The pose's translation is the player's origin relative to the camera when drawn in the
        // world; a GUI preview puts it elsewhere, so its distance from the real offset exceeds
        // GUI_GAP.
        var at = pose.last().pose().getTranslation(new Vector3f());
        Vec3 expected = player.getPosition(partial)
                .subtract(Minecraft.getInstance().getEntityRenderDispatcher().camera.getPosition());
        return new Vec3(at.x, at.y, at.z).distanceTo(expected) <= GUI_GAP;
    }

    /** One bone. Leaves the pose stack where it found it. */
    private static void drawBone(VFXHelper.Layers layers, PoseStack pose, ModelPart part, int bone,
                                 boolean slim, SpellcraftClient.Sustained sustained, boolean cloak,
                                 float t, float motion, int id) {
        pose.pushPose();
        // Pushed and popped so the part's transform never stays on the stack the layer keeps
        // drawing with.
        part.translateAndRotate(pose); // read the posed matrices off the part
        Matrix4f space = new Matrix4f(pose.last().pose());
        pose.popPose();

        // Camera position and world up, expressed in bone space.
        Matrix4f inverse = new Matrix4f(space).invert();
        var eye = inverse.transformPosition(new Vector3f());
        // Normalized because the part matrices can carry scale, which would otherwise stretch the
        // up vector.
        var rise = inverse.transformDirection(new Vector3f(0, 1, 0)).normalize();
        Vec3 cam = new Vec3(eye.x, eye.y, eye.z);
        Vec3 up = new Vec3(rise.x, rise.y, rise.z);

        Vec3[] box = bounds(bone, slim);
        if (cloak) {
            // Each bone gets its own seed, 97 apart; aura and cloak on the same bone share it.
            VFXHelper.Firing.spellCloakBone(layers, space, cam, up, box[0], box[1], bone, t,
                    motion, sustained.look(), id + bone * 97L, sustained.design());
        } else {
            VFXHelper.Firing.spellAuraBone(layers, space, cam, up, box[0], box[1], bone, t,
                    sustained.look(), id + bone * 97L, sustained.design());
        }
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partial, float age, float netHeadYaw,
                       float headPitch) {
        if (player.isInvisible()) {
            return;
        }
        var aura = SpellcraftClient.sustained(player.getId(), 12);
        var cloak = SpellcraftClient.sustained(player.getId(), 13);
        // && binds tighter than ||: returns when neither sustain is held or the pose is not in the
        // world.
        if (aura == null && cloak == null || !inWorld(pose, player, partial)) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        ModelPart[] parts = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        // One collector for every bone and both effects, emitted once against the layer's own
        // pose, which drawBone leaves unchanged.
        VFXHelper.Layers layers = new VFXHelper.Layers();
        for (int bone = 0; bone < parts.length; bone++) {
            if (aura != null) {
                drawBone(layers, pose, parts[bone], bone, slim, aura, false, age, limbSwingAmount, player.getId());
            }
            if (cloak != null) {
                drawBone(layers, pose, parts[bone], bone, slim, cloak, true, age, limbSwingAmount, player.getId());
            }
        }
        layers.emit(buffers, pose.last().pose());
    }

    // ---- hooks ------------------------------------------------------------

    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
    public static final class Hooks {
        private Hooks() {
        }

        @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
        public static final class ModBus {
        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            for (PlayerSkin.Model skin : event.getSkins()) {
                // Each skin's renderer gets its own layer; renderers whose model is not a
                // PlayerModel are skipped.
                if (event.getSkin(skin) instanceof LivingEntityRenderer<?, ?> renderer
                        && renderer.getModel() instanceof PlayerModel<?>) {
                    @SuppressWarnings("unchecked")
                    LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> lr = (LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) renderer;
                    lr.addLayer(new SpellSustainLayer(lr));
                }
            }
        }
        }

        @SubscribeEvent
        public static void onRenderArm(RenderArmEvent event) {
            AbstractClientPlayer player = event.getPlayer();
            var aura = SpellcraftClient.sustained(player.getId(), 12);
            var cloak = SpellcraftClient.sustained(player.getId(), 13);
            if ((aura == null && cloak == null) || player.isInvisible()) {
                return;
            }
            if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player)
                    instanceof PlayerRenderer renderer)) {
                return;
            }
            boolean right = event.getArm() == HumanoidArm.RIGHT;
            PlayerModel<AbstractClientPlayer> model = renderer.getModel();
            // Reset to the idle pose so the shared model's live swing values don't carry over.
            model.attackTime = 0;
            model.crouching = false;
            model.swimAmount = 0;
            // All-zero arguments give no limb swing, age or head turn.
            model.setupAnim(player, 0, 0, 0, 0, 0);
            ModelPart arm = right ? model.rightArm : model.leftArm;
            // Must come after setupAnim, which sets the arm's xRot itself.
            arm.xRot = 0; // idle: no sway
            int bone = right ? 2 : 3;
            boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
            // There is no age argument here, so time is built from the tick count and partial
            // tick.
            float t = player.tickCount + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
            VFXHelper.Layers layers = new VFXHelper.Layers();
            PoseStack pose = event.getPoseStack();
            if (aura != null) {
                // Motion is 0 because the arm is held still.
                drawBone(layers, pose, arm, bone, slim, aura, false, t, 0f, player.getId());
            }
            if (cloak != null) {
                drawBone(layers, pose, arm, bone, slim, cloak, true, t, 0f, player.getId());
            }
            layers.emit(event.getMultiBufferSource(), pose.last().pose());
        }
    }
}
