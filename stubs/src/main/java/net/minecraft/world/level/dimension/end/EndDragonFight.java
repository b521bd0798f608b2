// Stand-in for Minecraft's EndDragonFight: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.dimension.end;

import java.util.UUID;

public class EndDragonFight {
    private UUID dragonUUID; private boolean dragonKilled, previouslyKilled;
    public boolean hasPreviouslyKilledDragon() { return previouslyKilled; }
    public void tick() {}
}
