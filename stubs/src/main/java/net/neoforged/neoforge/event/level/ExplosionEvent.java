// Stand-in for NeoForge's ExplosionEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;
    public ExplosionEvent(Level level, Explosion explosion) { this.level = level; this.explosion = explosion; }
    public Level getLevel() { return level; }
    public Explosion getExplosion() { return explosion; }

    public static class Start extends ExplosionEvent implements ICancellableEvent {
        public Start(Level level, Explosion explosion) { super(level, explosion); }
    }

    public static class Detonate extends ExplosionEvent {
        private final List<Entity> affectedEntities;
        public Detonate(Level level, Explosion explosion, List<Entity> affectedEntities) { super(level, explosion); this.affectedEntities = affectedEntities; }
        public List<Entity> getAffectedEntities() { return affectedEntities; }
        public List<BlockPos> getAffectedBlocks() { return getExplosion().getToBlow(); }
    }
}
