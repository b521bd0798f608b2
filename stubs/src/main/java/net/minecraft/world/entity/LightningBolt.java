// Stand-in for Minecraft's LightningBolt: a lightning strike.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private ServerPlayer cause;
    private boolean visualOnly;
    private int life = 2;
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }
    public void setVisualOnly(boolean b) { visualOnly = b; }
    public void setCause(ServerPlayer p) { cause = p; }
    public ServerPlayer getCause() { return cause; }
    public void setDamage(float d) {}
    @Override public void tick() { super.tick(); if (--life < 0) discard(); }
}
