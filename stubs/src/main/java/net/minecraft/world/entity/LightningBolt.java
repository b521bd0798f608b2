// Stand-in for Minecraft's LightningBolt: a lightning strike.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private ServerPlayer cause;
    private boolean visualOnly;
    private int life = 2;
    private float damage = 5f;
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }
    public void setVisualOnly(boolean b) { visualOnly = b; }
    public void setCause(ServerPlayer p) { cause = p; }
    public ServerPlayer getCause() { return cause; }
    public void setDamage(float d) { damage = d; }
    public float getDamage() { return damage; }
    /** On its first tick it strikes the living entities within 3 blocks: each goes to NeoForge's EntityStruckByLightningEvent first; cancelled, that one is spared. */
    @Override public void tick() {
        super.tick();
        if (life == 2 && !visualOnly && level() instanceof ServerLevel sl)
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(3), Entity::isAlive))
                if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent(e, this)).isCanceled()) e.thunderHit(sl, this);
        if (--life < 0) discard();
    }
}
