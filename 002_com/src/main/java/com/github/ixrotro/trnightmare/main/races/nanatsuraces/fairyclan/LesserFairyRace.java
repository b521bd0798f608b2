package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan;

import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.CommonSkills;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Entry fairy tier, created at HARD difficulty. The default, awakening and harvest festival paths
 * all lead to HIGHER_FAIRY.
 */
public class LesserFairyRace extends Race {
    public LesserFairyRace() {
        super(Difficulty.HARD);
    }

    @Override
    public double getBaseHealth() {
        return 5;
    }

    public double getSpiritualHealthMultiplier() {
        return 2;
    }

    public float getPlayerSize() {
        return 0.5F;
    }

    public double getBaseAttackDamage() {
        return 1;
    }

    public double getBaseAttackSpeed() {
        return 4;
    }

    public double getKnockbackResistance() {
        return 5;
    }

    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }

    public double getMovementSpeed() {
        return 0.12f;
    }

    public double getSprintSpeed() {
        return 0.45f;
    }

    /**
     * Both values of the aura range are 500, while the magicule range runs from 1500 to 5500.
     * HigherFairyRace keeps both ranges.
     */
    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(500.0, 500.0);
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(1500.0, 5500.0);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player){
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.WIND_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.WIND_MANIPULATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(ExtraSkills.MAGIC_SENSE.get());
        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player){
        List<Race>list =new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGHER_FAIRY));
        return list;
    }

    @Nullable
    @Override
    public Race getDefaultEvolution(Player player){return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGHER_FAIRY);}
    @Nullable
    @Override
    public Race getAwakeningEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGHER_FAIRY);
    }

    @Nullable
    @Override
    public Race getHarvestFestivalEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGHER_FAIRY);
    }

    /**
     * Flips the two fields together, based on the first field's current value, and plays the same
     * sound in both branches. Nothing happens when either check on the entity returns true.
     */
    public void raceAbility(Player entity) {
        if (!entity.m_5833_() && !entity.m_7500_()) {
            Level level = entity.m_9236_();

            if (entity.m_150110_().f_35936_) {
                entity.m_150110_().f_35936_ = false;
                entity.m_150110_().f_35935_ = false;
                entity.m_6885_();

                level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.m_150110_().f_35936_ = true;
                entity.m_150110_().f_35935_ = true;
                entity.m_6885_();

                level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }


    public boolean hasGuaranteeElemental(){
        return true;
    }

    /**
     * Wind spirits at GREATER level are guaranteed at 100. Other wind levels get twice the parent
     * chance. HigherFairyRace moves the guarantee to LORD.
     */
    @Override
    public double getElementalSpiritsChance(MagicElemental name, SpiritualMagic.SpiritLevel level) {
        if(name.equals(MagicElemental.WIND)){
            return level.equals(SpiritualMagic.SpiritLevel.GREATER)?100:super.getElementalSpiritsChance(name,level)*2;
        }
        return super.getElementalSpiritsChance(name,level);
    }

}
