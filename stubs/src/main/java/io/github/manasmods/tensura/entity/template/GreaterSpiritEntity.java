// Stand-in for Tensura's GreaterSpiritEntity: a greater elemental spirit.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * setFlying also turns gravity off while flying.
 */
public class GreaterSpiritEntity extends TensuraTamableEntity {
    protected net.minecraft.server.level.ServerBossEvent bossEvent;
    protected boolean flying;

    public GreaterSpiritEntity(EntityType<? extends GreaterSpiritEntity> type, Level level) { super(type, level); }

    public boolean isFlying() { return flying; }
    public void setFlying(boolean flying) { this.flying = flying; setNoGravity(flying); }
}
