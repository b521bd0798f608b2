package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.feature.cosmetic.SpiritUnionCosmetics;
import com.github.ixrotro.trnightmare.network.play2client.SpiritUnionSyncPayload;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.ability.MagicElementalEffect;
import io.github.manasmods.tensura.effect.template.DamageAction;
import io.github.manasmods.tensura.effect.template.ITransformation;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.awt.Color;

import net.minecraft.core.Holder;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Spirit Union: the holder is united with an element, stored in the effect instance's
 * {@link TensuraMobEffectInstance custom tag}.
 *
 * <p>Hits of that element deal more damage and inflict an element-specific effect, incoming damage of
 * that element is reduced, and {@link #tryPreventDeath} can prevent a lethal hit once.</p>
 */
public class SpiritUnionEffect extends TensuraMobEffect implements DamageAction, ITransformation {

    /** Custom-tag key holding the union's element id. */
    public static final String ELEMENT_KEY = "elemental";

    /** Duration of every effect this form inflicts. */
    public static final int INFLICT_DURATION = 400;
    /** Damage multiplier for hits of the union's own element. */
    public static final float UNION_BOOST = 1.5F;
    /** Damage multiplier for incoming hits of the union's own element. */
    public static final float OWN_ELEMENT_TAKEN = 0.25F;

    public SpiritUnionEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(255, 230, 120).getRGB());
    }

    /** Typed holder for this effect. */
    public static Holder<MobEffect> holder() {
        return NightmareMobEffects.SPIRIT_UNION;
    }

    /** The union's element, or null if the entity doesn't carry this effect with an element tag. */
    @Nullable
    public static Element getUnionElement(LivingEntity entity) {
        MobEffectInstance instance = entity.getEffect(holder());
        if (instance instanceof TensuraMobEffectInstance tInstance && tInstance.tensura$hasTag()) {
            // Instances without a custom tag count as no union.
            return Element.byId(tInstance.tensura$getOrCreateTag().getInt(ELEMENT_KEY));
        }
        return null;
    }

    /** True iff the entity carries this effect with exactly {@code element}. */
    public static boolean hasUnion(LivingEntity entity, Element element) {
        // Passing null returns true when the entity has no union.
        return getUnionElement(entity) == element;
    }

    /** Build the Spirit Union instance for {@code element}. */
    public static MobEffectInstance create(Element element, int duration) {
        // Amplifier 0, not ambient, with no particles and no icon. Only instances built here carry
        // the element tag that getUnionElement reads.
        MobEffectInstance union = new MobEffectInstance(holder(), duration, 0, false, false, false);
        ((TensuraMobEffectInstance)union).tensura$getOrCreateTag().putInt(ELEMENT_KEY, element.getId());
        return union;
    }


    /** Sends the entity's current union element, cosmetics, armor-hidden flag and colours to itself and
     *  tracking players. Does nothing on the client. */
    public static void sync(LivingEntity entity, @Nullable Element element) {
        // Payloads are sent from the server side only.
        if (entity.level().isClientSide()) {
            return;
        }
        // An element id of -1 tells clients the union has ended.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new SpiritUnionSyncPayload(
                        entity.getId(),
                        element == null ? -1 : element.getId(),
                        SpiritUnionCosmetics.pack(entity, element),
                        SpiritUnionCosmetics.armorHidden(entity),
                        SpiritUnionCosmetics.colors(entity, element)));
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // When failedToActivate reports failure, returning false ends the effect without visuals
        // or sync.
        if (this.failedToActivate(entity, SpiritUnionEffect.holder())) {
            return false;
        }
        // Show the element visual and re-broadcast so late trackers catch up.
        Element element = getUnionElement(entity);
        if (element != null) {
            MagicElementalEffect.doVisualEffect(entity, element);
            // Re-sent every 10 ticks, so a player who starts tracking sees the union within half a
            // second.
            sync(entity, element);
        }
        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Ticks every 10 game ticks.
        return duration % 10 == 0;
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        // The clearing sync goes out before applyDebuff runs.
        sync(entity, null);
        this.applyDebuff(entity);
    }

    // --- Own-element damage reduction ---------------------------------------

    public boolean onBeingDamaged(LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // The physical multiplier applies first, then the own-element reduction on top. For
        // example, 20 fire damage under a flame union with multiplier 1 becomes 5.
        float multiplier = RaceUtils.getPhysicalAttackInputMultiplier(source);
        if (multiplier != 1.0F) {
            amount.set(amount.get() * multiplier);
        }
        // Damage of the union's own element is greatly reduced.
        Element element = getUnionElement(entity);
        if (element != null && isElementDamage(element, source)) {
            amount.set(amount.get() * OWN_ELEMENT_TAKEN);
        }
        return true;
    }

    /** Routes to the matching {@link TensuraDamageHelper} element predicate. */
    public static boolean isElementDamage(Element element, DamageSource source) {
        // Only these seven elements have a damage predicate. Any other element never counts as
        // matching.
        return switch (element) {
            case FLAME -> TensuraDamageHelper.isFireDamage(source);
            case WATER -> TensuraDamageHelper.isWaterDamage(source);
            case WIND -> TensuraDamageHelper.isWindDamage(source);
            case EARTH -> TensuraDamageHelper.isEarthDamage(source);
            case LIGHT -> TensuraDamageHelper.isLightDamage(source);
            case DARKNESS -> TensuraDamageHelper.isDarkDamage(source);
            case SPACE -> TensuraDamageHelper.isSpatialDamage(source);
            default -> false;
        };
    }

    // --- Fatal-hit survival -------

    /** Prevents a lethal hit while the union is active: health is set to 1, the union ends and the
     *  totem event plays. Damage in {@link DamageTypeTags#BYPASSES_INVULNERABILITY} is not prevented.
     *  Returns {@code true} when the death was prevented. */
    public static boolean tryPreventDeath(LivingEntity entity, DamageSource source) {
        // Returns false on the client, for damage that bypasses invulnerability, and when there is
        // no union, so in those cases the death is not prevented.
        if (entity.level().isClientSide() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || getUnionElement(entity) == null) {
            return false;
        }
        // Health is set to 1 before the union is removed. Removing it ends the union, so
        // prevention works once per union.
        entity.setHealth(1.0F);
        entity.removeEffect(holder());
        // Entity event 35 plays the totem-of-undying animation on clients.
        entity.level().broadcastEntityEvent(entity, (byte) 35);
        return true;
    }

    // --- Element routing on outgoing hits --------------------------------------------

    public boolean onDamagingEntity(LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        Element element = getUnionElement(attacker);
        if (element == null) {
            return true;
        }
        // Every element except SPACE inflicts its status on any hit, whatever the damage type.
        // Only damage of the matching type gets UNION_BOOST, e.g. 10 fire damage becomes 15.
        switch (element) {
            case FLAME -> {
                // Fire time is only extended, never shortened. 400 ticks is 20 seconds.
                target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), INFLICT_DURATION));
                if (TensuraDamageHelper.isFireDamage(source)) {
                    amount.set(amount.get() * UNION_BOOST);
                }
            }
            case WATER -> {
                // Inflicted effects are ambient, hide particles and show their icon.
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON),
                        INFLICT_DURATION, 0, true, false, true));
                if (TensuraDamageHelper.isWaterDamage(source)) {
                    amount.set(amount.get() * UNION_BOOST);
                }
            }
            case WIND -> {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                        INFLICT_DURATION, 0, true, false, true));
                if (TensuraDamageHelper.isWindDamage(source)) {
                    amount.set(amount.get() * UNION_BOOST);
                }
            }
            case EARTH -> {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN),
                        INFLICT_DURATION, 0, true, false, true));
                if (TensuraDamageHelper.isEarthDamage(source)) {
                    amount.set(amount.get() * UNION_BOOST);
                }
            }
            case LIGHT -> {
                target.addEffect(new MobEffectInstance(MobEffects.CONFUSION,
                        INFLICT_DURATION, 0, true, false, true));
                if (TensuraDamageHelper.isLightDamage(source)) {
                    amount.set(amount.get() * UNION_BOOST);
                }
            }
            case DARKNESS -> {
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS,
                        INFLICT_DURATION, 0, true, false, true));
                if (TensuraDamageHelper.isDarkDamage(source)) {
                    amount.set(amount.get() * UNION_BOOST);
                }
            }
            case SPACE -> {
                if (TensuraDamageHelper.isSpatialDamage(source)) {
                    amount.set(amount.get() * UNION_BOOST);
                }
            }
            default -> {
            }
        }
        return true;
    }
}
