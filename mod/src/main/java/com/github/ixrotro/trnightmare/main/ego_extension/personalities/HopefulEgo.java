/*
 * Defines a hopeful ego that gains admiration when killing entities whose type path contains
 * daemon, and when a real subordinate is lost. Killing entities whose type path contains angel
 * gains animosity instead. Static helpers turn the highest threshold of any hopeful ego on an
 * entity into a stage, which bondGain uses to scale its result. syncRegenerationBonus adds or
 * removes a pair of regeneration modifiers that share one id.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import io.github.manasmods.manascore.config.ConfigRegistry;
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

public class HopefulEgo extends Ego {
    public static final NightmarePersonalityConfig.Hopeful CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Hopeful;
    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }
    /**
     * One id serves both regeneration modifiers, so removing by this id on each attribute undoes
     * what the add branch applied.
     */
    private static final ResourceLocation HOPEFUL_REGEN_BOOST = ResourceLocation.fromNamespaceAndPath("trnightmare", "hopeful_regen_boost");
    @Override
    public void onTick(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onTick(egoInstance, instance, user);
    }

    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user) {
        // Only the registry path is tested, so entities from any namespace match. A path
        // containing both words triggers both gains, and the method always returns true.
        String s = BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType()).getPath();
        if(s.contains("daemon")) egoInstance.gainAdmiration(user);
        if(s.contains("angel")) egoInstance.gainAnimosity(user);
        return true;
    }

    @Override
    public boolean onSubordinateDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity subordinate) throws IOException {
        // Client-side copies are ignored, as are deaths that the Tensura damage source marks as
        // not actual. Every branch returns true.
        if (subordinate.level().isClientSide()) return true;
        if (source instanceof TensuraDamageSource tdsrc && tdsrc.tensura$isNotActualDeath()) return true;
        LivingEntity owner = SubordinateHelper.getSubordinateOwner(subordinate);
        // Admiration goes to the owner only while the owner still counts this entity as its
        // subordinate.
        if (owner != null && SubordinateHelper.isSubordinate(owner, subordinate)) {
            egoInstance.gainAdmiration(owner);
            return true;
        }
        return true;
    }
    public static boolean hasStageAtLeast(LivingEntity entity, int stage) {
        return getStage(entity) >= stage;
    }

    /**
     * The stage is an ego's threshold plus one, taking the maximum over all hopeful egos. Entities
     * without storage, or without such an ego, are stage 0. For example, a threshold of 1 gives
     * stage 2.
     */
    public static int getStage(LivingEntity entity) {
        if (!(entity instanceof StorageHolder)) return 0;
        return EgoAPI.getFrom(entity).getEgos().stream()
                .filter(ego -> ego.getEgo() instanceof HopefulEgo)
                .mapToInt(ego -> ego.getEgo().egoThreshold(ego, entity) + 1)
                .max().orElse(0);
    }
    /**
     * At stage 2 or higher the gain doubles: 2, or 4 when mastered, compared with 1, or 2 when
     * mastered, below that stage.
     */
    public static int bondGain(LivingEntity entity, boolean mastered) {
        if (hasStageAtLeast(entity, 2)) {
            return mastered ? 4 : 2;
        }
        return mastered ? 2 : 1;
    }

    /**
     * ADD_MULTIPLIED_TOTAL with amount 1.0 multiplies the final value by 2, so active doubles
     * magicule and aura regeneration. Passing false removes both modifiers by their shared id.
     */
    public static void syncRegenerationBonus(LivingEntity entity, boolean active) {
        if (active) {
            AttributeHelper.addPermanentAttribute(entity,
                    TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                    HOPEFUL_REGEN_BOOST, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            AttributeHelper.addPermanentAttribute(entity,
                    TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                    HOPEFUL_REGEN_BOOST, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        } else {
            AttributeHelper.removeAttribute(entity,
                    TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                    HOPEFUL_REGEN_BOOST);
            AttributeHelper.removeAttribute(entity,
                    TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                    HOPEFUL_REGEN_BOOST);
        }
    }
}
