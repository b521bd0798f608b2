// Stand-in for Minecraft's EntityRenderer: culling, light and name-tag hooks a renderer overrides; nothing is drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius, shadowStrength = 1f;

    protected EntityRenderer(EntityRendererProvider.Context ctx) { entityRenderDispatcher = ctx.getEntityRenderDispatcher(); font = ctx.getFont(); }
    protected int getBlockLightLevel(T entity, BlockPos pos) { return entity.isOnFire() ? 15 : entity.level().getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos); }
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Unlike Minecraft, noCulling and leash holders are not checked, so such entities are
        // culled here when out of view.
        return entity.shouldRender(camX, camY, camZ) && frustum.isVisible(entity.getBoundingBox().inflate(0.5));
    }
    public Vec3 getRenderOffset(T entity, float partialTick) { return Vec3.ZERO; }
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderNameTagEvent(entity, entity.getDisplayName(), this, pose, buffers, light, partialTick));
        if (event.canRender().isTrue() || event.canRender().isDefault() && shouldShowName(entity)) renderNameTag(entity, event.getContent(), pose, buffers, light, partialTick);
    }
    protected boolean shouldShowName(T entity) { return entity.shouldShowName() && entity.hasCustomName(); }
    /**
     * This draws nothing here, while Minecraft renders the name above the entity.
     */
    protected void renderNameTag(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light, float partialTick) {}
    public abstract ResourceLocation getTextureLocation(T entity);
    public Font getFont() { return font; }
    protected float getShadowRadius(T entity) { return shadowRadius; }
}
