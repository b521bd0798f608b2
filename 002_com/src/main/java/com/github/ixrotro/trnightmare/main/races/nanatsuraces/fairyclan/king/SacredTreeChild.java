package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.king;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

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

/**
 * Stage after FairyPrince. Default and awakening evolutions return TRUE_FAIRY_KING. Every stat is
 * overridden here, so changing FairyPrince's numbers does not change this race's stats.
 */
public class SacredTreeChild extends FairyPrince {

    @Override
    public double getBaseHealth() {
        return 3550;
    }
    @Override
    public double getSpiritualHealthMultiplier() {
        return 5;
    }
    @Override
    public float getPlayerSize() {
        return 1.5f;
    }


    @Override
    public double getBaseAttackDamage() {
        return 1;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getKnockbackResistance() {
        return 5;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    /**
     * This replaces FairyPrince's skill list, so none of the parent's four intrinsic skills are
     * granted by it.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.WIND_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        list.add(IntrinsicSkills.CHARM.get());
        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.TRUE_FAIRY_KING));
        return list;
    }

    @Nullable
    @Override
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.TRUE_FAIRY_KING);
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.life_essence"));
        return list;
    }

    /**
     * Harvest-festival evolution is not overridden and still comes from FairyPrince, which returns
     * SACRED_TREE_CHILD.
     */
    @Override
    public @Nullable Race getAwakeningEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.TRUE_FAIRY_KING);
    }

    /**
     * Same toggle as FairyPrince. Both flags are set to the same value, then m_6885_ is called and
     * f_11887_ is played, unless m_5833_ or m_7500_ is true.
     */
    @Override
    public void raceAbility(Player entity) {
        if(!entity.m_5833_() && !entity.m_7500_()) {
            Level world = entity.m_9236_();
            if (entity.m_150110_().f_35936_) {
                entity.m_150110_().f_35936_ = false;
                entity.m_150110_().f_35935_ = false;
                entity.m_6885_();
                world.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.m_150110_().f_35936_ = true;
                entity.m_150110_().f_35935_ = true;
                entity.m_6885_();
                world.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * WIND is boosted here, with LORD fixed at 100 and other levels doubled. EARTH still goes
     * through FairyPrince, where it is boosted as well, so both elements are raised for this race.
     */
    @Override
    public double getElementalSpiritsChance(MagicElemental elemental, SpiritualMagic.SpiritLevel level) {
        if(elemental.equals(MagicElemental.WIND)) {
            return level.equals(SpiritualMagic.SpiritLevel.LORD) ? 100.0 : super.getElementalSpiritsChance(elemental, level) * 2.0;
        } else {
            return super.getElementalSpiritsChance(elemental, level);
        }
    }

    /**
     * Same 50/50 split as FairyPrince, but with five times FairyLifeEssence and
     * EPToSacredTreeChild. Example: FairyLifeEssence 4 needs 20. Using 10 gives 25, and EP at 40%
     * of the requirement gives 20, for a total of 45.
     */
    @Override
    public double getEvolutionPercentage(Player player) {
        int lifeEssenceUsed = 0;

        if (player instanceof LocalPlayer localPlayer) {
            lifeEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
        } else if (player instanceof ServerPlayer serverPlayer) {
            lifeEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
        }

        double requiredEssence = NightmareRacesConfig.INSTANCE.FairyLifeEssence.get() * 5;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToSacredTreeChild.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        System.out.println("Advanced Slayer Fairy Evolution Check");
        System.out.println("- Life Essence: " + lifeEssenceUsed + " / " + requiredEssence);
        System.out.println("- EP: " + currentEP + " / " + epRequired);

        // A zero or negative requirement returns 0 progress instead of being used as a divisor.
        if (requiredEssence <= 0 || epRequired <= 0) return 0;

        double essenceProgress = Math.min((double) lifeEssenceUsed / requiredEssence, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        // Each resource brings 50%, combined to 100%
        double essenceContribution = essenceProgress * 50.0;
        double epContribution = epProgress * 50.0;

        return Math.min(essenceContribution + epContribution, 100.0);
    }
}
