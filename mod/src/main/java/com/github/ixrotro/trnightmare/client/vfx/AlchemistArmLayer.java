/*
 * Adds the Alchemist arm blade to third-person player models, and draws the blade and the automail
 * cosmetic on first-person arms. At AddLayers a render layer is attached to every player skin
 * renderer. That layer captures the blade arm's model matrix and hands it to
 * VFXHelper.Firing.alchemyArmBlade. The Hooks handlers cover first person: they draw the empty
 * off-hand arm when the blade is on it, move attack swings to the off hand, and on each arm render
 * rebuild the arm matrix from a neutral pose. Every draw collects its geometry in VFXHelper.Layers
 * and emits it once at the end.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.AlchemistClient;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.mixin.client.ItemInHandRendererArmInvoker;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;

/**
 * Draws the Alchemist's arm blade on the player model, and the blade and the
 * equipped automail on the first-person arm.
 */
public class AlchemistArmLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Compared with each active cosmetic's definition id to find the automail among the player's
     * cosmetics.
     */
    public static final ResourceLocation AUTOMAIL =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "skill/alchemist_automail");

    public AlchemistArmLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Invisible players, and players without an active blade, queue nothing.
        if (player.isInvisible() || !AlchemistClient.bladeActive(player)) {
            return;
        }
        // Any arm other than LEFT is drawn on the model's right arm.
        boolean left = AlchemistClient.bladeArm(player) == HumanoidArm.LEFT;
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        ModelPart arm = left ? model.leftArm : model.rightArm;

        // Capture the arm's transform.
        poseStack.pushPose();
        arm.translateAndRotate(poseStack);
        // The copy is taken before popPose, so the arm matrix survives after the stack is
        // restored.
        Matrix4f space = new Matrix4f(poseStack.last().pose());
        poseStack.popPose();

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // The skin's arm model, slim or wide, is passed to the blade builder together with the arm
        // matrix.
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        VFXHelper.Firing.alchemyArmBlade(layers, space, left, slim, ageInTicks, 1.0f);
        // The blade geometry is placed in arm space, so it is emitted against the unchanged outer
        // pose.
        layers.emit(buffer, poseStack.last().pose());
    }

    /**
     * Handlers on the game event bus. The nested ModBus class listens on the mod bus, where the
     * AddLayers event is fired.
     */
    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
    public static final class Hooks {
        private Hooks() {
        }

        @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
        public static final class ModBus {
        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            // Every player skin type is visited. Only renderers whose model is a PlayerModel get
            // the layer, and the unchecked cast relies on that check.
            for (var skin : event.getSkins()) {
                if (event.getSkin(skin) instanceof LivingEntityRenderer<?, ?> renderer
                        && renderer.getModel() instanceof PlayerModel<?>) {
                    @SuppressWarnings("unchecked")
                    LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> playerRenderer =
                            (LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) renderer;
                    playerRenderer.addLayer(new AlchemistArmLayer(playerRenderer));
                }
            }
        }
        }

        /**
         * While the blade is on the off-hand arm and the off hand is empty,
         * draw that arm manually.
         */
        @SubscribeEvent
        public static void onRenderHand(RenderHandEvent event) {
            // Acts only on the off-hand pass while the off hand is empty, because the arm would
            // otherwise go undrawn there.
            if (event.getHand() != InteractionHand.OFF_HAND || !event.getItemStack().isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            // A player looking through a spyglass (isScoping) has no hand drawn.
            if (player == null || player.isInvisible() || player.isScoping()
                    || !AlchemistClient.bladeActive(player)) {
                return;
            }
            HumanoidArm arm = AlchemistClient.bladeArm(player);
            if (arm == player.getMainArm()) {
                // The main arm is left to vanilla.
                return;
            }
            PoseStack poseStack = event.getPoseStack();
            // The push and pop keep the arm render's transforms from leaking into later hand
            // rendering.
            poseStack.pushPose();
            ((ItemInHandRendererArmInvoker) mc.getEntityRenderDispatcher().getItemInHandRenderer())
                    .trnightmare$renderPlayerArm(poseStack, event.getMultiBufferSource(), event.getPackedLight(),
                            event.getEquipProgress(), event.getSwingProgress(), arm);
            poseStack.popPose();
        }

        /**
         * When the blade is on the off-hand arm, an attack swings the off hand
         * instead of the main hand.
         */
        @SubscribeEvent
        public static void onAttackKey(InputEvent.InteractionKeyMappingTriggered event) {
            // Only attack presses that would swing the hand are redirected.
            if (!event.isAttack() || !event.shouldSwingHand()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            if (player == null
                    || !AlchemistClient.bladeActive(player)
                    || AlchemistClient.bladeArm(player) == player.getMainArm()) {
                return;
            }
            // The main-hand swing is suppressed and the off hand swings instead, so the blade arm
            // animates. The event is not cancelled, so the attack itself still goes ahead.
            event.setSwingHand(false);
            player.swing(InteractionHand.OFF_HAND);
        }

        /**
         * Draws the blade and the equipped automail on the first-person arm.
         */
        @SubscribeEvent
        public static void onRenderArm(RenderArmEvent event) {
            AbstractClientPlayer player = event.getPlayer();
            // Only the arm the blade transmutes gets the sword.
            boolean blade = AlchemistClient.bladeActive(player) && event.getArm() == AlchemistClient.bladeArm(player);
            // The equipped automail, if any — drawn on its own arm below.
            RaceCosmeticsClient.Active automail = null;
            // If several active cosmetics match AUTOMAIL, the last one in the list wins.
            for (RaceCosmeticsClient.Active active : RaceCosmeticsClient.active(player.getId())) {
                if (AUTOMAIL.equals(active.def().id())) {
                    automail = active;
                }
            }
            // With no blade on this arm and no automail, there is nothing to draw.
            if (!blade && automail == null) {
                return;
            }
            // The model can only be taken from a PlayerRenderer, so other renderers are skipped.
            if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) {
                return;
            }
            boolean right = event.getArm() == HumanoidArm.RIGHT;
            float lt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
            PlayerModel<AbstractClientPlayer> model = renderer.getModel();
            // Pose the full body so the arm's transform is exact, then
            // isolate that limb. Also pin vanilla's arm animations (the
            // attack swing and the idle sway), which would otherwise tip the
            // automail.
            model.attackTime = 0.0f;
            model.crouching = false;
            model.swimAmount = 0.0f;
            model.setupAnim(player, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
            ModelPart arm = right ? model.rightArm : model.leftArm;
            // Pitch is zeroed after setupAnim, so the captured matrix has no forward or back
            // rotation of the arm.
            arm.xRot = 0.0f;

            PoseStack poseStack = event.getPoseStack();
            poseStack.pushPose();
            arm.translateAndRotate(poseStack);
            Matrix4f space = new Matrix4f(poseStack.last().pose());
            poseStack.popPose();

            VFXHelper.Layers layers = new VFXHelper.Layers();
            boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;

            if (automail != null) {
                // Bone 2 is used for the right arm and 3 for the left. Only automail parts bound
                // to that bone are drawn below.
                int bone = right ? 2 : 3;
                CosmeticPartRenderer.Context ctx = RaceCosmeticsClient.context(
                        player, lt, 0.0f, 0.0f, event.getPackedLight());
                Matrix4f adjusted = CosmeticPartRenderer.adjust(
                        space, automail.def(), bone, automail.adjust());
                // When the automail has no outline, its parts go into their own Layers with
                // outlines off and are emitted right away. Otherwise they share the blade's layers
                // and are emitted once at the end.
                VFXHelper.Layers out = layers;
                if (!automail.outline()) {
                    out = new VFXHelper.Layers();
                    out.outlines = false;
                }
                for (CosmeticDef.PartDef part : automail.def().parts()) {
                    if (part.bone() == bone) {
                        CosmeticPartRenderer.render(
                                out, adjusted, automail.def(), automail.values(), part, ctx);
                    }
                }
                if (out != layers) {
                    out.emit(event.getMultiBufferSource(), poseStack.last().pose());
                }
            }
            if (blade) {
                // The blade builder takes a left-arm flag, hence !right. Time is tickCount plus
                // the partial tick, because this event carries no age value.
                VFXHelper.Firing.alchemyArmBlade(layers, space, !right, slim, player.tickCount + lt, 1.0f);
            }
            layers.emit(event.getMultiBufferSource(), poseStack.last().pose());
        }
    }
}
