// Stand-in for NeoForge's RenderPlayerEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Extends Event directly and keeps its own Player field, whereas NeoForge's RenderPlayerEvent
 * extends PlayerEvent, so a handler for PlayerEvent will not receive it here.
 */
public class RenderPlayerEvent extends Event {
    private final Player entity;
    private final net.minecraft.client.renderer.entity.player.PlayerRenderer renderer;
    private final float partialTick;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final int packedLight;
    public RenderPlayerEvent(Player entity, net.minecraft.client.renderer.entity.player.PlayerRenderer renderer, float partialTick, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight) { this.entity = entity; this.renderer = renderer; this.partialTick = partialTick; this.poseStack = poseStack; this.multiBufferSource = multiBufferSource; this.packedLight = packedLight; }
    public Player getEntity() { return entity; }
    public net.minecraft.client.renderer.entity.player.PlayerRenderer getRenderer() { return renderer; }
    public float getPartialTick() { return partialTick; }
    public PoseStack getPoseStack() { return poseStack; }
    public MultiBufferSource getMultiBufferSource() { return multiBufferSource; }
    public int getPackedLight() { return packedLight; }

    public static class Pre extends RenderPlayerEvent implements ICancellableEvent {
        public Pre(Player entity, net.minecraft.client.renderer.entity.player.PlayerRenderer renderer, float partialTick, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight) { super(entity, renderer, partialTick, poseStack, multiBufferSource, packedLight); }
    }

    public static class Post extends RenderPlayerEvent {
        public Post(Player entity, net.minecraft.client.renderer.entity.player.PlayerRenderer renderer, float partialTick, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight) { super(entity, renderer, partialTick, poseStack, multiBufferSource, packedLight); }
    }
}
