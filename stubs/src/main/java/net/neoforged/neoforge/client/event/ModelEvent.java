// Stand-in for NeoForge's ModelEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class ModelEvent extends Event {

    public static class ModifyBakingResult extends ModelEvent implements IModBusEvent {
        private final Map<net.minecraft.client.resources.model.ModelResourceLocation, net.minecraft.client.resources.model.BakedModel> models;
        public ModifyBakingResult(Map<net.minecraft.client.resources.model.ModelResourceLocation, net.minecraft.client.resources.model.BakedModel> models) { this.models = models; }
        public Map<net.minecraft.client.resources.model.ModelResourceLocation, net.minecraft.client.resources.model.BakedModel> getModels() { return models; }
    }

    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        private final java.util.Set<net.minecraft.client.resources.model.ModelResourceLocation> models;
        public RegisterAdditional() { this.models = new java.util.LinkedHashSet<>(); }
        public java.util.Set<net.minecraft.client.resources.model.ModelResourceLocation> getModels() { return models; }
        /**
         * Accepts a location with any variant, unlike NeoForge, which throws for a model whose
         * variant is not the standalone one.
         */
        public void register(net.minecraft.client.resources.model.ModelResourceLocation model) { models.add(model); }
    }
}
