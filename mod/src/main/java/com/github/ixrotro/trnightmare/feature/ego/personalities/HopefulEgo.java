/*
 * Implements the Hopeful personality's reactions and a small static API that other code can query.
 * Kills are sorted by the registry path of the killed entity's type. Damage that leaves the entity
 * alive at a fifth of its health or less satisfies Defiance, and a subordinate's real death on the
 * server earns its owner admiration. The static methods turn the highest Hopeful ego threshold
 * into a stage, derive bond gains from that stage, and add or remove a regeneration modifier under
 * one shared id. Every event handler here returns true.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.io.IOException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Hopeful ego. Gains admiration from slaying daemons and when a subordinate dies, animosity from
 * slaying angels, and satisfies Defiance when surviving a hit at low health.
 */
public class HopefulEgo extends Ego {
    public static final NightmarePersonalityConfig.Hopeful CONFIG =
            ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Hopeful;

    /** Modifier id for the Hopeful regeneration boost. */
    private static final ResourceLocation HOPEFUL_REGEN_BOOST =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "hopeful_regen_boost");

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    /**
     * Adds nothing to the base tick; the Hopeful reactions all come from events.
     */
    @Override
    public void onTick(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(egoInstance, instance, entity);
    }

    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance,
                          DamageSource source, LivingEntity killed, LivingEntity entity) {
        // Only the path is checked, not the namespace, so a type from any mod whose path contains
        // daemon or angel qualifies; a path with both words triggers both branches.
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType()).getPath();
        if (path.contains("daemon")) {
            egoInstance.gainAdmiration(entity);
            EgoDesires.satisfy(egoInstance, entity, EgoDesires.VANQUISH_DAEMON);
        }
        if (path.contains("angel")) egoInstance.gainAnimosity(entity);
        return true;
    }

    @Override
    public boolean onDamageTaken(EgoInstance egoInstance, ManasSkillInstance instance,
                                 DamageSource source, LivingEntity entity,
                                 Changeable<Float> amount) {
        if (amount.isPresent()) {
            // Health left after the hit is worked out from the current amount. Example: max 20,
            // health 10, damage 7 leaves 3, which is within the limit of 4 and satisfies Defiance;
            // damage 10 leaves 0 and does not count as surviving.
            float after = entity.getHealth() - amount.get();
            if (after > 0.0f && after <= entity.getMaxHealth() * 0.20f) {
                EgoDesires.satisfy(egoInstance, entity, EgoDesires.DEFIANCE);
            }
        }
        return true;
    }

    @Override
    public boolean onSubordinateDeath(EgoInstance egoInstance, ManasSkillInstance instance,
                                      DamageSource source, LivingEntity subordinate) throws IOException {
        // Returns early on the client and for Tensura damage flagged as not an actual death, so
        // only real deaths on the server reach the reward.
        if (subordinate.level().isClientSide()) return true;
        if (source instanceof TensuraDamageSource tensuraDamageSource && tensuraDamageSource.tensura$isNotActualDeath())
            return true;
        LivingEntity boss = SubordinateHelper.getSubordinateOwner(subordinate);
        if (boss == null) return true;
        // Admiration is given with the owner as the entity, and only after confirming that the
        // owner still counts the subordinate as its own.
        if (SubordinateHelper.isSubordinate(boss, subordinate))
            egoInstance.gainAdmiration(boss);
        return true;
    }

    // -----------------------------------------------------------------
    // ----------------------------- Hopeful Static API -----------------
    // -----------------------------------------------------------------

    /**
     * Whether {@code entity} owns any Hopeful Ego at or above the given stage.
     */
    public static boolean hasStageAtLeast(LivingEntity entity, int stage) {
        return getStage(entity) >= stage;
    }

    /**
     * Highest Hopeful stage owned by {@code entity} (ego threshold + 1), or 0 if none.
     */
    public static int getStage(LivingEntity entity) {
        // Entities that are not storage holders return 0 without querying EgoAPI.
        if (!(entity instanceof StorageHolder)) return 0;
        // Stage is threshold plus 1, taken as the maximum over all Hopeful instances, so threshold
        // 1 gives stage 2 and an entity with no Hopeful ego gives 0.
        return EgoAPI.getFrom(entity).getEgos().stream()
                .filter(instance -> instance.getEgo() instanceof HopefulEgo)
                .mapToInt(instance -> instance.getEgo().egoThreshold(instance, entity) + 1)
                .max().orElse(0);
    }

    /**
     * Bond gain: at stage 2 or above, 4 for a mastered bond and 2 otherwise; below that,
     * 2 for a mastered bond and 1 otherwise.
     */
    public static int bondGain(LivingEntity entity, boolean forMasteredBond) {
        // Example: stage 2 gives 4 for a mastered bond and 2 otherwise; stage 0 or 1 gives 2 and
        // 1.
        return hasStageAtLeast(entity, 2)
                ? (forMasteredBond ? 4 : 2)
                : (forMasteredBond ? 2 : 1);
    }

    /**
     * Adds or removes the Hopeful regeneration boost on {@link TensuraAttributes
     * #MAGICULE_REGENERATION_MULTIPLIER} and {@link TensuraAttributes
     * #AURA_REGENERATION_MULTIPLIER}, using a fixed modifier id.
     */
    public static void syncRegenerationBonus(LivingEntity entity, boolean enabled) {
        if (enabled) {
            // ADD_MULTIPLIED_TOTAL with 1.0 multiplies the final attribute value by 2, which
            // doubles both regeneration multipliers; the shared id is what lets the removal branch
            // find both modifiers.
            AttributeHelper.addPermanentAttribute(entity,
                    TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, HOPEFUL_REGEN_BOOST,
                    1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            AttributeHelper.addPermanentAttribute(entity,
                    TensuraAttributes.AURA_REGENERATION_MULTIPLIER, HOPEFUL_REGEN_BOOST,
                    1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        } else {
            AttributeHelper.removeAttribute(entity,
                    TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, HOPEFUL_REGEN_BOOST);
            AttributeHelper.removeAttribute(entity,
                    TensuraAttributes.AURA_REGENERATION_MULTIPLIER, HOPEFUL_REGEN_BOOST);
        }
    }
}
