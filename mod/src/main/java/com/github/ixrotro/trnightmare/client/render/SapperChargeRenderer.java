package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.nation.siege.SapperChargeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * World render of an armed charge: the block model oriented onto the face
 * it is stuck to, the {@link VFXHelper.Firing#sapperFuse} effect at the
 * fuse tip, a defuse progress bar and a countdown label. Once blown, only
 * the blast effect is drawn.
 */
public class SapperChargeRenderer extends EntityRenderer<SapperChargeEntity> {

    public static final String MODEL = "sapper_charge";

    /** Fuse tip height in the charge's face frame. */
    private static final double FUSE_TIP = 0.625;

    public SapperChargeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0;
    }

    @Override
    public boolean shouldRender(SapperChargeEntity mob, Frustum frustum,
                                double camX, double camY, double camZ) {
        // A blown charge gets a 4-block margin for the blast effect.
        return frustum.isVisible(mob.getBoundingBox()
                .inflate(mob.blown() ? 4 : 1));
    }

    @Override
    public ResourceLocation getTextureLocation(SapperChargeEntity mob) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(SapperChargeEntity mob, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        float t = mob.tickCount + partial;
        long seed = mob.getId();
        var face = mob.face();
        Vec3 n = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        // UP sits at the origin. DOWN is raised 0.45. Side faces are pulled 0.12 against the face
        // and raised 0.2.
        Vec3 mount = face == Direction.UP
                ? Vec3.ZERO
                : face == Direction.DOWN
                        ? new Vec3(0, 0.45, 0)
                        : new Vec3(-n.x * 0.12, 0.2, -n.z * 0.12);
        Vec3 cam = entityRenderDispatcher.camera.getPosition()
                .subtract(mob.getPosition(partial));
        var layers = new VFXHelper.Layers();
        // Copied before any push, so effects stay in the entity frame.
        var atPose = new Matrix4f(pose.last().pose());

        if (mob.blown()) {
            // The blast is centred 0.3 blocks out along the face normal.
            VFXHelper.Firing.sapperBlast(layers, atPose, cam, mount.add(n.scale(0.3)),
                    n, mob.blastAge(partial), 1.6f, seed);
            layers.emit(buffers, pose.last().pose());
            // Once blown, neither the model nor the countdown tag is drawn.
            return;
        }

        // ── the case: drawn in the face frame; `local` mirrors the same
        //     transform so the fuse tip can be placed below ──
        Matrix4f local = new Matrix4f().translate(
                (float) mount.x, (float) mount.y, (float) mount.z);
        pose.pushPose();
        pose.translate(mount.x, mount.y, mount.z);
        if (face.getAxis().isHorizontal()) {
            // Turn the model's up axis onto the outward face.
            float rot = (float) (Mth.atan2(-n.x, -n.z) * Mth.RAD_TO_DEG);
            pose.mulPose(Axis.YP.rotationDegrees(rot));
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            // JOML rotations take radians, so the degrees are converted here.
            local.rotateY(rot * 0.017453292f).rotateX(-Mth.HALF_PI);
        } else if (face == Direction.DOWN) {
            pose.mulPose(Axis.XP.rotationDegrees(180f));
            local.rotateX(Mth.PI);
        }

        // A charge being defused shakes.
        float flinch = mob.defuse() > 0
                ? 0.02f * Mth.sin(t * 3.1f) : 0f;
        // Applied to pose only, so the fuse tip does not shake.
        pose.translate(flinch, 0, 0);
        NationBlockRenderer.drawModel(MODEL, 0f, ItemStack.EMPTY,
                -1, pose, buffers, light, t, seed);
        pose.popPose();

        // ── fuse effect anchored at the transformed tip ──
        Vector3f tip = local.transformPosition(
                new Vector3f(0, (float) FUSE_TIP, 0));
        // Urgency rises as fuseFraction falls.
        float urgency = 1f - mob.fuseFraction(partial);
        VFXHelper.Firing.sapperFuse(layers, atPose, cam,
                new Vec3(tip.x(), tip.y(), tip.z()), t, urgency, seed);

        if (mob.defuse() > 0) {
            VFXHelper.Firing.chastiefolHealthBar(layers, atPose, cam,
                    new Vec3(0, 1.05, 0), 0.8f, mob.defuse(), 0.9f);
        }
        layers.emit(buffers, pose.last().pose());

        // Countdown in whole seconds, red for the last three.
        int seconds = Math.max(0, Mth.ceil(mob.fuseLeft(partial) / 20f));
        Component label = Component.literal(String.valueOf(seconds))
                .withStyle(seconds <= 3 ? ChatFormatting.RED : ChatFormatting.GOLD);
        // Drawn directly because shouldShowName always returns false.
        renderNameTag(mob, label, pose, buffers, light, partial);
        super.render(mob, yaw, partial, pose, buffers, light);
    }

    @Override
    protected boolean shouldShowName(SapperChargeEntity mob) {
        return false; // the countdown is drawn as its tag instead
    }
}
