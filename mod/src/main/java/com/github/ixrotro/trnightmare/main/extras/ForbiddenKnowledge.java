/*
 * Defines an extra skill that costs 10000 EP to learn and can only be unlocked by a server-side
 * player who has killed at least 25 Wardens and has at least 10000 EP.
 */
package com.github.ixrotro.trnightmare.main.extras;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class ForbiddenKnowledge extends Skill {
    private final double epUnlockCost = 10000;
    private final double learnCost = 10000;

    public ForbiddenKnowledge(){
        super(SkillType.EXTRA);
    }
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/skill/forbidden_knowledge.png");
    }
    @Override
    public double learningCost() {
        return learnCost; //Requires this much EP to learn the skill
    }

    @Override
    public boolean meetEPRequirement(Player entity, double curEP) {
        if (entity instanceof ServerPlayer player) {
            // The kill count comes from the player's Warden kill statistic; any non-server player
            // fails the check before EP is looked at.
            int wardensKilled = player.getStats().getValue(Stats.ENTITY_KILLED.get(EntityType.WARDEN));

            if (!(wardensKilled >= 25)) return false;
        }
        else return false;

        return curEP >= epUnlockCost;
    }
}
