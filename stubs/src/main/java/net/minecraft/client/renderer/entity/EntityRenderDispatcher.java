// Stand-in for Minecraft's EntityRenderDispatcher: renderers by entity type (the host fills them) and the camera.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public Camera camera = new Camera();
    private boolean renderShadow = true;
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<T> getRenderer(T entity) { return (EntityRenderer<T>) renderers.get(entity.getType()); }
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<E> r = getRenderer(entity);
        if (r == null) return;
        Vec3 off = r.getRenderOffset(entity, partialTick);
        pose.pushPose();
        pose.translate(x + off.x, y + off.y, z + off.z);
        r.render(entity, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }
    public Quaternionf cameraOrientation() { return camera.rotation(); }
    public void setRenderShadow(boolean on) { renderShadow = on; }
    public boolean shouldRenderShadow() { return renderShadow; }
    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
    public double distanceToSqr(Entity e) { return camera.getPosition().distanceToSqr(e.position()); }
}
