// Stand-in for Minecraft's MobEffect: category, colour, attribute modifiers and the tick hooks effects override.
package net.minecraft.world.effect;

import java.util.*;
import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final Map<Holder<Attribute>, AttributeTemplate> attributeModifiers = new LinkedHashMap<>();
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }
    public void onEffectStarted(LivingEntity entity, int amplifier) {}
    public void onEffectAdded(LivingEntity entity, int amplifier) {}
    public boolean isInstantenous() { return false; }
    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
            // An unregistered effect gets "effect.unregistered" here, while Minecraft's id helper
            // yields "effect.unregistered_sadface".
            descriptionId = id == null ? "effect.unregistered" : "effect." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }
    public String getDescriptionId() { return getOrCreateDescriptionId(); }
    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }
    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        attributeModifiers.put(attribute, new AttributeTemplate(id, a -> amount * (a + 1), op));
        return this;
    }
    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, AttributeModifier.Operation op, it.unimi.dsi.fastutil.ints.Int2DoubleFunction amount) {
        attributeModifiers.put(attribute, new AttributeTemplate(id, amount, op));
        return this;
    }
    public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> out) {
        attributeModifiers.forEach((a, t) -> out.accept(a, t.create(amplifier)));
    }
    public void removeAttributeModifiers(AttributeMap map) {
        attributeModifiers.forEach((a, t) -> { AttributeInstance i = map.getInstance(a); if (i != null) i.removeModifier(t.id()); });
    }
    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        attributeModifiers.forEach((a, t) -> { AttributeInstance i = map.getInstance(a); if (i != null) { i.removeModifier(t.id()); i.addPermanentModifier(t.create(amplifier)); } });
    }

    record AttributeTemplate(ResourceLocation id, it.unimi.dsi.fastutil.ints.Int2DoubleFunction amount, AttributeModifier.Operation operation) {
        public AttributeModifier create(int amplifier) { return new AttributeModifier(id, amount.get(amplifier), operation); }
    }
}
