/*
 * Grants large flat combat and flight bonuses that double with each amplifier level, and shows
 * black lightning particles while active. The first effect tick of each application marks the
 * entity with the EP_SYNC persistent flag and, for players, refreshes EP once. Later ticks only
 * emit particles. On removal, a player's magicule and aura are halved and synced, the flag is
 * cleared and EP is refreshed again. Weakness, fragility and paralysis are then applied. The add
 * and remove paths find each modifier by the same key strings, so the key lists must stay in step.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;

import io.github.manasmods.tensura.effect.template.ITransformation;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class AssaultModeEffect extends TensuraMobEffect implements ITransformation {

    /**
     * Base id for all six modifiers; each gets "/" plus its key appended, e.g. the armor modifier
     * uses assault_mode/armor.
     */
    private static final ResourceLocation ASSAULT_MODE = ResourceLocation.fromNamespaceAndPath("trnightmare", "assault_mode");
    /**
     * Persistent-data key that records that EP was already refreshed for the current application.
     */
    private static final String EP_SYNC = "trnightmare.assault_ep";

    public AssaultModeEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public void addAttributeModifiers(AttributeMap attributeMap, int amplifier) {
        super.addAttributeModifiers(attributeMap, amplifier);

        // Doubling factor: amplifier 0 gives 1, amplifier 2 gives 4, so attack damage goes from
        // +20 to +80.
        double s = Math.pow(2, amplifier);
        addScaledToMap(attributeMap, Attributes.ATTACK_DAMAGE, "attack_damage",       20.0 * s);
        addScaledToMap(attributeMap, Attributes.ARMOR, "armor",                       60.0 * s);
        addScaledToMap(attributeMap, Attributes.KNOCKBACK_RESISTANCE, "knockback_resistance",
                (5000.1) * s);
        addScaledToMap(attributeMap, Attributes.ARMOR_TOUGHNESS, "armor_toughness",   30.0 * s);
        addScaledToMap(attributeMap, Attributes.ATTACK_KNOCKBACK, "attack_knockback", 25.0 * s);
        addScaledToMap(attributeMap, Attributes.FLYING_SPEED, "flying_speed", 5.0 * s);
    }

    private static void addScaledToMap(AttributeMap map, Holder<Attribute> attribute,
                                       String key, double value) {
        // The id is rebuilt from the key each time, so removeOne can find the same modifier later.
        ResourceLocation id = ASSAULT_MODE.withSuffix("/" + key);
        AttributeInstance instance = map.getInstance(attribute);
        // Attributes missing from this entity's map are skipped without error.
        if (instance != null) {
            // Dropping any old modifier with this id first lets a reapplication replace the value,
            // since an attribute does not accept two transient modifiers with one id.
            instance.removeModifier(id);
            instance.addTransientModifier(new AttributeModifier(id, value,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Must name the same keys as addAttributeModifiers; a key added there but missing here would
     * leave its bonus after the effect ends.
     */
    private static void removeScaledFromMap(AttributeMap map) {
        removeOne(map, Attributes.ATTACK_DAMAGE, "attack_damage");
        removeOne(map, Attributes.ARMOR, "armor");
        removeOne(map, Attributes.KNOCKBACK_RESISTANCE, "knockback_resistance");
        removeOne(map, Attributes.ARMOR_TOUGHNESS, "armor_toughness");
        removeOne(map, Attributes.ATTACK_KNOCKBACK, "attack_knockback");
        removeOne(map, Attributes.FLYING_SPEED, "flying_speed");
    }

    private static void removeOne(AttributeMap map, Holder<Attribute> attribute, String key) {
        AttributeInstance instance = map.getInstance(attribute);
        if (instance != null) instance.removeModifier(ASSAULT_MODE.withSuffix("/" + key));
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        // Own modifiers go first, then the parent removes whatever it registered.
        removeScaledFromMap(attributeMap);
        super.removeAttributeModifiers(attributeMap);
    }

    /**
     * Players keep half their current magicule and aura, e.g. 800 becomes 400, and the new values
     * are synced. Clearing the flag lets the next application run the EP update again on its first tick.
     */
    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        if (entity instanceof Player player) {
            IExistence ex = TensuraExistenceCompat.get(player);
            ex.setMagicule(ex.getMagicule() / 2);
            ex.setAura(ex.getAura() / 2);
            TensuraExistenceCompat.sync(player);
        }
        entity.getPersistentData().remove(EP_SYNC);
        // Runs after the halved values are synced, so the refreshed EP reflects the lower magicule
        // and aura.
        if (entity instanceof Player player) {
            TensuraExistenceCompat.updateEP(player);
        }
        // ── Bodily penalty ────────────────────────────
        // Severe exhaustion: weakness, fragility, paralysis for 600s
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,  12_000, 1, false, false));
        // 12,000 ticks at 20 per second is 600 seconds; amplifier 1 is level II, and both false
        // flags mark the instance as not ambient and hide its particles.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),  12_000, 1, false, false));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 12_000, 1, false, false));
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // With ticks every 10 ticks, this block runs on the first qualifying tick and not again
        // until onEffectRemoved clears the flag.
        if (!entity.getPersistentData().getBoolean(EP_SYNC)) {
            entity.getPersistentData().putBoolean(EP_SYNC, true);
            if (entity instanceof Player player) {
                TensuraExistenceCompat.updateEP(player);
            }
        }
        // Particles are added only when failedToActivate returns false for this entity.
        if (!this.failedToActivate(entity, null)) {
            TensuraParticleHelper.addParticlesAroundSelf(entity, (ParticleOptions) TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get());
        }
        // Returning true keeps the effect running, because vanilla removes an effect whose tick
        // returns false.
        return true;
    }

    /**
     * Ticks only when the remaining duration is a multiple of 10: 200 and 190 run, and 199 through
     * 191 are skipped.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 10 == 0;
    }
}
