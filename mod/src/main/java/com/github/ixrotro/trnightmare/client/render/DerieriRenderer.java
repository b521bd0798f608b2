/*
 * Draws the Derieri mob as a slim player model scaled by 1.05 with an outfit layer, then adds
 * effects on top. After the base model is drawn, render samples limb positions through wristPoint
 * and passes them, along with combo, hit, death, action and punishment state, to VFXHelper.Firing
 * calls. It then draws everything in one Layers batch. shouldRender widens the culling box to the
 * effects' reach, reading DerieriConfig on each call.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.DerieriConfig;
import com.github.ixrotro.trnightmare.entity.demon.DerieriEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class DerieriRenderer extends MobRenderer<DerieriEntity, DerieriModel> {

    public static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/derieri.png");
    private static final ResourceLocation FALLBACK = ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png");
    /**
     * Filled on the first texture lookup and shared by all instances; null means not yet checked,
     * and the first answer is kept from then on.
     */
    private static Boolean hasSkin;

    public DerieriRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DerieriModel(ctx.bakeLayer(ModelLayers.PLAYER_SLIM)), 0.5F);
        this.addLayer(new DerieriOutfitLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(DerieriEntity entity) {
        if (hasSkin == null) {
            hasSkin = Minecraft.getInstance().getResourceManager().getResource(SKIN).isPresent();
        }
        return hasSkin ? SKIN : FALLBACK;
    }

    @Override
    protected void scale(DerieriEntity entity, PoseStack pose, float f) {
        // Must match the 1.05 scale in wristPoint, or effect anchors drift off the drawn limbs.
        pose.scale(1.05F, 1.05F, 1.05F);
    }

    @Override
    public boolean shouldRender(DerieriEntity entity, Frustum frustum, double x, double y, double z) {
        if (!entity.shouldRender(x, y, z)) {
            return false;
        }
        DerieriConfig c = DerieriConfig.get();
        // Action 5 uses the finale radius and any other action uses the swipe reach, both times
        // unboundReach plus 3 blocks; e.g. swipeReach 4 and unboundReach 1.5 give 9.
        double reach = entity.action() == 5
                ? c.finaleRadius * c.unboundReach + 3.0
                : c.swipeReach * c.unboundReach + 3.0;

        // Any punish age under 30, negatives included, grows the box to at least purityRadius + 4
        // so the beam stays visible.
        if (entity.punishAge(0) < 30.0F) {
            reach = Math.max(reach, c.purityRadius + 4.0);
        }

        return frustum.isVisible(entity.getBoundingBox().inflate(reach));
    }

    @Override
    public void render(DerieriEntity entity, float entityYaw, float partial, PoseStack pose, MultiBufferSource source, int packedLight) {
        // Effects below are placed relative to the entity's interpolated position end, using the
        // pose left as super.render returned it.
        super.render(entity, entityYaw, partial, pose, source, packedLight);

        DerieriConfig c = DerieriConfig.get();
        float age = entity.tickCount + partial;
        float yaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
        var end = entity.getPosition(partial);
        var origin = entityRenderDispatcher.camera.getPosition().subtract(end);
        // Fades from 1 to 0 over 20 death ticks; e.g. deathTime 5 and partial 0.5 give 1 - 5.5/20
        // = 0.725.
        float live = entity.deathTime > 0 ? 1.0F - Mth.clamp((entity.deathTime + partial) / 20.0F, 0.0F, 1.0F) : 1.0F;

        DerieriModel model = getModel();
        // A comboMax of zero or less falls back to 100, so the divisions below never divide by
        // zero.
        int maxCombo = (c.comboMax > 0) ? c.comboMax : 100;

        float frac = Mth.clamp(entity.combo() / (float) maxCombo, 0.0F, 1.0F);
        float hitAge = entity.comboHitAge(partial);
        // Falls linearly from 1 over 6 ticks after a combo hit; a negative age gives 0, and hitAge
        // 1.5 gives 0.75.
        float hitFlash = hitAge >= 0.0F && hitAge < 6.0F ? 1.0F - hitAge / 6.0F : 0.0F;

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // The left anchor adds the outfit layer's stretch, so it follows the lengthened left arm.
        VFXHelper.Firing.derieriStars(layers, null, origin,
                new Vec3[] {
                        wristPoint(model.rightArm, yaw, -0.5F, 10.6F, 0.0F),
                        wristPoint(model.leftArm, yaw, 0.5F, 10.0F + DerieriOutfitLayer.stretch(entity, partial) + 0.6F, 0.0F)
                },
                new Vec3(0.0, entity.getBbHeight() * 0.5, 0.0),
                frac, hitFlash, age, live);

        VFXHelper.Firing.derieriWisps(layers, null, origin,
                new Vec3[] {
                        wristPoint(model.leftArm, yaw, 0.5F, (10.0F + DerieriOutfitLayer.stretch(entity, partial)) * 0.6F, 0.0F),
                        wristPoint(model.leftArm, yaw, 0.5F, 10.0F + DerieriOutfitLayer.stretch(entity, partial) + 0.6F, 0.0F),
                        wristPoint(model.rightLeg, yaw, 0.0F, 7.0F, 0.0F),
                        wristPoint(model.rightLeg, yaw, 0.0F, 2.0F, 0.0F)
                },
                age, entity.unbound() ? 1.0F : 0.0F, live, entity.getId());

        int action = entity.action();
        float aa = entity.actionAge(partial);
        Vec3 look = Vec3.directionFromRotation(0.0F, yaw);

        if (action == 5) {
            // Strength is spent combo over max, clamped to 0..1, and unboundReach enlarges the
            // radius only while unbound.
            float amount = Mth.clamp(entity.spent() / (float) maxCombo, 0.0F, 1.0F);
            float radius = (float) (c.finaleRadius * (entity.unbound() ? c.unboundReach : 1.0));
            VFXHelper.Firing.derieriFinale(layers, null, origin,
                    look.scale(1.2).add(0.0, 0.6, 0.0),
                    aa - 26.0F, 18.0F, radius, amount, entity.getId());
        }

        if (action == 6) {
            VFXHelper.Firing.grayroadBurst(layers, null, origin,
                    new Vec3(0.0, entity.getBbHeight() * 0.5, 0.0),
                    aa - 20.0F, 16.0F, 3.0F, entity.getId());
        }

        float pAge = entity.punishAge(partial);

        // Runs for 30 ticks; the victim is looked up by id each frame and skipped if the client
        // has no such entity.
        if (pAge >= 0.0F && pAge < 30.0F) {
            Entity victim = entity.level().getEntity(entity.punished());

            if (victim != null) {
                Vec3 target = victim.getPosition(partial)
                        .add(0.0, victim.getBbHeight() * 0.5, 0.0)
                        .subtract(end);

                VFXHelper.Firing.derieriImpure(layers, null, origin, target, pAge, 30.0F, entity.getId());
            }
        }

        layers.emit(source, pose.last().pose());
    }

    /**
     * Rebuilds the living-renderer transform without the caller's pose: yaw turn, X/Y flip, 1.05
     * scale and -1.501 lift, then the limb's own pivot and rotation. It then maps a pixel offset
     * (divided by 16) to an entity-relative point, using limb angles the model holds from this
     * frame's super.render.
     */
    private static Vec3 wristPoint(ModelPart part, float yaw, float x, float y, float z) {
        PoseStack stack = new PoseStack();
        stack.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
        stack.scale(-1.0F, -1.0F, 1.0F);
        stack.scale(1.05F, 1.05F, 1.05F);
        stack.translate(0.0F, -1.501F, 0.0F);
        part.translateAndRotate(stack);
        var point = stack.last().pose().transformPosition(new Vector3f(x / 16.0F, y / 16.0F, z / 16.0F));
        return new Vec3(point.x(), point.y(), point.z());
    }
}
