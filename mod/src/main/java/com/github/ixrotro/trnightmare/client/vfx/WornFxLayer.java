package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.GraceClient;
import com.github.ixrotro.trnightmare.client.event.KarmaClient;
import com.github.ixrotro.trnightmare.client.event.LavaMagicClient;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

/**
 * Render layer that draws skill effects worn on a humanoid entity's body: lava armor, the
 * published cloth effect, karma bone hold and grace liquid. Each effect is anchored to the
 * entity's model parts for the current frame.
 */
public class WornFxLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /**
     * Freshness window of 200 ms, shared by the drawn marks and the published cloth states; older
     * entries count as absent.
     */
    private static final long RECENT_NANOS = 200_000_000L;
    /** Model pixel units → block units. */
    private static final double PX = 1.0 / 16.0;

    /** Last time each entity actually drew through this layer — see {@link #bound}. Stale entries are
     *  pruned once the map grows past 64 entries. */
    private static final Map<Integer, Long> DRAWN = new HashMap<>();
    /** True when this layer drew for the entity within the last {@link #RECENT_NANOS}. */
    public static boolean bound(final int entityId) {
        final Long at = DRAWN.get(entityId);
        // Comparing the difference of two nanoTime readings, not the raw values, keeps the check
        // correct when the counter wraps; an id never drawn reports false.
        return at != null && System.nanoTime() - at < RECENT_NANOS;
    }

    /** Current worn cloth state for one wearer. */
    private record Cloth(float age, float alpha, long at) {
    }

    /** Published cloth states by wearer entity id. A wearer with none for {@link #RECENT_NANOS} is
     *  not drawn. */
    private static final Map<Integer, Cloth> CLOTHES = new HashMap<>();

    /** Publishes the cloth body-wear state for a wearer; {@code render} draws from the most recent state. */
    public static void publishCloth(final int wearerId, final float age, final float alpha) {
        // Replaces any earlier state for the wearer and restamps it, so repeated publishes keep
        // the cloth alive.
        CLOTHES.put(wearerId, new Cloth(age, alpha, System.nanoTime()));
    }

    /** The wearer's fresh cloth state, or null. */
    private static Cloth cloth(final int id) {
        final Cloth cloth = CLOTHES.get(id);
        if (cloth == null) {
            return null;
        }
        // An expired state is dropped on read, so the next lookup for this id also returns null
        // until a new publish.
        if (System.nanoTime() - cloth.at() >= RECENT_NANOS) {
            CLOTHES.remove(id);
            return null;
        }
        return cloth;
    }

    /** Records that {@code id} drew this frame, pruning stale entries. */
    private static void mark(final int id) {
        // Pruning waits until more than 64 entries exist; below that, stale entries stay but
        // bound() still rejects them by age.
        if (DRAWN.size() > 64) {
            final long now = System.nanoTime();
            DRAWN.values().removeIf(at -> now - at >= RECENT_NANOS);
        }
        // Stamped after pruning so the current id is never swept out.
        DRAWN.put(id, System.nanoTime());
    }

    public WornFxLayer(final RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(final PoseStack poseStack, final MultiBufferSource buffers, final int packedLight,
                       final T entity, final float limbSwing,
                       final float limbSwingAmount, final float partialTick, final float ageInTicks,
                       final float netHeadYaw, final float headPitch) {
        // Invisible entities draw nothing and are not marked, so bound() turns false for them
        // after the window.
        if (entity.isInvisible()) {
            return;
        }
        final int id = entity.getId();
        final LavaMagicClient.WornArmor otherFlame = LavaMagicClient.wornArmor(id, partialTick);
        final Cloth cloth = cloth(id);
        final float[] boneHold = KarmaClient.boneHold(id, partialTick);
        final float graceLiquid = GraceClient.liquidAlpha(id, partialTick);
        // With no active effect, the method returns before building anchors or marking, so bound()
        // reflects only frames that really emitted geometry.
        if (otherFlame == null && cloth == null && boneHold == null
                && graceLiquid <= 0F) {
            return;
        }
        // Build the body anchors off this entity's model, then collect all effects into shared layers.
        final VFXHelper.Firing.WornBody body = body(poseStack, entity);
        final VFXHelper.Layers layers = new VFXHelper.Layers();
        // Lava magma armor.
        if (otherFlame != null) {
            VFXHelper.Firing.lavaMagmaArmorWorn(layers, body, otherFlame.age(), otherFlame.alpha(),
                    otherFlame.seed());
        }
        // Cloth effect, following the attack swing on the main-arm side.
        if (cloth != null) {
            // +1 for a right main arm, -1 for a left one, so the cloth follows the swinging arm.
            final int mainSide = entity.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
            VFXHelper.Firing.chastiefolYggdraWorn(layers, body, cloth.age(),
                    entity.getAttackAnim(partialTick), mainSide, cloth.alpha());
        }
        // Karma bone fan.
        if (boneHold != null) {
            VFXHelper.Firing.karmaBoneFanWorn(layers, body, boneHold[0], boneHold[1]);
        }
        if (graceLiquid > 0F) {
            VFXHelper.Firing.graceLiquidWorn(layers, body, ageInTicks, graceLiquid);
        }
        // All effects are flushed once, against the entity pose left after every part push was
        // popped.
        layers.emit(buffers, poseStack.last().pose());
        // Marked only after a successful emit.
        mark(id);
    }

    /** Builds the {@link VFXHelper.Firing.WornBody} for this entity: the six part transforms rotated
     *  half a turn about X into the anchor space, the per-part rest positions in block units, and
     *  whether the player skin is slim. */
    private VFXHelper.Firing.WornBody body(final PoseStack poseStack, final T entity) {
        final M model = getParentModel();
        // 0 head 1 body 2 rightArm 3 leftArm 4 rightLeg 5 leftLeg.
        final ModelPart[] parts = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg,
                model.leftLeg};
        final Matrix4f[] spaces = new Matrix4f[parts.length];
        final Vec3[] feet = new Vec3[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each part's transform is pushed and popped so it starts from the entity pose and
            // leaves the stack unchanged for the next part.
            poseStack.pushPose();
            parts[i].translateAndRotate(poseStack);
            // Copied because the stack's matrix is reused once popped; a half turn about X maps
            // (x, y, z) to (x, -y, -z).
            spaces[i] = new Matrix4f(poseStack.last().pose()).rotateX((float) Math.PI); // anchor space
            poseStack.popPose();
            // The part's initial (unanimated) pose, in block units, with x and y flipped.
            final PartPose rest = parts[i].getInitialPose();
            // E.g. a rest pose of (-5, 2, 0) gives (0.3125, -1.375, 0).
            feet[i] = new Vec3(-rest.x * PX, -(24.0 - rest.y) * PX, rest.z * PX);
        }
        // Non-player entities are never treated as slim.
        final boolean slim = entity instanceof AbstractClientPlayer player
                && player.getSkin().model() == PlayerSkin.Model.SLIM;
        return new VFXHelper.Firing.WornBody(spaces, feet, slim);
    }

    /** Event plumbing: install the layer on every player model and every living renderer's HumanoidModel. */
    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
    public static final class Hooks {
        private Hooks() {
        }

        @SubscribeEvent
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static void addLayers(final EntityRenderersEvent.AddLayers event) {
            for (final PlayerSkin.Model skin : event.getSkins()) {
                // Only humanoid models qualify, since the anchors read head, body, arm and leg
                // parts.
                if (event.getSkin(skin) instanceof LivingEntityRenderer renderer
                        && renderer.getModel() instanceof HumanoidModel<?>) {
                    // Raw type because the renderer's entity and model types are unknown here.
                    final WornFxLayer layer = new WornFxLayer(renderer);
                    renderer.addLayer(layer);
                }
            }
            for (final EntityType<?> type : event.getEntityTypes()) {
                // Player renderers are covered by the skin loop above, so they get the layer only
                // from there.
                if (type == EntityType.PLAYER) {
                    continue;
                }
                if (event.getRenderer(type) instanceof LivingEntityRenderer renderer
                        && renderer.getModel() instanceof HumanoidModel<?>) {
                    final WornFxLayer layer = new WornFxLayer(renderer);
                    renderer.addLayer(layer);
                }
            }
        }
    }
}
