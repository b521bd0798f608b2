// Stand-in for Minecraft's TraceableEntity: an entity that knows who made it.
package net.minecraft.world.entity;

public interface TraceableEntity {
    Entity getOwner();
}
