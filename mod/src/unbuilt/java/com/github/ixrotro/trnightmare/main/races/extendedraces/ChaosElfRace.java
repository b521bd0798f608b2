/*
 * Defines an elf evolution above DivineElfRace that is gated on several conditions before EP
 * counts at all. getEvolutionPercentage checks them in order: wind, light and darkness spirit
 * levels, then mastery of the Possession skill, then counts of two essence items from the server
 * player's statistics against config minimums. Only when all of these pass does it return EP
 * progress. getRequirementsForRendering lists one text key per requirement so the display mirrors
 * those checks. Outside a ServerPlayer, progress is always 0.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.elf.DivineElfRace;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class ChaosElfRace extends DivineElfRace {

    @Override
    public double getBaseHealth() {
        return 8000.0;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 8.0;
    }

    @Override
    public float getPlayerSize() {
        return 2.0F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 15.0;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.0;
    }

    @Override
    public double getKnockbackResistance() {
        // Far above the 3.0 to 5.0 used by the sage stages in these files.
        return 500.0;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();

        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.LIGHT_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        return list;
    }

    @Override @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // The predecessor is resolved through the id of TensuraRaces.DIVINE_ELF rather than a
        // mod-local key.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_ELF.getId())); return list;
    }

    @NotNull
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elemental"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.possession"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.wind_spirit"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.light_spirit"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.dark_spirit"));
        return list;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // The gates need the server-side statistics and spirit data, so any non-ServerPlayer falls
        // through to the final return 0.
        if (player instanceof ServerPlayer serverPlayer) {
            // Wind, light and darkness spirits must all be at least level 2
            double currentSPLevel = TensuraSkillCapability.getSpiritLevel(player, MagicElemental.WIND.getId());
            double currentSPLLevel = TensuraSkillCapability.getSpiritLevel(player, MagicElemental.LIGHT.getId());
            double currentSPDLevel = TensuraSkillCapability.getSpiritLevel(player, MagicElemental.DARKNESS.getId());
            // All three spirits must reach level 2: levels of wind 3, light 2 and darkness 1
            // return 0 because darkness alone fails.
            if (currentSPLevel < 2 || currentSPLLevel < 2 || currentSPDLevel < 2) {
                return 0;
            }

            // Possession must be mastered as well as learned; an unmastered skill blocks progress
            // the same way the spirit gate does.
            boolean isPosMastered = SkillUtils.isSkillMastered(player, IntrinsicSkills.POSSESSION.get());
            if (!isPosMastered) {
                return 0;
            }
            //Common EP Req
            int ElementalRegalia = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            int ElderDrop = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));

            double ElementalReq = NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get();
            double ElderReq = NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();
            // The int counts are compared against double config values, so a requirement of 3.5
            // effectively needs 4 items.
            if (ElementalRegalia < ElementalReq || ElderDrop < ElderReq) {
                return 0;
            }
            // Only after every gate passes does EP matter: 100 × base EP / EPToChaosElf, e.g.
            // 80,000 of 400,000 gives 20.0. The result is not clamped, and a zero threshold gives
            // Infinity or NaN.
            double epRequired = NightmareRacesConfig.INSTANCE.EPToChaosElf.get();
            double currentEP = TensuraPlayerCapability.getBaseEP(player);
            return 100 * currentEP / epRequired;
        }
        // Reached only for non-server players.
        return 0;
    }

}
