// Stand-in for Tensura's SetRandomFlyAndWalkTarget: a brain task that picks a random nearby spot to walk or fly to.
package io.github.manasmods.tensura.entity.ai.behaviour.path;

import net.minecraft.world.entity.PathfinderMob;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;

public class SetRandomFlyAndWalkTarget<E extends PathfinderMob> extends ExtendedBehaviour<E> {
    private int radius = 10;

    public SetRandomFlyAndWalkTarget<E> setRadius(int radius) { this.radius = radius; return this; }

    @Override protected void start(E entity) {
        var r = entity.getRandom();
        entity.getNavigation().moveTo(entity.getX() + r.nextInt(radius * 2 + 1) - radius, entity.getY() + r.nextInt(7) - 3, entity.getZ() + r.nextInt(radius * 2 + 1) - radius, 1.0);
    }
}
