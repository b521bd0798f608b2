// Stand-in for ManasCore's ManasSkill: a registered skill and the hooks a skill overrides (all no-ops by default).
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;

public class ManasSkill {
    protected final Map<Holder<Attribute>, AttributeTemplate> attributeModifiers = new LinkedHashMap<>();

    public ManasSkill() {}

    /** A modifier this skill puts on its owner while held: id, amount and operation. */
    public record AttributeTemplate(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        public AttributeModifier create(double amplifier) { return create(id, amplifier); }
        public AttributeModifier create(ResourceLocation id, double amplifier) { return new AttributeModifier(id, amount * amplifier, operation); }
    }

    public ManasSkillInstance createDefaultInstance() { return new ManasSkillInstance(this); }

    public ResourceLocation getRegistryName() { return SkillAPI.getSkillRegistry().getId(this); }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return id == null ? Component.literal(getClass().getSimpleName()) : Component.translatable(id.getNamespace() + ".skill." + id.getPath().replace('/', '.'));
    }

    public MutableComponent getSkillDescription() {
        ResourceLocation id = getRegistryName();
        return id == null ? Component.empty() : Component.translatable(id.getNamespace() + ".skill." + id.getPath().replace('/', '.') + ".description");
    }

    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }

    public MutableComponent getChatDisplayName(boolean withDescription) { return Component.literal("[").append(getName()).append("]"); }

    public void addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeTemplate(id, amount, operation));
    }

    /** A modifier put on the owner while this skill's key is held. */
    public void addHeldAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        addAttributeModifier(attribute, id, amount, operation);
    }

    public boolean hasAttributeApplied(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance ai = entity.getAttributes().getInstance(attribute);
        return ai != null && ai.getModifier(id) != null;
    }

    public Map<Holder<Attribute>, AttributeTemplate> getAttributeModifiers() { return attributeModifiers; }

    public double getAttributeModifierAmplifier(ManasSkillInstance instance, LivingEntity entity, Holder<Attribute> attribute, AttributeTemplate template, int mode) { return 1.0; }

    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {
        attributeModifiers.forEach((attribute, template) -> {
            AttributeInstance ai = entity.getAttributes().getInstance(attribute);
            if (ai != null) ai.addOrUpdateTransientModifier(template.create(getAttributeModifierAmplifier(instance, entity, attribute, template, mode)));
        });
    }

    public void removeAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {
        attributeModifiers.forEach((attribute, template) -> {
            AttributeInstance ai = entity.getAttributes().getInstance(attribute);
            if (ai != null) ai.removeModifier(template.id());
        });
    }

    // --- state queries
    public int getMaxMastery() { return 100; }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) { return false; }
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) { return false; }
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public int getModes(ManasSkillInstance instance) { return 1; }
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 72000; }
    public Component getModeName(ManasSkillInstance instance, int mode) { return Component.empty(); }
    public String getModeId(ManasSkillInstance instance, int mode) { return "mode_" + mode; }
    public boolean isMastered(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= getMaxMastery(); }

    // --- activation hooks
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {}
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {}
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {}
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {}
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {}
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {}

    // --- learning and mastery
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {}
    /** The form the storage calls, with the unlock event that fired; by default the two-argument hook. */
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity, SkillEvents.UnlockSkillEvent event) { onLearnSkill(instance, entity); }
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {}
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {}
    public int getDefaultMasteryIncrement(ManasSkillInstance instance, LivingEntity entity, int mode) { return 1; }
    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity) { addMasteryPoint(instance, entity, getDefaultMasteryIncrement(instance, entity, 0)); }
    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, double amount) {
        if (instance.isMastered(entity)) return;
        Changeable<Double> mastery = Changeable.of(instance.getMastery() + amount);
        if (SkillEvents.SKILL_MASTERY.invoker().mastery(instance, entity, mastery).isFalse() || mastery.get() == null) return;
        instance.setMastery(Math.min(mastery.get(), getMaxMastery()));
        if (instance.isMastered(entity)) instance.onSkillMastered(entity);
    }

    // --- combat hooks: returning false cancels
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) { return true; }
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) { return true; }
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) { return true; }
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) { return true; }
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) { return true; }
    public void onRespawn(ManasSkillInstance instance, ServerPlayer owner, boolean conqueredEnd) {}
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult hitResult, Projectile projectile,
                                Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {}
    public boolean onBeingTargeted(ManasSkillInstance instance, Changeable<LivingEntity> target, LivingEntity owner) { return true; }
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) { return true; }
}
