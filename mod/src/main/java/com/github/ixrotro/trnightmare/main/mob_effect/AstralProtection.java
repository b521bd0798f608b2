/*
 * Gives a flat armor bonus through the base MobEffect's attribute modifier support and has no
 * per-tick behaviour.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * Flat armor bonus with no tick behaviour. getCurativeItems lists no items.
 */
public class AstralProtection extends MobEffect {

    private static final ResourceLocation ASTRAL_ARMOR_MOD = ResourceLocation.fromNamespaceAndPath("trnightmare", "astral_protection_armor");

    public AstralProtection(MobEffectCategory category, int color) {
        super(category, color);
        // Registered once in the constructor, so the base MobEffect applies and removes this
        // modifier itself as the effect starts and ends; the id keeps it apart from other armor
        // modifiers.
        this.addAttributeModifier(Attributes.ARMOR, ASTRAL_ARMOR_MOD, 50.0, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return false;
    }

    /**
     * Returning false keeps the base class from ever calling applyEffectTick, so the armor
     * modifier is the effect's only behaviour.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }
}
