// Stand-in for NeoForge's RegisterDimensionSpecialEffectsEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterDimensionSpecialEffectsEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, net.minecraft.client.renderer.DimensionSpecialEffects> effects;
    public RegisterDimensionSpecialEffectsEvent() { this.effects = new java.util.HashMap<>(); }
    public void register(ResourceLocation id, net.minecraft.client.renderer.DimensionSpecialEffects e) { effects.put(id, e); }
    public Map<ResourceLocation, net.minecraft.client.renderer.DimensionSpecialEffects> getEffects() { return effects; }
}
