/*
 * Defines the third harpy stage, linked back to HIGH_HARPY and forward to DIVINE_HARPY through the
 * race registry. It subclasses HighHarpyRace and overrides stats, skills and evolution links.
 * Knockback resistance, jump height and aura and magicule ranges are inherited from
 * LesserHarpyRace. Evolution progress is the lower of two capped ratios: elemental essence used
 * against HarpyElementalCost, and base EP against EPToHarpyKnight, both read from
 * NightmareRacesConfig. raceAbility flips a pair of flags on the player and plays a sound.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.harpy;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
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

public class HarpyKnightRace extends HighHarpyRace {

    @Override
    public double getBaseHealth() {
        return 1120;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        // The float literal is widened to double, so 4.8f comes back as 4.800000190734863 rather
        // than exactly 4.8; the other f-suffixed stats widen the same way.
        return 4.8f;
    }

    @Override
    public float getPlayerSize() {
        return 3.0f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 4.5f;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.5f;
    }

    @Override
    public double getMovementSpeed() {
        // Twice the 0.12 walking speed that HighHarpyRace inherits from LesserHarpyRace.
        return 0.24F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.66F;
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on each call and super is not consulted, so the skills listed by
        // HighHarpyRace are not part of this list.
        List<TensuraSkill> list = new ArrayList<>();

        list.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        list.add(ExtraSkills.BLACK_FLAME.get());
        list.add(ExtraSkills.INFINITE_REGENERATION.get());
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        list.add(IntrinsicSkills.HELLBLAZE.get());

        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();

        // DIVINE_HARPY is the only listed next stage, and getDefaultEvolution returns the same
        // registry entry.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DIVINE_HARPY));

        return list;
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();

        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGH_HARPY));

        return list;
    }

    @Nullable
    @Override
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DIVINE_HARPY);
    }

    @Nullable
    @Override
    public Race getAwakeningEvolution(Player player) {
        // Awakening and harvest festival both delegate to getDefaultEvolution, so all three paths
        // lead to DIVINE_HARPY.
        return getDefaultEvolution(player);
    }

    @Nullable
    @Override
    public Race getHarvestFestivalEvolution(Player player) {
        return getDefaultEvolution(player);
    }
    @Override
    public double getEvolutionPercentage(Player player) {
        // Both thresholds are read from config on every call rather than cached.
        double requiredSouls = NightmareRacesConfig.INSTANCE.HarpyElementalCost.get();
        double epRequired = NightmareRacesConfig.INSTANCE.EPToHarpyKnight.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        int essenceUsed = 0;

        // The essence count comes from the player's stat counter, through m_8951_ on a
        // ServerPlayer, or through m_108630_ on a LocalPlayer when m_9236_().f_46443_ is true. If
        // neither branch matches, the count stays 0, so the result is 0.
        if (player instanceof ServerPlayer serverPlayer) {
            essenceUsed = serverPlayer.m_8951_().m_13015_(
                    Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get())
            );
        } else if (player.m_9236_().f_46443_ && player instanceof LocalPlayer localPlayer) {
            essenceUsed = localPlayer.m_108630_().m_13015_(
                    Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get())
            );
        }

        // Both ratios are printed to standard output on every call.
        System.out.println("Elemental Essence Used: " + essenceUsed + " / " + requiredSouls);
        System.out.println("Current EP: " + currentEP + " / " + epRequired);

        // A zero or negative threshold returns 0.0 here, before either division below could run.
        if (requiredSouls <= 0 || epRequired <= 0) return 0.0;

        // Each ratio is capped at 1, so a surplus in one requirement cannot make up for the other.
        // For example, 5 of 10 essence and 2000 of 1000 EP give 0.5 and 1.0.
        double soulProgress = Math.min(essenceUsed / requiredSouls, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);
        double limitedSoul = soulProgress * 50.0;
        double limitedEP = epProgress * 50.0;

        // Scaling by 50 and then doubling turns the lower ratio into a percentage from 0 to 100.
        // The example above gives min(25, 50) * 2 = 50.
        return Math.min(limitedSoul, limitedEP) * 2;
    }
    @Override
    public List<Component> getRequirementsForRendering(Player player){
        List<Component> list = new ArrayList<>();
        // The two entries follow the same order as the EP and essence checks in
        // getEvolutionPercentage.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elemental_essence"));
        return list;
    }

    @Override
    public void raceAbility(Player entity) {
        // The method does nothing when either m_5833_ or m_7500_ returns true.
        if (entity.m_5833_() || entity.m_7500_()){return;}
        Level world = entity.m_9236_();
        // f_35936_ decides the branch, and f_35935_ is always set to the same value, so the two
        // flags move together on each use.
        if (entity.m_150110_().f_35936_) {
            entity.m_150110_().f_35936_ = false;
            entity.m_150110_().f_35935_ = false;
            // m_6885_ runs after both flags change, and then the same sound plays in either branch
            // at volume 1 and pitch 1.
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
