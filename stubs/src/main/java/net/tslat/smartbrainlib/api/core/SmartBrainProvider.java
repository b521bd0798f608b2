// Stand-in for SmartBrainLib's SmartBrainProvider: the brain provider a SmartBrainOwner returns; its brain holds the memories, the SmartBrain the behaviours.
package net.tslat.smartbrainlib.api.core;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.tslat.smartbrainlib.api.SmartBrainOwner;

public class SmartBrainProvider<E extends LivingEntity & SmartBrainOwner<E>> extends Brain.Provider<E> {
    private final E owner;

    public SmartBrainProvider(E owner) { this.owner = owner; }

}
