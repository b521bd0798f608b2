// Stand-in for GeckoLib's GeoRenderer: the shared render pipeline; it runs the animation controllers, custom animations
// and layer hooks, and draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.Color;

public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();
    T getAnimatable();
    List<GeoRenderLayer<T>> getRenderLayers();
    default ResourceLocation getTextureLocation(T animatable) { return getGeoModel().getTextureResource(animatable, this); }
    default long getInstanceId(T animatable) { return animatable.hashCode(); }
    default RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource buffers, float partialTick) { return getGeoModel().getRenderType(animatable, texture); }
    default Color getRenderColor(T animatable, float partialTick, int light) { return Color.WHITE; }
    default int getPackedOverlay(T animatable, float u, float partialTick) { return OverlayTexture.NO_OVERLAY; }
    default void preRender(PoseStack pose, T animatable, BakedGeoModel model, MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender, float partialTick, int light, int overlay, int colour) {}
    default void postRender(PoseStack pose, T animatable, BakedGeoModel model, MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender, float partialTick, int light, int overlay, int colour) {}
    default void scaleModelForRender(float widthScale, float heightScale, PoseStack pose, T animatable, BakedGeoModel model, boolean isReRender, float partialTick, int light, int overlay) {
        if (!isReRender && (widthScale != 1 || heightScale != 1)) pose.scale(widthScale, heightScale, widthScale);
    }
    /** Fills the per-frame data the model reads (entity renderers add the entity data). */
    default void addRenderData(T animatable, AnimationState<T> state, float partialTick) {}
    default boolean isMoving(T animatable) { return false; }

    default void defaultRender(PoseStack pose, T animatable, MultiBufferSource buffers, RenderType renderType, VertexConsumer buffer, float yaw, float partialTick, int light) {
        pose.pushPose();
        int colour = getRenderColor(animatable, partialTick, light).argbInt();
        int overlay = getPackedOverlay(animatable, 0, partialTick);
        GeoModel<T> geoModel = getGeoModel();
        BakedGeoModel model = geoModel.getBakedModel(geoModel.getModelResource(animatable, this));
        if (renderType == null) renderType = getRenderType(animatable, getTextureLocation(animatable), buffers, partialTick);
        if (buffer == null && renderType != null && buffers != null) buffer = buffers.getBuffer(renderType);
        preRender(pose, animatable, model, buffers, buffer, false, partialTick, light, overlay, colour);
        long id = getInstanceId(animatable);
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(id);
        double tick = animatable.getTick(animatable) + partialTick;
        manager.process(animatable, partialTick, isMoving(animatable), tick);
        AnimationState<T> state = new AnimationState<>(animatable, 0, 0, partialTick, isMoving(animatable));
        addRenderData(animatable, state, partialTick);
        geoModel.handleAnimations(animatable, id, state, partialTick);
        // GeckoLib also calls each layer's preRender before drawing, which this stub never does.
        for (GeoRenderLayer<T> layer : getRenderLayers()) {
            layer.render(pose, animatable, model, renderType, buffers, buffer, partialTick, light, overlay);
            // Only top-level bones reach renderForBone here. GeckoLib calls it for every bone as
            // it renders the bone tree recursively.
            for (GeoBone bone : model.topLevelBones()) layer.renderForBone(pose, animatable, bone, renderType, buffers, buffer, partialTick, light, overlay);
        }
        postRender(pose, animatable, model, buffers, buffer, false, partialTick, light, overlay, colour);
        pose.popPose();
    }
}
