/*
 * Defines a race that extends DivineFishRace with fixed attribute values, six intrinsic skills, a
 * single previous evolution and a gated evolution percentage. getEvolutionPercentage runs a chain
 * of server-side checks in order: water spirit level, Possession mastery, then two item-statistic
 * counts against config thresholds. Only after all of them pass does it scale base EP against the
 * EPToTrueFish config value. getRequirementsForRendering lists the keys shown for those
 * requirements, but nothing links that list to the checks.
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
import com.github.manasmods.tensura.race.merfolk.DivineFishRace;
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

public class TrueFishRace extends DivineFishRace {

    @Override
    public double getBaseHealth() {
        return 8000;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 8;
    }

    @Override
    public float getPlayerSize() {
        return 2F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 15;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getKnockbackResistance() {
        return 500;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        // The float literal is widened to double on return, so callers see about 0.1199999973
        // rather than exactly 0.12. The sprint speed below is widened the same way.
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A fresh list is built on every call, so a caller that changes the returned list does not
        // affect later calls.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());

        return list;
    }

    public @NotNull List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // The single previous race is looked up by id in the race registry each time the method
        // runs, not cached.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.GOD_SLIME.getId()));
        return list;
    }

    public @NotNull List<Component> getRequirementsForRendering(Player player) {
        // The keys appear in display order, one per requirement line in the evolution menu.
        List<Component> list = new ArrayList();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elemental"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.possession"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.water_spirit"));
        return list;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // Only a ServerPlayer has the statistics read below, so a client-side player always gets
        // 0.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return 0.0;
        } else if (TensuraSkillCapability.getSpiritLevel(player, MagicElemental.WATER.getId()) < 2) {
            return 0.0;
        } else if (!SkillUtils.isSkillMastered(player, IntrinsicSkills.POSSESSION.get())) {
            return 0.0;
        } else {
            // Counts come from the player's per-item statistics. The elemental essence count is
            // tested against ExtendedSoulReq, even though the variable is named for souls.
            int elementalEssences = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            int elderEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            double soulEssenceReq = (double) NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
            double elderEssenceReq = (double) NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();

            // An int count is compared with a double threshold, and equality passes: a requirement
            // of 10 with a count of 10 goes on to the elder check.
            if (elementalEssences < soulEssenceReq) {
                return 0.0;
            } else {
                // The result is not clamped. Base EP 1500000 against a config value of 1000000
                // gives 150.0, and half that EP gives 75.0.
                return elderEssence < elderEssenceReq ? 0.0 : 100.0 * TensuraPlayerCapability.getBaseEP(player) / (double) NightmareRacesConfig.INSTANCE.EPToTrueFish.get();
            }
        }
    }
}
