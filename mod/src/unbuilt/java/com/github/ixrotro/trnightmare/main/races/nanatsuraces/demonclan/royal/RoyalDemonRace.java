/*
 * Defines the royal demon race on top of the high class demon, with large fixed stats, majin
 * status, eight intrinsic skills and a single evolution path from high class demon to demon
 * prince. Evolution progress has two gates. It counts only on the server, and only when one of
 * three unique skills is mastered. After that, soul essence use and base EP, each measured against
 * config values, feed a percentage driven by the weaker of the two. The rendering list names EP,
 * souls and a royal requirement as translation keys.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.royal;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.HighClassDemonRace;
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
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class RoyalDemonRace  extends HighClassDemonRace {
    @Override
    public double getBaseHealth() {
        return 3500;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 4;
    }

    @Override
    public float getPlayerSize() {
        return 2;
    }

    @Override
    public double getBaseAttackDamage() {
        return 10;
    }
    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getMovementSpeed() {
        // As with the sprint speed below, the float literal is widened to double and so is not
        // exactly 0.23.
        return 0.23f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.67f;
    }

    @Override
    public double getKnockbackResistance() {
        return 5000;
    }

    @Override
    public boolean isMajin(){return true;}

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player){
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add(ResistanceSkills.ELECTRICITY_RESISTANCE.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.MAJESTY.get());
        list.add(IntrinsicSkills.ASSAULT_MODE.get());
        return list;
    }

    /**
     * Demon prince is both the only listed next evolution and the default, so this race has a
     * single forward path.
     */
    @Override
    public List<Race> getNextEvolutions(Player player){
        List<Race> list =new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_PRINCE));
        return list;
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player){
        List<Race> list =new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGH_CLASS_DEMON));
        return list;
    }

    @Nullable
    @Override
    public Race getDefaultEvolution(Player player){return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_PRINCE);}
    @Override
    public double getEvolutionPercentage(Player player) {
        // On any side other than the server the percentage is 0, because the soul essence count
        // below is read through the server player.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return 0.0;
        }

        // Mastering any one of the three unique skills is enough; without one, progress is 0
        // however many souls or how much EP the player has.
        boolean hasRequiredSkill =
                SkillUtils.isSkillMastered(player, UniqueSkills.COFFIN_OF_DARKNESS.get())
                        || SkillUtils.isSkillMastered(player, UniqueSkills.LOVE.get())
                        || SkillUtils.isSkillMastered(player, UniqueSkills.PIETY.get());

        if (!hasRequiredSkill) {
            return 0.0;
        }

        int soulEssenceUsed = serverPlayer.m_8951_()
                .m_13015_(net.minecraft.stats.Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
        // The soul requirement is five times the demon clan config value, so a config value of 4
        // needs 20 soul essences.
        double requiredSouls = NightmareRacesConfig.INSTANCE.DemonClanSouls.get()*5;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToRoyalDemon.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        System.out.println("Royal Demon Check: Souls Used = " + soulEssenceUsed + " / " + requiredSouls);
        System.out.println("EP = " + currentEP + " / " + epRequired);

        // This guard comes before the divisions so that a zero or negative config value yields 0
        // instead of infinity or NaN.
        if (requiredSouls <= 0 || epRequired <= 0) return 0.0;

        // With 10 of 20 souls used and 30000 of 60000 EP, both ratios are 0.5, both halves are 25,
        // and the result is 25 × 2 = 50 percent; the cap at 1 keeps surplus in one input from
        // covering a lack in the other.
        double soulProgress = Math.min(soulEssenceUsed / requiredSouls, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        double limitedSoul = soulProgress * 50.0;
        double limitedEP = epProgress * 50.0;

        return Math.min(limitedSoul, limitedEP) * 2.0;
    }



    /**
     * The entries are translation keys only; the three lines are labels, and the checks themselves
     * live in getEvolutionPercentage.
     */
    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.royal"));
        return list;
    }

}
