// Stand-in for GeckoLib's GeoObjectRenderer: renders a free-standing animatable through a GeoModel; draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import org.joml.Matrix4f;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoObjectRenderer<T extends GeoAnimatable> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1, scaleHeight = 1;
    protected Matrix4f objectRenderTranslations = new Matrix4f(), modelRenderTranslations = new Matrix4f();

    public GeoObjectRenderer(GeoModel<T> model) { this.model = model; }
    public GeoModel<T> getGeoModel() { return model; }
    public T getAnimatable() { return animatable; }
    public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }
    public GeoObjectRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) { renderLayers.add(layer); return this; }
    public void render(PoseStack pose, T animatable, MultiBufferSource buffers, RenderType type, VertexConsumer buffer, int light) { render(pose, animatable, buffers, type, buffer, light, 0f); }
    public void render(PoseStack pose, T animatable, MultiBufferSource buffers, RenderType type, VertexConsumer buffer, int light, float partialTick) {
        this.animatable = animatable;
        defaultRender(pose, animatable, buffers, type, buffer, 0, partialTick, light);
    }
    /**
     * GeckoLib's object renderer also translates the pose by about half a block on each axis
     * before scaling. This stub only records the matrix and scales.
     */
    public void preRender(PoseStack pose, T animatable, BakedGeoModel model, MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender, float partialTick, int light, int overlay, int colour) {
        objectRenderTranslations = new Matrix4f(pose.last().pose());
        scaleModelForRender(scaleWidth, scaleHeight, pose, animatable, model, isReRender, partialTick, light, overlay);
    }
}
