package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Gives poor magicule/aura regeneration and diminishes max pools.
 */
public class JealousEffect extends MobEffect {
    private static final ResourceLocation MAGICULE_REGEN_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "jealous_magicule_regen");
    private static final ResourceLocation AURA_REGEN_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "jealous_aura_regen");
    private static final ResourceLocation MAGICULE_MAX_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "jealous_max_magicule");
    private static final ResourceLocation AURA_MAX_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "jealous_max_aura");

    public JealousEffect() {
        super(MobEffectCategory.HARMFUL, 0x6D1A8A);
    }

    /**
     * Order matters here. Caps are lowered first, then current magicule and aura are clamped to
     * the new caps.
     */
    public void addAttributeModifiers(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        // Nullify magicule and aura regeneration via modifiers.
        addOrReplace(entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER),
                MAGICULE_REGEN_ID, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        addOrReplace(entity.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER),
                AURA_REGEN_ID, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        double stuntPct = stuntPercent(amplifier);
        // At amplifier 0 the max pools are left untouched.
        if (stuntPct > 0) {
            addOrReplace(entity.getAttribute(TensuraAttributes.MAX_MAGICULE),
                    MAGICULE_MAX_ID, -stuntPct, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

            addOrReplace(entity.getAttribute(TensuraAttributes.MAX_AURA),
                    AURA_MAX_ID, -stuntPct, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

        clampExistenceToCaps(entity);
    }

    /**
     * Missing attributes are skipped by remove, so this is safe for entities without Tensura
     * pools.
     */
    public void removeAttributeModifiers(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        remove(entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), MAGICULE_REGEN_ID);
        remove(entity.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER), AURA_REGEN_ID);
        remove(entity.getAttribute(TensuraAttributes.MAX_MAGICULE), MAGICULE_MAX_ID);
        remove(entity.getAttribute(TensuraAttributes.MAX_AURA), AURA_MAX_ID);

        // Prevent carrying inflated MP/AP over.
        clampExistenceToCaps(entity);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Clamps again so regeneration or other gains cannot push the pools above the reduced
        // caps.
        clampExistenceToCaps(entity);
        return true;
    }

    public boolean isDurationEffectTick(int duration, int amplifier) {
        return duration % 10 == 0;
    }

    /**
     * Entities without this attribute are skipped. A modifier with the same id is replaced, never
     * duplicated.
     */
    private static void addOrReplace(
            AttributeInstance instance,
            ResourceLocation id,
            double amount,
            AttributeModifier.Operation operation
    ) {
        if (instance == null) return;
        instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
    }

    private static void remove(AttributeInstance instance, ResourceLocation id) {
        if (instance != null) instance.removeModifier(id);
    }

    /**
     * Fraction cut from max magicule and aura. Example: amplifier 1 cuts 10000 to 9850, and
     * amplifier 2 or higher cuts it to 9500.
     */
    private static double stuntPercent(int amplifier) {
        if (amplifier >= 2) return 0.05D; // 5%
        if (amplifier == 1) return 0.015D; // 1.5%
        return 0D;
    }

    /**
     * Only lowers values, never raises them. The existence is marked dirty every time, even when
     * nothing changed.
     */
    private static void clampExistenceToCaps(LivingEntity entity) {
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        double maxMp = entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
        double maxAura = entity.getAttributeValue(TensuraAttributes.MAX_AURA);
        if (ex.getMagicule() > maxMp) ex.setMagicule(maxMp);
        if (ex.getAura() > maxAura) ex.setAura(maxAura);
        ex.markDirty();
    }
}
