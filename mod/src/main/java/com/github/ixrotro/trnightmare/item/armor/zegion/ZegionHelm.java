/*
 * Helmet that adds the same aura-regeneration modifier as the other Zegion pieces, in the HEAD
 * slot group, and also implements GeckoLib's GeoItem so it can be drawn with a GeoArmorRenderer.
 * GeckoLib reads the per-item animation state from the cache field and obtains the renderer
 * through createGeoRenderer. That renderer is built lazily and then reused, and no animation
 * controllers are registered.
 */
package com.github.ixrotro.trnightmare.item.armor.zegion;

import io.github.manasmods.tensura.client.armor.DefaultArmorRenderer;
import io.github.manasmods.tensura.item.armor.SimpleHelmetItem;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Zegion helmet: +150% aura regeneration (multiplied total), rendered with GeckoLib. */
public class ZegionHelm extends SimpleHelmetItem implements GeoItem {
    /**
     * Modifier id, distinct from the other pieces' ids so all of them apply at once.
     */
    public static ResourceLocation H_ZEGION = ResourceLocation.fromNamespaceAndPath("trnightmare", "zegion_helmet");

    public ZegionHelm(Holder<ArmorMaterial> pMaterial, Item.Properties properties, int durabilityMultiplier) {
        super(pMaterial, properties, durabilityMultiplier);
    }

    @NotNull
    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        // Replaces SimpleHelmetItem's defaults with a single modifier; with all four pieces the
        // multipliers compound to 2.5^4, about 39 times the base.
        return ItemAttributeModifiers.builder().build().withModifierAdded(
                TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                new AttributeModifier(H_ZEGION, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                EquipmentSlotGroup.HEAD
        );
    }

    /**
     * Created once per item instance and handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // The anonymous provider owns the renderer field, so one renderer exists per provider.
        consumer.accept(new GeoRenderProvider() {
            private GeoArmorRenderer<?> renderer;

            @Override
            public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(@Nullable T livingEntity, ItemStack itemStack,
                                                                                 @Nullable EquipmentSlot equipmentSlot,
                                                                                 @Nullable HumanoidModel<T> original) {
                // The renderer is built on the first request, not when the provider is made, and
                // is then shared by every entity and stack; it is built from the same namespace
                // and path as H_ZEGION.
                if (renderer == null)
                    renderer = new DefaultArmorRenderer(
                            ResourceLocation.fromNamespaceAndPath("trnightmare", "zegion_helmet")
                    );
                return renderer;
            }
        });
    }

    /**
     * No controllers are registered, so GeckoLib has no animations to play for this helmet.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
