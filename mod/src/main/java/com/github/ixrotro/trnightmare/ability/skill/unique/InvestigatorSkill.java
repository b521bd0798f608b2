/*
 * Defines a unique skill whose acquisition cost comes from configuration, plus a static helper
 * that messages an investigating player about a target. The helper sends a header and the target's
 * health, then its magicule and aura if it has existence storage, then its race if one is present.
 * It lists the target's learned skills only when the investigating instance is mastered, and
 * finally adds a mastery point.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Unique skill Investigator (trnightmare:investigator); Faust is its evolution. Event handlers
 * check {@code isInSlot(entity)}; {@link #investigatedDetails} reports what an investigation
 * reveals about a target.
 */
public class InvestigatorSkill extends Skill {

    public InvestigatorSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    public static NightmareUniqueSkillConfig.Investigator cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        // Falls back to a new default Investigator section when the registered config or its
        // Investigator field is null, so callers never get null. The fallback is only returned,
        // not kept, so each such call builds a new one.
        return root != null && root.Investigator != null ? root.Investigator : new NightmareUniqueSkillConfig.Investigator();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/investigator.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Read through cfg() on every call, so the default value applies when no config is
        // registered.
        return cfg().mpAcquirement;
    }

    /**
     * Sends the investigator the details of the target: health, existence points, race and
     * (when the investigating skill is mastered) its skills. Nothing happens without a skill.
     */
    public static void investigatedDetails(Optional<ManasSkillInstance> investigating, Player player, LivingEntity target) {
        // An empty or null Optional, or a null player or target, returns before any message is
        // sent or any mastery is gained.
        if (investigating == null || investigating.isEmpty() || player == null || target == null) return;
        ManasSkillInstance instance = investigating.get();
        player.sendSystemMessage(Component.translatable("trnightmare.investigation.header", target.getDisplayName()).withStyle(ChatFormatting.GOLD));
        // Both values use one decimal place, so a health of 19.96 shows as "20.0".
        player.sendSystemMessage(Component.translatable("trnightmare.investigation.health",
                String.format("%.1f", target.getHealth()), String.format("%.1f", target.getMaxHealth())).withStyle(ChatFormatting.GRAY));
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Without existence storage the energy line is skipped. Magicule and aura are rounded to
        // whole numbers.
        if (existence != null) {
            player.sendSystemMessage(Component.translatable("trnightmare.investigation.energy",
                    String.format("%.0f", existence.getMagicule()), String.format("%.0f", existence.getAura())).withStyle(ChatFormatting.AQUA));
        }
        RaceAPI.getRaceFrom(target).getRace().ifPresent(race -> player.sendSystemMessage(
                Component.translatable("trnightmare.investigation.race", race.getRace().getName()).withStyle(ChatFormatting.GRAY)));
        // Each learned skill of the target gets its own line, and only a player who has mastered
        // the investigating skill sees them.
        if (instance.isMastered(player)) {
            for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
                player.sendSystemMessage(Component.literal(" - ").append(skill.getDisplayName()).withStyle(ChatFormatting.DARK_AQUA));
            }
        }
        // Every investigation that gets past the null checks adds one mastery point, whether or
        // not skills were listed. Repeated investigations therefore lead to mastery and so unlock
        // the skill list.
        instance.addMasteryPoint(player);
    }
}
