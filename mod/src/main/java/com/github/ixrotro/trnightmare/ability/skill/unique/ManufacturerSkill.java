package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.util.SeparateHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unique skill Manufacturer (trnightmare:manufacturer); it can store fusion profiles. Pressing it
 * casts Manufacturer Separate through SeparateHelper.
 */
public class ManufacturerSkill extends Skill {

    public ManufacturerSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    private static NightmareUniqueSkillConfig.Manufacturer cfg() {
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Manufacturer;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/manufacturer.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    /** Separate: a target's max EP must stay below the user's times separateEP. */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || instance.onCoolDown(mode)) return;
        // The config names no per-level cleanse cost, so cleansing costs nothing extra.
        SeparateHelper.perform(instance, entity, cfg().separateEP, 0.0);
        instance.setCoolDown(instance.isMastered(entity) ? cfg().separateCooldownMastered : cfg().separateCooldown, mode);
    }
}
