// Stand-in for Minecraft's EndDragonFight: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.dimension.end;

import java.util.UUID;

public class EndDragonFight {
    private UUID dragonUUID; private boolean dragonKilled, previouslyKilled;
    public UUID getDragonUUID() { return dragonUUID; }
    public void setDragonUUID(UUID id) { dragonUUID = id; }
    public boolean hasPreviouslyKilledDragon() { return previouslyKilled; }
    public void setDragonKilled(net.minecraft.world.entity.boss.enderdragon.EnderDragon dragon) { dragonKilled = true; previouslyKilled = true; dragonUUID = null; }
    public boolean isDragonKilled() { return dragonKilled; }
    public void tick() {}
}
