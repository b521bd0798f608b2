// Stand-in for Minecraft's Model: its render-type factory and the render call (which draws nothing).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public abstract class Model {
    protected final Function<ResourceLocation, RenderType> renderType;
    public Model(Function<ResourceLocation, RenderType> renderType) { this.renderType = renderType; }
    public final RenderType renderType(ResourceLocation texture) { return renderType.apply(texture); }
    public abstract void renderToBuffer(PoseStack pose, VertexConsumer vc, int light, int overlay, int color);
    public final void renderToBuffer(PoseStack pose, VertexConsumer vc, int light, int overlay) { renderToBuffer(pose, vc, light, overlay, -1); }
}
