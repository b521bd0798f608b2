// Stand-in for Minecraft's DimensionTransition: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, boolean missingRespawnBlock, PostDimensionTransition postDimensionTransition) {
    public static final PostDimensionTransition DO_NOTHING = e -> {};
    public DimensionTransition(ServerLevel level, Vec3 pos, Vec3 speed, float yRot, float xRot, PostDimensionTransition post) { this(level, pos, speed, yRot, xRot, false, post); }
    /**
     * Keeps the entity's current position, while Minecraft places it at the target level's
     * adjusted shared spawn point.
     */
    public DimensionTransition(ServerLevel level, Entity entity, PostDimensionTransition post) { this(level, entity.position(), Vec3.ZERO, 0f, 0f, false, post); }
    @FunctionalInterface public interface PostDimensionTransition { void onTransition(Entity entity); default PostDimensionTransition then(PostDimensionTransition o) { return e -> { onTransition(e); o.onTransition(e); }; } }
}
