package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.entity.projection.ProjectionGlassFramePosition;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Client rendering for entities under the Projection Glass effect: the body is flattened for the
 * whole living render ({@link #onRenderLivingPre}) and the pose stack is restored afterwards
 * ({@link #onRenderLivingPost}).
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ProjectionGlassClientEvents {

    /** Entities whose pose was pushed in the pre-event and still needs popping. */
    private static final ThreadLocal<Set<UUID>> FLATTEN_PUSHED = ThreadLocal.withInitial(HashSet::new);

    /**
     * Entries are keyed by UUID so Post pops only for entities whose Pre actually pushed, even if
     * the effect ended between the two events.
     */
    private ProjectionGlassClientEvents() {
    }

    /**
     * Pushes the pose stack and flattens the body before the renderer draws the entity.
     */
    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity living = event.getEntity();
        if (!ProjectionGlassFramePosition.hasProjectionGlassEffect(living)) {
            return;
        }
        float partialTicks = event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        // Pushed before the flatten so Post can undo it exactly with one pop.
        poseStack.pushPose();
        ProjectionGlassShellTransform.applyBodyFlatten(poseStack, living, partialTicks);
        FLATTEN_PUSHED.get().add(living.getUUID());
    }

    /**
     * Pops the pose stack pushed in {@link #onRenderLivingPre}, if one was pushed for this entity.
     */
    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity living = event.getEntity();
        Set<UUID> pushed = FLATTEN_PUSHED.get();
        // The effect is not re-checked here; membership alone decides, keeping push and pop
        // balanced.
        if (!pushed.remove(living.getUUID())) {
            return;
        }
        event.getPoseStack().popPose();
    }

}
