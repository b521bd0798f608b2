// Stand-in for Minecraft's LivingEntityRenderer: keeps the model and layers, poses the model and runs each layer between
// NeoForge's RenderLivingEvent.Pre and Post; nothing is drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context ctx, M model, float shadowRadius) { super(ctx); this.model = model; this.shadowRadius = shadowRadius; }
    public final boolean addLayer(RenderLayer<T, M> layer) { return layers.add(layer); }
    public M getModel() { return model; }

    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light)).isCanceled()) return;
        pose.pushPose();
        model.attackTime = getAttackAnim(entity, partialTick);
        model.riding = entity.isPassenger();
        model.young = entity.isBaby();
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float bob = getBob(entity, partialTick);
        float scale = entity.getScale();
        setupRotations(entity, pose, bob, bodyRot, partialTick, scale);
        pose.scale(-scale, -scale, scale);
        scale(entity, pose, partialTick);
        pose.translate(0f, -1.501f, 0f);
        // Limb swing position and speed stay zero in this stub, while Minecraft takes them from
        // the entity's walk animation, so models get no walking pose.
        float walkSpeed = 0f, walkPos = 0f;
        model.prepareMobModel(entity, walkPos, walkSpeed, partialTick);
        model.setupAnim(entity, walkPos, walkSpeed, bob, headRot - bodyRot, pitch);
        boolean visible = isBodyVisible(entity);
        // Translucent and glowing are always false in this stub, whereas Minecraft works them out
        // from invisibility to the viewer and from glowing.
        RenderType type = getRenderType(entity, visible, false, false);
        if (type != null) model.renderToBuffer(pose, buffers.getBuffer(type), light, getOverlayCoords(entity, getWhiteOverlayProgress(entity, partialTick)), -1);
        if (!entity.isSpectator()) for (RenderLayer<T, M> layer : layers) layer.render(pose, buffers, light, entity, walkPos, walkSpeed, partialTick, bob, headRot - bodyRot, pitch);
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLivingEvent.Post<>(entity, this, partialTick, pose, buffers, light));
    }
    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation tex = getTextureLocation(entity);
        if (translucent) return RenderType.entityTranslucent(tex);
        // Glowing falls back to a translucent type in this stub, where Minecraft uses an outline
        // type.
        return bodyVisible ? model.renderType(tex) : glowing ? RenderType.entityTranslucent(tex, true) : null;
    }
    public static int getOverlayCoords(LivingEntity entity, float whiteOverlay) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlay), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }
    protected void setupRotations(T entity, PoseStack pose, float bob, float bodyRot, float partialTick, float scale) {
        // Only body yaw and the death tilt are applied, unlike Minecraft, which also turns
        // sleeping, spinning and upside-down entities.
        pose.mulPose(Axis.YP.rotationDegrees(180f - bodyRot));
        if (entity.deathTime > 0) {
            float f = Math.min(1f, Mth.sqrt((entity.deathTime + partialTick - 1f) / 20f * 1.6f));
            pose.mulPose(Axis.ZP.rotationDegrees(f * getFlipDegrees(entity)));
        }
    }
    protected boolean isBodyVisible(T entity) { return !entity.isInvisible(); }
    protected float getAttackAnim(T entity, float partialTick) { return entity.getAttackAnim(partialTick); }
    protected float getBob(T entity, float partialTick) { return entity.tickCount + partialTick; }
    protected float getFlipDegrees(T entity) { return 90f; }
    protected float getWhiteOverlayProgress(T entity, float partialTick) { return 0f; }
    protected void scale(T entity, PoseStack pose, float partialTick) {}
    protected boolean shouldShowName(T entity) { return super.shouldShowName(entity); }
}
