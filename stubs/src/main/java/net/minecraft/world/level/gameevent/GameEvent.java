// Stand-in for Minecraft's GameEvent: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_PLACE = reg(), BLOCK_DESTROY = reg(), BLOCK_CHANGE = reg(), ENTITY_PLACE = reg(), ENTITY_DAMAGE = reg(), ENTITY_DIE = reg(),
        ENTITY_INTERACT = reg(), EXPLODE = reg(), PROJECTILE_SHOOT = reg(), STEP = reg(), TELEPORT = reg(), ITEM_INTERACT_FINISH = reg(), EAT = reg(), DRINK = reg(), EQUIP = reg();
    /**
     * Direct holders outside any registry, so no key, unlike Minecraft's registered event
     * references.
     */
    private static Holder<GameEvent> reg() { return Holder.direct(new GameEvent(16)); }
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity e) { return new Context(e, null); }
        public static Context of(BlockState s) { return new Context(null, s); }
        public static Context of(Entity e, BlockState s) { return new Context(e, s); }
    }
}
