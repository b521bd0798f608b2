/*
 * Defines the second harpy stage, between LESSER_HARPY and HARPY_KNIGHT in the race registry. It
 * subclasses LesserHarpyRace, overriding stats, skills, evolution links and the progress check.
 * Movement speed, knockback resistance, jump height and the aura and magicule ranges are inherited
 * unchanged. Evolution progress uses the same capped two-ratio formula as HarpyKnightRace, with
 * EPToHighHarpy as the EP target. HarpyKnightRace extends this class and replaces most of these
 * values.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.harpy;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class HighHarpyRace extends LesserHarpyRace {

    @Override
    public double getBaseHealth() {
        // Four times the LesserHarpyRace value of 35.
        return 140.0;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3.0f;
    }

    @Override
    public float getPlayerSize() {
        return 2.6f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 3.2f;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.3f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.54f;
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A fresh list on each call, without the LesserHarpyRace skills; magic sense appears in
        // both lists.
        List<TensuraSkill> list = new ArrayList<>();

        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.MAGIC_SENSE.get());
        list.add(ExtraSkills.WIND_MANIPULATION.get());

        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();

        // HARPY_KNIGHT is the sole next stage and matches getDefaultEvolution and the harvest
        // festival path below.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HARPY_KNIGHT));

        return list;
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // LESSER_HARPY is listed as the only earlier stage.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LESSER_HARPY));
        return list;
    }

    @Nullable
    @Override
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HARPY_KNIGHT);
    }

    @Nullable
    @Override
    public Race getHarvestFestivalEvolution(Player player) {
        return getDefaultEvolution(player);
    }
    /**
     * Takes the same parameter and return type as the HarpyKnightRace version and runs the same
     * steps, but compares EP against EPToHighHarpy.
     */
    public double getEvolutionPercentage(Player player) {
        double requiredSouls = NightmareRacesConfig.INSTANCE.HarpyElementalCost.get();
        double epRequired = NightmareRacesConfig.INSTANCE.EPToHighHarpy.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        int soulEssenceUsed = 0;

        // Reads the ELEMENTAL_ESSENCE stat from the server-side or client-side stat source. When
        // the player is neither type, the count stays 0.
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssenceUsed = serverPlayer.m_8951_().m_13015_(
                    Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get())
            );
        } else if (player.m_9236_().f_46443_ && player instanceof LocalPlayer localPlayer) {
            soulEssenceUsed = localPlayer.m_108630_().m_13015_(
                    Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get())
            );
        }

        System.out.println("Holy Essence Used: " + soulEssenceUsed + " / " + requiredSouls);
        System.out.println("Current EP: " + currentEP + " / " + epRequired);

        // Non-positive thresholds return 0.0 before any division takes place.
        if (requiredSouls <= 0 || epRequired <= 0) return 0.0;

        // With 20 of 10 essence and 300 of 1200 EP, the capped ratios are 1.0 and 0.25. Scaled to
        // 50 and 12.5, the lower one doubled gives 25.
        double soulProgress = Math.min(soulEssenceUsed / requiredSouls, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);
        double limitedSoul = soulProgress * 50.0;
        double limitedEP = epProgress * 50.0;

        // The result always falls between 0 and 100, and it reaches 100 only when both ratios
        // reach 1.
        return Math.min(limitedSoul, limitedEP) * 2;
    }
    /**
     * Returns EP first, then the essence line, as two translatable components.
     */
    public List<Component> getRequirementsForRendering(Player player){
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.holy_essence"));
        return list;
    }
    @Override
    public void raceAbility(Player entity) {
        // Skips the toggle when either m_5833_ or m_7500_ is true.
        if (entity.m_5833_() || entity.m_7500_()){return;}
        Level world = entity.m_9236_();
        // Whatever f_35936_ holds, both it and f_35935_ take its opposite, followed by m_6885_ and
        // one sound.
        if (entity.m_150110_().f_35936_) {
            entity.m_150110_().f_35936_ = false;
            entity.m_150110_().f_35935_ = false;
            entity.m_6885_();
            world.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1f, 1.0F);
        } else {
            entity.m_150110_().f_35936_ = true;
            entity.m_150110_().f_35935_ = true;
            entity.m_6885_();
            world.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1f, 1.0F);
        }
    }
}
