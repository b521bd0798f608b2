// Stand-in for SmartBrainLib's SmartBrainProvider: the brain provider a SmartBrainOwner returns; its brain holds the memories, the SmartBrain the behaviours.
package net.tslat.smartbrainlib.api.core;

import com.mojang.serialization.Dynamic;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.tslat.smartbrainlib.api.SmartBrainOwner;

public class SmartBrainProvider<E extends LivingEntity & SmartBrainOwner<E>> implements Brain.Provider<E> {
    private final E owner;

    public SmartBrainProvider(E owner) { this.owner = owner; }

    @Override public Brain<E> makeBrain(Dynamic<?> data) { return new Brain<>(); }

    public SmartBrain<E> makeSmartBrain() { return SmartBrain.of(owner); }
}
