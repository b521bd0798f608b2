// Stand-in for NeoForge's RenderNameTagEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Extends Event directly, unlike NeoForge, where this event is an EntityEvent.
 */
public class RenderNameTagEvent extends Event {
    private final Entity entity;
    private final Component originalContent;
    private Component content;
    private final net.minecraft.client.renderer.entity.EntityRenderer<?> entityRenderer;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final int packedLight;
    private final float partialTick;
    private TriState canRender;
    public RenderNameTagEvent(Entity entity, Component content, net.minecraft.client.renderer.entity.EntityRenderer<?> renderer, PoseStack poseStack, MultiBufferSource buffers, int light, float partialTick) { this.entity = entity; this.originalContent = this.content = content; this.entityRenderer = renderer; this.poseStack = poseStack; this.multiBufferSource = buffers; this.packedLight = light; this.partialTick = partialTick; this.canRender = TriState.DEFAULT; }
    public Entity getEntity() { return entity; }
    public Component getOriginalContent() { return originalContent; }
    public Component getContent() { return content; }
    public void setContent(Component content) { this.content = content; }
    public net.minecraft.client.renderer.entity.EntityRenderer<?> getEntityRenderer() { return entityRenderer; }
    public PoseStack getPoseStack() { return poseStack; }
    public MultiBufferSource getMultiBufferSource() { return multiBufferSource; }
    public int getPackedLight() { return packedLight; }
    public float getPartialTick() { return partialTick; }
    public TriState canRender() { return canRender; }
    public void setCanRender(TriState canRender) { this.canRender = canRender; }
}
