// Stand-in for GeckoLib's GeoItemRenderer: an item renderer over a GeoModel, keeping the stack being rendered; draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoItemRenderer<T extends Item & GeoAnimatable> extends BlockEntityWithoutLevelRenderer implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected ItemStack currentItemStack = ItemStack.EMPTY;
    protected ItemDisplayContext renderPerspective;
    protected T animatable;
    protected float scaleWidth = 1, scaleHeight = 1;
    protected Matrix4f itemRenderTranslations = new Matrix4f(), modelRenderTranslations = new Matrix4f();

    public GeoItemRenderer(GeoModel<T> model) {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        this.model = model;
    }
    public GeoModel<T> getGeoModel() { return model; }
    public T getAnimatable() { return animatable; }
    public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }
    public ItemStack getCurrentItemStack() { return currentItemStack; }
    public GeoItemRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) { renderLayers.add(layer); return this; }
    public GeoItemRenderer<T> withScale(float w, float h) { scaleWidth = w; scaleHeight = h; return this; }
    /**
     * GeckoLib uses the id stored on the stack, through GeoItem.getId. The identity hash used here
     * gives each ItemStack object its own animation instance, even for copies of one item.
     */
    public long getInstanceId(T animatable) { return System.identityHashCode(currentItemStack); }

    @SuppressWarnings("unchecked")
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        animatable = (T) stack.getItem();
        currentItemStack = stack;
        renderPerspective = ctx;
        defaultRender(pose, animatable, buffers, null, null, 0, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true), light);
    }
}
