package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unique skill Carnation (trnightmare:carnation). With "Family Bonds" toggled on, the holder's
 * subordinates draw on the holder's energy: {@link #shareFamilyCarnation} redirects their energy
 * checks to the holder.
 */
public class CarnationSkill extends Skill {

    /** Tag key: Family Bonds active. */
    public static final String FAMILY_BONDS = "CarnationFamilyBonds";

    public CarnationSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    public static NightmareUniqueSkillConfig.Carnation cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.Carnation != null ? root.Carnation : new NightmareUniqueSkillConfig.Carnation();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/carnation.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    /**
     * The entity whose energy pays for {@code entity}'s abilities: its owner when the owner holds
     * Carnation with Family Bonds active, otherwise the entity itself.
     */
    public static LivingEntity shareFamilyCarnation(LivingEntity entity) {
        if (entity == null) return null;
        LivingEntity owner = SubordinateHelper.getSubordinateOwner(entity);
        if (owner == null || owner == entity || !owner.isAlive()) return entity;
        Optional<ManasSkillInstance> carnation = SkillAPI.getSkillsFrom(owner).getSkill(UniqueSkills.CARNATION.get());
        if (carnation.isEmpty() || carnation.get().getMastery() < 0) return entity;
        return carnation.get().getOrCreateTag().getBoolean(FAMILY_BONDS) ? owner : entity;
    }
}
