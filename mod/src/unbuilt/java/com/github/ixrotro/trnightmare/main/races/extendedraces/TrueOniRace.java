/*
 * Defines a race that extends DivineOniRace with the same fixed attributes and six intrinsic
 * skills as the other extended races. getEvolutionPercentage stays at 0 until a server player has
 * flame spirit level 2, mastered Possession, and enough elemental and elder essence counts against
 * shared config thresholds. It then reports base EP as a percentage of EPToTrueOni.
 * getRequirementsForRendering provides the menu keys for these conditions as a separate list.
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
import com.github.manasmods.tensura.race.ogre.DivineOniRace;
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

public class TrueOniRace extends DivineOniRace {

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
        // This is the only attribute getter here that returns float; the speed getters return
        // float literals as double.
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
        // Widening 0.12f to double gives about 0.1199999973, not exactly 0.12.
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built per call, so the returned list can be changed without touching later
        // results.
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
        // The registry lookup by id runs on every call. The list always holds exactly one entry.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.GOD_SLIME.getId()));
        return list;
    }

    public @NotNull List<Component> getRequirementsForRendering(Player player) {
        // The last key differs from the water-based sibling race and names the flame spirit
        // condition that is checked below.
        List<Component> list = new ArrayList();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elemental"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.possession"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.fire_spirit"));
        return list;
    }


    @Override
    public double getEvolutionPercentage(Player player) {
        // The pattern variable serverPlayer is only in scope in the final else, where the
        // statistics are read.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return 0.0;
        } else if (TensuraSkillCapability.getSpiritLevel(player, MagicElemental.FLAME.getId()) < 2) {
            return 0.0;
        } else if (!SkillUtils.isSkillMastered(player, IntrinsicSkills.POSSESSION.get())) {
            return 0.0;
        } else {
            // Both counts are read from the player's statistics for one item each. They are read
            // only after the cheaper spirit and mastery checks have passed.
            int elementalEssences = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            int elderEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            double soulEssenceReq = (double) NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
            double elderEssenceReq = (double) NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();

            // The comparison is inclusive: a count equal to ExtendedSoulReq passes.
            if (elementalEssences < soulEssenceReq) {
                return 0.0;
            } else {
                // The result is unbounded, so EP above EPToTrueOni reports more than 100. For
                // example, 800000 over 400000 gives 200.0.
                return elderEssence < elderEssenceReq ? 0.0 : 100.0 * TensuraPlayerCapability.getBaseEP(player) / (double) NightmareRacesConfig.INSTANCE.EPToTrueOni.get();
            }
        }
    }
}
