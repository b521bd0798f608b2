/*
 * Connects the Crescent Rose weapon to the client during mod-bus loading through three event
 * handlers. Client setup registers a gun item property, the renderer event binds the effect entity
 * type to its renderer, and the client-extensions event attaches a lazily built Geo item renderer
 * and a custom arm pose. Both the item property and the arm pose read the same
 * CrescentRoseItem.isGun check. That keeps the model override and the holding stance in step
 * whenever the stack's mode changes.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.render.item.CrescentRoseGeoRenderer;
import com.github.ixrotro.trnightmare.gear.CrescentRoseItem;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.entity.CrescentRoseRegistration;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client wiring for the rose: registers the weapon's item renderer, its effect
 *  entity renderer and the {@code trnightmare:gun} item property that reports
 *  whether the item is in gun mode. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CrescentRoseClient {

    /**
     * Id of the item property. It is 1 in gun mode and 0 otherwise, so model overrides can switch
     * on a threshold of 1.
     */
    private static final ResourceLocation GUN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "gun");

    private CrescentRoseClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Setup event handlers can run off the main thread; enqueueWork defers the ItemProperties
        // registration to the main thread.
        event.enqueueWork(() -> ItemProperties.register(NightmareTools.CRESCENT_ROSE.get(), GUN,
                (stack, level, entity, seed) -> CrescentRoseItem.isGun(stack) ? 1f : 0f));
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference matches the provider shape, taking the renderer context for
        // each created renderer.
        event.registerEntityRenderer(CrescentRoseRegistration.CRESCENT_ROSE_FX.get(),
                CrescentRoseFxRenderer::new);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            private CrescentRoseGeoRenderer renderer;
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Created once on first use and reused for every later draw of the rose.
                if (renderer == null) renderer = new CrescentRoseGeoRenderer();
                return renderer;
            }
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entity,
                    InteractionHand hand, ItemStack stack) {
                // Gun mode is held like a crossbow; sword mode keeps the default pose.
                return CrescentRoseItem.isGun(stack) ? HumanoidModel.ArmPose.CROSSBOW_HOLD : null;
            }
        }, NightmareTools.CRESCENT_ROSE.get());
    }
}
