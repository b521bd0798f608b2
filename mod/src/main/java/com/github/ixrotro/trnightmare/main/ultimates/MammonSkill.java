/*
 * Defines an ultimate skill that costs 4,500,000 EP to obtain, with the EP requirement met only
 * while the ULTIMATED_SKILLS game rule is on and the player holds a mastered Greed skill.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class MammonSkill extends Skill {

    private static final ResourceLocation MAMMON_ATTACK_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "mammon_attack");

    private UUID skillOwner = null;
    private boolean messageSent = false;

    public MammonSkill(){
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/mammon.png");
    }

    public double getObtainingEpCost() {
        return 4_500_000;
    }

    public boolean meetEPRequirement(Player entity, double newEP) {
        // With the game rule off, the requirement fails whatever skills the player has.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // Greed is looked up through the compat registry by the id of Tensura's UniqueSkills
        // entry, the class imported in this file.
        ManasSkill greedSkill = ManasSkillRegistryCompat.get(UniqueSkills.GREED.getId());
        // A missing Greed skill and an unmastered one both give false.
        return storage.getSkill(greedSkill)
                .map(instance -> instance.isMastered(entity))
                .orElse(false);
    }

}
