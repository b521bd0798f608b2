/*
 * Boosts damage from fused casts and deals an extra hit of an added damage type. Both handlers go
 * through resolve, which accepts only Tensura damage sources that carry an ability instance and a
 * living owner. It prefers the owner's active fusion profile and otherwise falls back to the
 * profile for the source's ability mode. The incoming-damage handler multiplies the amount by the
 * profile's multiplier. The post-damage handler then deals a second hit, with the attacker as its
 * source when there is one.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.ManufacturerFusionHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Manufacturer Fusion damage shaping: scales fused casts' damage and deals
 * the profile's added damage type on top.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ManufacturerFusionDamageHandler {

    private ManufacturerFusionDamageHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void applyDamageBoost(LivingIncomingDamageEvent event) {
        // Sources that resolve to empty pass unchanged; with a multiplier of 1.5, 10 incoming
        // damage becomes 15.
        resolve(event.getSource()).ifPresent(resolved -> event.setAmount((float) (
                event.getAmount() * resolved.profile().damageMultiplier()
        )));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void applyAddedDamage(LivingDamageEvent.Post event) {
        if (event.getEntity().level().isClientSide()) return;

        ResolvedDamage resolved = resolve(event.getSource()).orElse(null);
        // Profiles with the NONE addition get only the multiplier and no second hit.
        if (resolved == null
                || resolved.profile().addition() == ManufacturerFusionHelper.DamageAddition.NONE) {
            return;
        }

        var type = resolved.profile().addition().damageType();
        float original = event.getOriginalDamage();
        // The bonus is half the event's original damage times the multiplier: 10 original damage
        // with a multiplier of 1.5 gives 10 × 1.5 × 0.5 = 7.5.
        float bonus = original * (float) resolved.profile().damageMultiplier() * 0.5F;
        // A type with no damage type, or a multiplier of zero or less, leaves no second hit.
        if (type == null || bonus <= 0) return;

        Entity attacker = event.getSource().getEntity();
        DamageSource bonusSource = attacker == null
                ? TensuraDamageTypes.getDamageSource(event.getEntity().level(), type)
                : TensuraDamageTypes.getEntityDamageSource(event.getEntity().level(), type, attacker);

        // bypass the hurt cooldown for the added hit without shortening the existing one
        int previousInvulnerability = event.getEntity().invulnerableTime;
        // Without zeroing, the victim would still be in the hurt cooldown from the hit that just
        // landed, and the bonus would be absorbed.
        event.getEntity().invulnerableTime = 0;
        event.getEntity().hurt(bonusSource, bonus);
        // Keeps the longer of the old cooldown and any cooldown the bonus hit set, so the bonus
        // never shortens the victim's protection.
        event.getEntity().invulnerableTime = Math.max(previousInvulnerability, event.getEntity().invulnerableTime);
    }

    private static Optional<ResolvedDamage> resolve(DamageSource source) {
        if (!(source instanceof TensuraDamageSource tensuraSource)) return Optional.empty();
        ManasSkillInstance spell = tensuraSource.tensura$getAbilityInstance();
        LivingEntity owner = source.getEntity() instanceof LivingEntity living ? living : null;
        // Damage with no ability instance, or from a non-living or missing source entity, is never
        // treated as fused.
        if (spell == null || owner == null) return Optional.empty();
        return ManufacturerFusionHelper.resolveActiveProfile(owner, spell)
                .or(() -> ManufacturerFusionHelper.resolveProfile(owner, spell, tensuraSource.tensura$getAbilityMode()))
                .map(resolved -> new ResolvedDamage(owner, spell, resolved.profile()));
    }

    private record ResolvedDamage(
            LivingEntity owner,
            ManasSkillInstance spell,
            ManufacturerFusionHelper.FusionProfile profile) {
    }
}
