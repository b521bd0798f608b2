// Stand-in for NeoForge's RegisterCapabilitiesEvent: attaches capability providers to entity, block and block entity types.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Unlike NeoForge's event, this one has no registerBlockEntity or registerItem.
 */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    @SuppressWarnings("unchecked")
    public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> cap, EntityType<E> type, ICapabilityProvider<? super E, C, T> provider) {
        cap.providers.put(type, (ICapabilityProvider<Entity, C, T>) provider);
    }

    public <T, C> void registerBlock(BlockCapability<T, C> cap, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        for (Block b : blocks) cap.blockProviders.put(b, provider);
    }
}
