/*
 * Gives every coreflame item the same custom item renderer, which draws a glowing coreflame effect
 * in place of a model. A single extensions object is registered for all items in the coreflame
 * list, and it builds its renderer lazily and reuses it afterwards. Each draw takes its time from
 * world game time plus the partial tick, with glow dimmed in the GUI. The effect is positioned at
 * the centre of the item's unit cube.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.item.CoreflameItem;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Client wiring for every coreflame item: a custom item renderer that draws
 *  the coreflame effect for the item's titan. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CoreflameClient {

    /**
     * Centre of the 0..1 item model space, so the flame sits in the middle of the item's slot and
     * hand transform.
     */
    private static final Vec3 CENTER = new Vec3(0.5, 0.5, 0.5);

    private CoreflameClient() {}

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // One extensions instance covers every coreflame item, so they all share the single
        // Renderer it creates.
        event.registerItem(new IClientItemExtensions() {
            private Renderer renderer;
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built on first request, so the Minecraft instance lookups in the Renderer
                // constructor run then and not while the registration event is firing.
                if (renderer == null) renderer = new Renderer();
                return renderer;
            }
        }, TRNightmareItems.COREFLAMES.stream().map(DeferredHolder::get).toArray(Item[]::new));
    }

    private static final class Renderer extends BlockEntityWithoutLevelRenderer {
        private Renderer() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                  Minecraft.getInstance().getEntityModels());
        }

        @Override public void renderByItem(ItemStack stack, ItemDisplayContext context,
                                           PoseStack poseStack, MultiBufferSource buffers,
                                           int packedLight, int packedOverlay) {
            // Any other item routed here draws nothing.
            if (!(stack.getItem() instanceof CoreflameItem flame)) return;
            Minecraft mc = Minecraft.getInstance();
            // With no level loaded, time starts at 0 plus the partial tick, so the effect still
            // animates smoothly.
            float t = (mc.level == null ? 0L : mc.level.getGameTime())
                    + mc.getTimer().getGameTimeDeltaPartialTick(false);
            // Dimmer glow in the inventory than in the world or in hand.
            double glow = context == ItemDisplayContext.GUI ? 0.42 : 0.68;
            // The builder carries the time, supplies the layers and matrix for the draw, and emits
            // them against the pose stack.
            VFXBuilder vfx = VFXBuilder.create().time(t);
            VFXHelper.Firing.coreflame(vfx.layers(), vfx.matrix(), CENTER,
                    flame.titan().ordinal(), flame.titan().color, t, glow);
            vfx.emit(poseStack, buffers);
        }
    }
}
