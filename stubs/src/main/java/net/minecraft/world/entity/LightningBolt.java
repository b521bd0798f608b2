// Stand-in for Minecraft's LightningBolt: a lightning strike.
package net.minecraft.world.entity;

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
    @Override public void tick() {
        super.tick();
        if (life == 2 && !visualOnly && !level().isClientSide)
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(3), Entity::isAlive)) e.hurt(level().damageSources().source(net.minecraft.world.damagesource.DamageTypes.LIGHTNING_BOLT, this, cause), damage);
        if (--life < 0) discard();
    }
}
