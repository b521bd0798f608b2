/*
 * Defines an ultimate skill whose only combat effect is boosting the holder's outgoing damage of
 * certain kinds. Each hook reads its settings through cfg() at call time rather than caching them.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Ultimate skill Amaterasu (trnightmare:amaterasu). Multiplies the holder's Light, Heat, Flame
 * and Spatial damage by the configured multiplier.
 */
public class AmaterasuSkill extends Skill {

    public AmaterasuSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Falls back to a freshly built default section when the registry has no config or no
     * Amaterasu section, so callers never receive null.
     */
    public static NightmareUltSkillConfig.Amaterasu cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Amaterasu != null ? root.Amaterasu : new NightmareUltSkillConfig.Amaterasu();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/amaterasu.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Checks light, space, fire-tagged, fire elemental, black flame, flame breath and heat
        // wave sources; a source matching several checks is still scaled only once.
        if (source.is(TensuraDamageTypes.LIGHT_ELEMENTAL) || source.is(TensuraDamageTypes.SPACE_ELEMENTAL)
                || source.is(DamageTypeTags.IS_FIRE) || source.is(TensuraDamageTypes.FIRE_ELEMENTAL)
                || source.is(TensuraDamageTypes.BLACK_FLAME) || source.is(TensuraDamageTypes.FLAME_BREATH)
                || source.is(TensuraDamageTypes.HEAT_WAVE)) {
            // Example: 10 fire damage with a multiplier of 3.0 becomes 30.
            amount.set(amount.get() * cfg().damageMultiplier);
        }
        // Returns true for every source, whether or not it was scaled.
        return true;
    }
}
