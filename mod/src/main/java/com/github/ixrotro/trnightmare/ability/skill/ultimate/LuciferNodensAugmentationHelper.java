package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSources;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Lucifer + Nodens interplay.
 *
 * <p>When the owner has Pride at stage 4 and deals skill damage to a living target:
 * <ol>
 *   <li>Cross-cost: a source paid only in magicules is charged the same amount in aura, and a
 *       source paid only in aura is charged the same amount in magicules.</li>
 *   <li>Mystic follow-up: half the damage is dealt again as mystic damage carrying the original
 *       source ability, mode and costs.</li>
 * </ol>
 */
public final class LuciferNodensAugmentationHelper {
    private static final String TAG_AUGMENTING = "trnightmare_lucifer_nodens_augmenting";

    private LuciferNodensAugmentationHelper() {}

    /**
     * Whether the entity has the Pride ego at stage 4 or higher.
     */
    public static boolean hasPrideStage4(LivingEntity entity) {
        for (EgoInstance ego : EgoAPI.getFrom(entity).getEgos()) {
            if (ego.getEgo() == PersonalityRegistry.PRIDE.get()
                    && ego.getEgo().egoThreshold(ego, entity) >= 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the cross-cost and deals half the damage again as mystic damage.
     */
    public static void onDamageEntity(LivingEntity owner, LivingEntity target, DamageSource source, float baseDamage) {
        // Runs only on the server, for a living target and positive damage.
        if (owner.level().isClientSide() || target == null || !target.isAlive() || baseDamage <= 0F) {
            return;
        }
        // Guard against re-entrancy from our own follow-up mystic attack.
        if (owner.getPersistentData().getBoolean(TAG_AUGMENTING)) {
            return;
        }

        if (!hasPrideStage4(owner)) {
            return;
        }

        // Skip if the original source is already a mystic-typed hit.
        if (source instanceof NightmareDamageSource ns && ns.nightmare$isMystic()) {
            return;
        }

        // Only Tensura sources carry the ability, mode and costs needed here. Other damage is
        // ignored.
        if (!(source instanceof TensuraDamageSource tsrc)) {
            return;
        }

        ManasSkillInstance sourceAbility = tsrc.tensura$getAbilityInstance();
        if (sourceAbility == null) {
            return;
        }

        int sourceMode = tsrc.tensura$getAbilityMode();
        double mpCost = tsrc.tensura$getMagiculeCost();
        double apCost = tsrc.tensura$getAuraCost();

        // Fall back to the skill's own costs when the source carries none.
        if (mpCost <= 0 && apCost <= 0) {
            mpCost = LegacySkillHelper.magiculeCost(sourceAbility.getSkill(), owner, sourceAbility);
            apCost = LegacySkillHelper.auraCost(sourceAbility.getSkill(), owner, sourceAbility);
        }
        // The cross-cost is charged before the follow-up, so it applies even if the follow-up is
        // skipped.
        applyCrossCost(owner, mpCost, apCost);

        // Example: a base of 12 gives a follow-up of 6.
        float mysticHalf = baseDamage * 0.5F;
        if (mysticHalf <= 0F) {
            return;
        }

        owner.getPersistentData().putBoolean(TAG_AUGMENTING, true);
        DamageSource mystic = NightmareDamageSources.mysticDamage(owner);
        if (mystic instanceof TensuraDamageSource m) {
            m.tensura$setAbilityInstance(sourceAbility);
            m.tensura$setAbilityMode(sourceMode);
            m.tensura$setMagiculeCost(mpCost);
            m.tensura$setAuraCost(apCost);
        }
        // Clears the hurt cooldown left by the original hit, so the follow-up is not absorbed by
        // it.
        target.invulnerableTime = 0;
        target.hurt(mystic, mysticHalf);
        owner.getPersistentData().remove(TAG_AUGMENTING);
    }

    /**
     * Charge the payment unit the source skill did <em>not</em> already use: Aura for a source
     * costing only magicules, magicules for a source costing only Aura.
     */
    private static void applyCrossCost(LivingEntity owner, double mpCost, double apCost) {
        // Example: a magicule cost of 40 with no aura cost drains 40 aura. A source with both
        // costs, or with neither, is charged nothing extra.
        if (mpCost > 0D && apCost <= 0D) {
            consumeAura(owner, mpCost);
        } else if (apCost > 0D && mpCost <= 0D) {
            LegacySkillHelper.outOfMagiculeStillConsume(owner, apCost);
        }
    }

    /** Deduct raw Aura from the entity (Player path uses capability; LivingEntity uses existence). */
    private static void consumeAura(LivingEntity entity, double amount) {
        if (amount <= 0D) return;
        if (entity instanceof Player player) {
            double current = TensuraPlayerCapability.getAura(player);
            // Aura is clamped at zero, and any shortfall is not carried over.
            TensuraPlayerCapability.setAura(player, Math.max(0D, current - amount));
        } else {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            existence.setAura(Math.max(0D, existence.getAura() - amount));
            existence.markDirty();
        }
    }
}
