/*
 * Channelled water spirit magic that heals allies and pays for it per point healed instead of up
 * front. Each server tick of the hold draws a circle, scales the budget and the magicule rate by
 * waterBoost, gathers living allies within spellRadius, cleanses them every CLEANSE_INTERVAL
 * ticks, then spends the tick's budget on the most wounded. Running out of energy mid-tick ends
 * the hold. waterBoost is public and static, so other code can read the same boost.
 */
package com.github.ixrotro.trnightmare.ability.magic.water;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWaterMagicConfig;
import com.github.ixrotro.trnightmare.effect.SpiritUnionEffect;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.skill.MagicElementalTransformSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// Channelled spiritual magic: while held, heals allies within range from a per-tick budget,
/// most wounded first, paying magicules for each point healed, and periodically strips
/// negative health modifiers from them.
public class HealingWatersMagic extends SpiritualMagic {

    /**
     * Cleansing runs when heldTicks is a multiple of 10, including tick 0, so twice a second.
     */
    private static final int CLEANSE_INTERVAL = 10;

    public HealingWatersMagic() {
        super(Element.WATER, SpiritLevel.GREATER);
    }

    private static NightmareWaterMagicConfig.HealingWaters cfg() {
        return ConfigRegistry.getConfig(NightmareWaterMagicConfig.class).HealingWaters;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    @Override
    public int getDefaultCastTime() {
        // No cast time: healing starts on the first held tick.
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The base cost is zero because onHeld charges magicules per point healed instead.
        return 0;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) return false;
        if (!(entity.level() instanceof ServerLevel level)) return true;
        NightmareWaterMagicConfig.HealingWaters cfg = cfg();

        Vec3 circleOffset = new Vec3(0, entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight(), 0);
        MagicCircle.castMagicCircle(1.5F, 25, MagicCircleVariant.WATER, entity,
                instance.getOrCreateTag(), 0.5F, circleOffset, instance, mode,
                Pair.of(0D, 0D));

        double boost = waterBoost(entity);
        // Per-tick share of the per-second healing budget; the magicule cost of each heal
        // scales with the amount healed.
        double budget = cfg.maxHealthPerSecond * boost / 20;
        // Example: healthPerMagicule 2 and boost 1.5 give 3 health per magicule, so healing 0.75
        // costs 0.25.
        double perMagicule = cfg.healthPerMagicule * boost;

        // The box search is inflated by the radius, and its corners reach past it, so the exact
        // distance check trims the result to a sphere.
        List<LivingEntity> allies = level.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(cfg.spellRadius),
                target -> target.isAlive()
                        && target.distanceTo(entity) <= cfg.spellRadius
                        && SoulAllies.isAlly(entity, target));

        // Periodically strip negative health modifiers off each ally.
        if (heldTicks % CLEANSE_INTERVAL == 0)
            for (LivingEntity ally : allies) cleanse(ally);

        // Most wounded first: fill their gap before touching the healthy.
        allies.removeIf(target -> target.getHealth() >= target.getMaxHealth());
        // Health minus max health is negative, so ascending order puts the biggest gap first: an
        // ally at 4/20 (−16) comes before one at 18/20 (−2).
        allies.sort(Comparator.comparingDouble(target -> target.getHealth() - target.getMaxHealth()));

        boolean healed = false;
        for (LivingEntity ally : allies) {
            // Stops once the budget is spent, allowing for float remainders.
            if (budget <= 1.0E-4) break;
            // Example: with 0.75 of budget and an ally missing 0.5, that ally gets 0.5 and 0.25
            // carries to the next.
            double amount = Math.min(budget, ally.getMaxHealth() - ally.getHealth());
            // Charged before each heal with mode 0; failing ends the hold, keeps heals already
            // given this tick and skips the mastery step.
            if (isOutOfEnergy(entity, instance, 0, amount / perMagicule)) return false;
            ally.heal((float) amount);
            budget -= amount;
            healed = true;
        }
        // Bubbling sound once a second while healing.
        if (healed && heldTicks % 20 == 0)
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, SoundSource.PLAYERS, 0.8F, 1.2f);

        // Tick 0 earns no mastery; later multiples of masteryHoldTick do, as long as energy held
        // out.
        if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0)
            instance.addMasteryPoint(entity);
        return true;
    }

    /// Remove all negative modifiers from one ally's max health and max spiritual health.
    private static void cleanse(LivingEntity ally) {
        // A missing attribute on the ally is skipped.
        for (Holder<Attribute> attribute : List.of(Attributes.MAX_HEALTH,
                TensuraAttributes.MAX_SPIRITUAL_HEALTH)) {
            AttributeInstance instance = ally.getAttribute(attribute);
            if (instance == null) continue;
            // Ids are collected first and removed after the scan, so the modifier collection is
            // not changed while it is iterated.
            List<ResourceLocation> negative = new ArrayList<>();
            for (AttributeModifier modifier : instance.getModifiers())
                if (modifier.amount() < 0) negative.add(modifier.id());
            negative.forEach(instance::removeModifier);
        }
    }

    /// Caster's water boost, enhanced by a water Magic Elemental Transformation and a Water
    /// Spirit Union.
    public static double waterBoost(LivingEntity entity) {
        // Example: a base boost of 1.0, a water transformation with a transformBoost of 2, and a
        // water union give 1.0 × 2 × 1.5 = 3.0.
        double boost = entity.getAttributeValue(TensuraAttributes.WATER_BOOST);
        MobEffectInstance transform = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_ELEMENTAL_TRANSFORMATION));
        // Only a tagged effect instance whose stored elemental id resolves to water multiplies the
        // boost.
        if (transform instanceof TensuraMobEffectInstance tagged && tagged.tensura$hasTag()
                && Element.byId(tagged.tensura$getOrCreateTag().getInt("elemental")) == Element.WATER)
            boost *= MagicElementalTransformSkill.CONFIG.transformBoost;
        // A water spirit union adds a further 50%.
        if (SpiritUnionEffect.hasUnion(entity, Element.WATER)) boost *= 1.5;
        return boost;
    }
}
