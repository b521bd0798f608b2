// Stand-in for NeoForge's RegisterShadersEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceProvider resourceProvider;
    public RegisterShadersEvent(ResourceProvider resourceProvider) { this.resourceProvider = resourceProvider; }
    public ResourceProvider getResourceProvider() { return resourceProvider; }
    private final List<java.util.Map.Entry<ShaderInstance, java.util.function.Consumer<ShaderInstance>>> shaders = new java.util.ArrayList<>();
    /**
     * Calls onLoaded at once during registration, unlike NeoForge, which only queues the shader
     * and callback pair and runs the callback later.
     */
    public void registerShader(ShaderInstance shader, java.util.function.Consumer<ShaderInstance> onLoaded) { shaders.add(java.util.Map.entry(shader, onLoaded)); onLoaded.accept(shader); }
}
