// Stand-in for GeckoLib's GeoEntityRenderer: an entity renderer over a GeoModel, with layers and scale; draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Matrix4f;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1, scaleHeight = 1;
    protected Matrix4f entityRenderTranslations = new Matrix4f(), modelRenderTranslations = new Matrix4f();

    public GeoEntityRenderer(EntityRendererProvider.Context ctx, GeoModel<T> model) { super(ctx); this.model = model; }
    public GeoModel<T> getGeoModel() { return model; }
    public T getAnimatable() { return animatable; }
    public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }
    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) { renderLayers.add(layer); return this; }
    public GeoEntityRenderer<T> withScale(float scale) { return withScale(scale, scale); }
    public GeoEntityRenderer<T> withScale(float w, float h) { scaleWidth = w; scaleHeight = h; return this; }
    public long getInstanceId(T entity) { return entity.getId(); }
    public ResourceLocation getTextureLocation(T entity) { return GeoRenderer.super.getTextureLocation(entity); }
    /**
     * GeckoLib decides this from the entity's limb swing amount rather than from its horizontal
     * delta movement.
     */
    public boolean isMoving(T entity) { return entity.getDeltaMovement().horizontalDistanceSqr() > 1.0E-6; }

    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        animatable = entity;
        defaultRender(pose, entity, buffers, null, null, yaw, partialTick, light);
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }
    public void preRender(PoseStack pose, T animatable, BakedGeoModel model, MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender, float partialTick, int light, int overlay, int colour) {
        entityRenderTranslations = new Matrix4f(pose.last().pose());
        scaleModelForRender(scaleWidth, scaleHeight, pose, animatable, model, isReRender, partialTick, light, overlay);
        // The body yaw is used as it stands at this tick. GeckoLib interpolates it between the
        // previous and current value by partialTick.
        float yaw = animatable instanceof LivingEntity le ? le.yBodyRot : animatable.getYRot();
        applyRotations(animatable, pose, animatable.tickCount + partialTick, yaw, partialTick, 1f);
    }
    protected void applyRotations(T animatable, PoseStack pose, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        applyRotations(animatable, pose, ageInTicks, rotationYaw, partialTick);
    }
    /**
     * GeckoLib's version also turns sleeping, spin-attacking, freezing-shake and upside-down-named
     * entities. This stub only applies yaw and the death tilt.
     */
    protected void applyRotations(T animatable, PoseStack pose, float ageInTicks, float rotationYaw, float partialTick) {
        pose.mulPose(Axis.YP.rotationDegrees(180f - rotationYaw));
        if (animatable instanceof LivingEntity le && le.deathTime > 0) {
            float f = Math.min(1f, (float) Math.sqrt((le.deathTime + partialTick - 1f) / 20f * 1.6f));
            pose.mulPose(Axis.ZP.rotationDegrees(f * getDeathMaxRotation(animatable)));
        }
    }
    protected float getDeathMaxRotation(T animatable) { return 90f; }
    public void addRenderData(T entity, AnimationState<T> state, float partialTick) {
        state.setData(DataTickets.ENTITY, entity);
        float headYaw = entity instanceof LivingEntity le ? le.getYHeadRot() - le.yBodyRot : 0f;
        boolean child = entity instanceof LivingEntity le && le.isBaby();
        // Head pitch and yaw are taken from current rotations without interpolating by
        // partialTick. GeckoLib lerps both from their previous values.
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(entity.isPassenger(), child, entity.getXRot(), headYaw));
    }
}
