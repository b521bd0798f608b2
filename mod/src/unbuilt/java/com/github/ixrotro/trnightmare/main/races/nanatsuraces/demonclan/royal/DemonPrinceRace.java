/*
 * Defines the demon prince stage between ROYAL_DEMON and DEMON_KING, with fixed stat getters, six
 * intrinsic resistance and darkness skills, and evolution links back to ROYAL_DEMON and forward to
 * DEMON_KING. Evolution progress is computed on the server only after one of three unique skills
 * is mastered. It then comes from a soul essence statistic and base EP, each against a config
 * threshold. The rendered requirement list adds a third key for that skill gate next to the EP and
 * soul keys.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.royal;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DemonPrinceRace extends RoyalDemonRace {

    public double getBaseHealth() {
        return 9000.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 10.0;
    }
    public float getPlayerSize() {
        return 2.0F;
    }

    public double getBaseAttackDamage() {
        return 35.0;
    }

    public double getBaseAttackSpeed() {
        return 4.0F;
    }

    public double getMovementSpeed() {
        return 0.23F;
    }

    public double getSprintSpeed() {
        return 0.67F;
    }

    public double getKnockbackResistance() {
        return 5000;
    }

    public boolean isMajin() {
        return true;
    }

    public boolean isDivine() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Each call builds a new list, so a caller that changes it does not affect later results.
        List<TensuraSkill> list = new ArrayList();
        list.add(ResistanceSkills.ELECTRICITY_NULLIFICATION.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add(ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get());
        list.add(IntrinsicSkills.DARK_MAGIC_RELEASE.get());
        return list;
    }

    /**
     * Overridden so nothing is inherited from RoyalDemonRace, whose lists and default name this
     * race and HIGH_CLASS_DEMON. Every forward path leads to DEMON_KING.
     */
    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_KING));
        return list;
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        // ROYAL_DEMON is the only listed predecessor.
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ROYAL_DEMON));
        return list;
    }

    /**
     * The three getters below look up DEMON_KING in the registry on every call, the same entry
     * that getNextEvolutions lists.
     */
    @Nullable
    @Override
    public Race getDefaultEvolution(Player player) { return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_KING); }

    @Nullable
    @Override
    public Race getAwakeningEvolution(Player player) { return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_KING); }

    @Nullable
    @Override
    public Race getHarvestFestivalEvolution(Player player) { return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_KING); }

    @Override
    public double getEvolutionPercentage(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The skill gate is checked first. Without mastery of at least one of
            // COFFIN_OF_DARKNESS, LOVE or PIETY the result is 0, however many souls or EP the
            // player has, and neither the statistic nor the config is read.
            boolean hasRequiredSkill = SkillUtils.isSkillMastered(player, UniqueSkills.COFFIN_OF_DARKNESS.get()) ||
                    SkillUtils.isSkillMastered(player, UniqueSkills.LOVE.get()) ||
                    SkillUtils.isSkillMastered(player, UniqueSkills.PIETY.get());

            if (!hasRequiredSkill) {
                return 0.0;
            }

            int soulEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));

            // The soul target is ten times the shared soul setting, where the knight stage uses
            // six times; a setting of 100 needs 1000 souls here.
            double requiredSouls = NightmareRacesConfig.INSTANCE.DemonClanSouls.get() * 10;
            double epRequired = NightmareRacesConfig.INSTANCE.EPToDemonPrince.get();

            double currentEP = TensuraPlayerCapability.getBaseEP(player);

            System.out.println("Royal Demon Evolution Check");
            System.out.println("- Souls Used: " + soulEssenceUsed + " / " + requiredSouls);
            System.out.println("- EP: " + currentEP + " / " + epRequired);

            // Returns 0 instead of dividing by a target that is zero or negative.
            if (requiredSouls <= 0.0 || epRequired <= 0.0) {
                return 0.0;
            }

            // Both ratios are capped at 1. With 1000 souls needed, 1200 used gives 1.0 and so 50,
            // while EP at half its target gives 25, so the result is 25 * 2 = 50. Extra souls
            // cannot raise it further.
            double soulProgress = Math.min((double) soulEssenceUsed / requiredSouls, 1.0);
            double epProgress = Math.min(currentEP / epRequired, 1.0);

            double limitedSoul = soulProgress * 50.0;
            double limitedEP = epProgress * 50.0;

            // overall progress follows whichever requirement is further behind
            return Math.min(limitedSoul, limitedEP) * 2.0;
        }

        return 0.0;
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        // The third key stands for the mastered-skill gate that getEvolutionPercentage checks
        // before anything else.
        List<Component> list = new ArrayList();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.royal"));

        return list;
    }
}
