/*
 * Registers the client side of the custom gear on the mod event bus: a reload listener for armour
 * models, an extra armour layer on every renderer whose model is humanoid, and lazily built item
 * renderers for each weapon and armour group. Armour items get an empty generic model, so the
 * vanilla armour layer draws nothing and the added layer draws the piece instead.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.stream.Stream;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Client-side wiring for the custom weapons and armour: the reload listener for
 * armour models, the armour layer on every humanoid renderer, and the custom
 * item renderers.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FrozenWeaponClientSetup {
    private FrozenWeaponClientSetup() {}

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // Registered this way, ArmorModels takes part in each client resource reload.
        event.registerReloadListener(new ArmorModels());
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Player renderers are reached by skin model and other entities by type, so both loops are
        // needed to cover every humanoid renderer.
        for (PlayerSkin.Model skin : event.getSkins()) {
            // Only renderers whose model is a HumanoidModel get the layer, and all others are left
            // unchanged.
            if (event.getSkin(skin) instanceof LivingEntityRenderer r && r.getModel() instanceof HumanoidModel)
                addLayer(r);
        }
        for (EntityType<?> type : event.getEntityTypes()) {
            if (event.getRenderer(type) instanceof LivingEntityRenderer r && r.getModel() instanceof HumanoidModel)
                addLayer(r);
        }
    }

    /**
     * The renderer arrives as a raw type, so the generic layer is built unchecked.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addLayer(LivingEntityRenderer renderer) {
        renderer.addLayer(new ArmoryArmorLayer<>(renderer));
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Each extension builds its renderer on the first request instead of at registration,
        // because FrozenWeaponRenderer's constructor reads the Minecraft instance's dispatchers.
        // The same pattern repeats below, and one instance is shared by every item listed after
        // it.
        event.registerItem(new IClientItemExtensions() {
            private FrozenWeaponRenderer renderer;
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new FrozenWeaponRenderer();
                return renderer;
            }
        }, NightmareTools.FROZEN_SCYTHE.get(), NightmareTools.FROZEN_GAUNTLETS.get(),
           NightmareTools.FROZEN_LONGSWORD.get(), NightmareTools.BLOOD_SCYTHE.get(),
           NightmareTools.BLOOD_SPEAR.get(), NightmareTools.BLOOD_DAGGERS.get(),
           NightmareTools.BLOOD_GREATSWORD.get());

        event.registerItem(new IClientItemExtensions() {
            private DarrenheartItemRenderer renderer;
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new DarrenheartItemRenderer();
                return renderer;
            }
        }, NightmareTools.DARRENHEART.get());

        event.registerItem(new IClientItemExtensions() {
            private ArmoryWeaponRenderer renderer;
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new ArmoryWeaponRenderer();
                return renderer;
            }
        }, NightmareTools.ARMORY.stream().map(DeferredItem::get).toArray(Item[]::new));

        event.registerItem(new IClientItemExtensions() {
            private LegendWeaponRenderer renderer;
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new LegendWeaponRenderer();
                return renderer;
            }
        }, NightmareTools.LEGENDS.stream().map(DeferredItem::get).toArray(Item[]::new));

        // Armory armour and regalia share one extension, because the concatenated stream puts both
        // groups under it.
        event.registerItem(new IClientItemExtensions() {
            private ArmoryArmorItemRenderer renderer;
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new ArmoryArmorItemRenderer();
                return renderer;
            }
            @Override public Model getGenericArmorModel(
                    LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                // The vanilla armour layer gets an empty model; the armour layer draws the piece.
                return HIDDEN_ARMOR;
            }
        }, Stream.concat(NightmareTools.ARMORY_ARMOR.stream(), NightmareTools.REGALIA.stream())
                .map(DeferredItem::get).toArray(Item[]::new));
    }

    /** Empty model that draws nothing. */
    private static final Model HIDDEN_ARMOR =
            new Model(RenderType::entityCutoutNoCull) {
                // The empty body means nothing is drawn, whatever the pose, buffer or light.
                @Override public void renderToBuffer(PoseStack poseStack,
                        VertexConsumer buffer, int light, int overlay, int color) {}
            };
}
