// Stand-in for Minecraft's EntityRenderDispatcher: renderers by entity type and the players' by skin model, made from the
// registered providers, and the camera.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public final Map<PlayerSkin.Model, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> playerRenderers = new HashMap<>();
    public Camera camera = new Camera();
    private boolean renderShadow = true;
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    /** What the game does on a resource reload: a renderer for each registered type and one for each player skin model. */
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers, EntityRendererProvider.Context context) {
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
    }
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) return (EntityRenderer<T>) playerRenderers.get(player.getSkin().model());
        return (EntityRenderer<T>) renderers.get(entity.getType());
    }
    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double x, double y, double z) {
        EntityRenderer<E> r = getRenderer(entity);
        return r != null && r.shouldRender(entity, frustum, x, y, z);
    }
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        // This reads the level light at the entity's block position and skips the renderer's own
        // light hook that Minecraft consults, so a burning entity is not lit to full here.
        return LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
    }
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<E> r = getRenderer(entity);
        if (r == null) return;
        Vec3 off = r.getRenderOffset(entity, partialTick);
        pose.pushPose();
        pose.translate(x + off.x, y + off.y, z + off.z);
        // Only the renderer runs here, while Minecraft's dispatcher also draws the shadow, fire
        // and debug hitbox.
        r.render(entity, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }
    public Quaternionf cameraOrientation() { return camera.rotation(); }
    public void setRenderShadow(boolean on) { renderShadow = on; }
    public boolean shouldRenderShadow() { return renderShadow; }
    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
    public double distanceToSqr(Entity e) { return camera.getPosition().distanceToSqr(e.position()); }
}
