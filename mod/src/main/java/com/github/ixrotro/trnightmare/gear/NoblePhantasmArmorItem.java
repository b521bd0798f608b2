/*
 * An armour item bound to one NoblePhantasmType, whose name, tooltip and GeckoLib model id are all
 * derived from that phantasm plus the armour slot. The phantasm is fixed at construction and read
 * back through phantasm(). The item never takes durability damage. Its render provider builds a
 * renderer on the first request and reuses it afterwards.
 */
package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmType;

import io.github.manasmods.tensura.client.armor.DefaultArmorRenderer;
import io.github.manasmods.tensura.registry.item.misc.TensuraArmorMaterials;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * One Noble Phantasm armour piece, rendered through GeckoLib.
 */
public class NoblePhantasmArmorItem extends ArmorItem implements GeoItem {
    /**
     * The phantasm supplies name, engraving, effect and model ids, so one class serves every
     * phantasm and slot pairing.
     */
    private final NoblePhantasmType phantasm;
    /**
     * One animation cache per item instance, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public NoblePhantasmArmorItem(NoblePhantasmType phantasm, ArmorItem.Type type) {
        // Armour values come from the hihiirokane material; a stack size of one and fire
        // resistance, so the dropped item survives fire and lava.
        super(TensuraArmorMaterials.HIHIIROKANE, type, new Item.Properties().stacksTo(1).fireResistant());
        this.phantasm = phantasm;
    }

    public NoblePhantasmType phantasm() {
        return this.phantasm;
    }

    @Override
    public boolean canBeDepleted() {
        // Returning false keeps the stack from losing durability.
        return false;
    }

    @Override
    public Component getName(ItemStack stack) {
        // A player-given custom name always wins over the generated one.
        Component custom = stack.get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        // Otherwise the name is a translation with two arguments, the phantasm's name and the slot
        // name, e.g. "helmet" for a helmet piece.
        return Component.translatable("trnightmare.phantasm.armor_piece",
                Component.translatable(this.phantasm.nameKey()),
                Component.translatable("trnightmare.phantasm.armor_slot." + this.getType().getName()));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Gold engraving line, then gray effect line, then NoblePhantasmHelper appends its expiry
        // text for this stack.
        tooltip.add(Component.translatable(this.phantasm.engravingKey()).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable(this.phantasm.effectKey()).withStyle(ChatFormatting.GRAY));
        NoblePhantasmHelper.appendExpiryTooltip(stack, tooltip);
    }

    /**
     * Uses a {@link DefaultArmorRenderer} keyed to this phantasm's model for the armour slot.
     */
    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private GeoArmorRenderer<?> renderer;

            @Override
            public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(@Nullable T livingEntity, ItemStack stack,
                                                                                 @Nullable EquipmentSlot slot, @Nullable HumanoidModel<T> original) {
                // Built lazily and cached in the provider, so each provider makes at most one
                // renderer; the entity, slot and original model arguments are not used.
                if (this.renderer == null) {
                    // The model id is "trnightmare:" plus the phantasm id, an underscore and the
                    // slot name, e.g. ending in "_chestplate" for a chestplate.
                    this.renderer = new DefaultArmorRenderer(
                            ResourceLocation.fromNamespaceAndPath("trnightmare",
                                    NoblePhantasmArmorItem.this.phantasm.id() + "_" + NoblePhantasmArmorItem.this.getType().getName()));
                }
                return this.renderer;
            }
        });
    }

    /**
     * No animation controllers are registered, so the model renders without animations.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
