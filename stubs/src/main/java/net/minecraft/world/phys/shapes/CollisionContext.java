// Stand-in for Minecraft's CollisionContext: who is asking for a block's shape (nobody, or an entity).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = () -> null;
    static CollisionContext empty() { return EMPTY; }
    static CollisionContext of(Entity e) { return () -> e; }
    Entity getEntity();
}
