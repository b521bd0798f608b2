// Stand-in for NeoForge's EntityRenderersEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EntityRenderersEvent extends Event implements IModBusEvent {

    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new java.util.LinkedHashMap<>();
        private final Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?>> blockEntityRenderers = new java.util.LinkedHashMap<>();
        /**
         * Providers are kept in this map for the host to read back; NeoForge passes them straight
         * to the game's renderer registry and has no such getter.
         */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) { entityRenderers.put(type, provider); }
        public Map<EntityType<?>, EntityRendererProvider<?>> getEntityRenderers() { return entityRenderers; }
        /**
         * Block entity renderers are stored here with no getter at all; NeoForge passes them
         * straight to the game's block entity renderer registry.
         */
        public <T extends net.minecraft.world.level.block.entity.BlockEntity> void registerBlockEntityRenderer(net.minecraft.world.level.block.entity.BlockEntityType<? extends T> type, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<T> provider) { blockEntityRenderers.put(type, provider); }
    }

    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<net.minecraft.client.model.geom.ModelLayerLocation, java.util.function.Supplier<net.minecraft.client.model.geom.builders.LayerDefinition>> layers = new java.util.LinkedHashMap<>();
        /**
         * Kept in a map for the host to read; NeoForge's event has no getter for it.
         */
        public void registerLayerDefinition(net.minecraft.client.model.geom.ModelLayerLocation location, java.util.function.Supplier<net.minecraft.client.model.geom.builders.LayerDefinition> supplier) { layers.put(location, supplier); }
        public Map<net.minecraft.client.model.geom.ModelLayerLocation, java.util.function.Supplier<net.minecraft.client.model.geom.builders.LayerDefinition>> getLayerDefinitions() { return layers; }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?>> renderers;
        private final Map<net.minecraft.client.resources.PlayerSkin.Model, net.minecraft.client.renderer.entity.EntityRenderer<? extends Player>> skinMap;
        private final net.minecraft.client.model.geom.EntityModelSet entityModels;
        private final EntityRendererProvider.Context context;
        public AddLayers(Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?>> renderers, Map<net.minecraft.client.resources.PlayerSkin.Model, net.minecraft.client.renderer.entity.EntityRenderer<? extends Player>> skinMap, net.minecraft.client.model.geom.EntityModelSet entityModels, EntityRendererProvider.Context context) { this.renderers = renderers; this.skinMap = skinMap; this.entityModels = entityModels; this.context = context; }
        public net.minecraft.client.model.geom.EntityModelSet getEntityModels() { return entityModels; }
        public EntityRendererProvider.Context getContext() { return context; }
        public java.util.Set<net.minecraft.client.resources.PlayerSkin.Model> getSkins() { return skinMap.keySet(); }
        public net.minecraft.client.renderer.entity.EntityRenderer<? extends Player> getSkin(net.minecraft.client.resources.PlayerSkin.Model model) { return skinMap.get(model); }
        public java.util.Set<EntityType<?>> getEntityTypes() { return renderers.keySet(); }
        public net.minecraft.client.renderer.entity.EntityRenderer<?> getRenderer(EntityType<?> type) { return renderers.get(type); }
    }
}
