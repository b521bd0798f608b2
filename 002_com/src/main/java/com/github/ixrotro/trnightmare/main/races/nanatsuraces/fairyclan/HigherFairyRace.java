package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Middle fairy tier. It inherits the aura and magicule ranges from LesserFairyRace because it does
 * not override them.
 */
public class HigherFairyRace extends LesserFairyRace{
    @Override
    public double getBaseHealth() {
        return 45;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 2;
    }

    @Override
    public float getPlayerSize() {
        return 1;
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

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player){
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.POISON_RESISTANCE.get());
        list.add(ResistanceSkills.PARALYSIS_RESISTANCE.get());
        list.add(ExtraSkills.WIND_DOMINATION.get());
        list.add(IntrinsicSkills.WIND_TRANSFORM.get());
        return list;
    }

    /**
     * DARK_FAIRY appears only in this list. The default, awakening and harvest festival paths
     * never pick it.
     */
    @Override
    public List<Race> getNextEvolutions(Player player){
        List<Race>list =new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DARK_FAIRY));
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.FAIRY_PRINCE));
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.FAIRY_DRUID));
        return list;
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player){
        List<Race>list =new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LESSER_FAIRY));
        return list;
    }

    /**
     * The default and harvest festival paths both lead to FAIRY_DRUID. Only awakening leads to
     * FAIRY_PRINCE.
     */
    @Nullable
    @Override
    public Race getDefaultEvolution(Player player){return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.FAIRY_DRUID);}
    @Nullable
    @Override
    public Race getAwakeningEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.FAIRY_PRINCE);
    }

    @Nullable
    @Override
    public Race getHarvestFestivalEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.FAIRY_DRUID);
    }

    /**
     * This is the same toggle as in LesserFairyRace. Both fields are always set to the same value,
     * the opposite of the first field's current value, and the sound plays either way. Nothing
     * happens when either check on the entity returns true.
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

    @Override
    public boolean hasGuaranteeElemental(){
        return true;
    }

    /**
     * Wind spirits at LORD level are guaranteed at 100. Other wind levels get twice the parent
     * chance, and other elements keep the parent chance. LesserFairyRace guarantees GREATER
     * instead.
     */
    @Override
    public double getElementalSpiritsChance(MagicElemental name, SpiritualMagic.SpiritLevel level) {
        if(name.equals(MagicElemental.WIND)){
            return level.equals(SpiritualMagic.SpiritLevel.LORD)?100:super.getElementalSpiritsChance(name,level)*2;
        }
        return super.getElementalSpiritsChance(name,level);
    }

    /**
     * Returns progress from 0 to 100. Unlike the royal demon check, it reads the stat on both
     * client and server. Any other Player subclass counts as having used 0 essence.
     */
    public double getEvolutionPercentage(Player player) {
        int lifeEssenceUsed = 0;

        if (player instanceof LocalPlayer localPlayer) {
            lifeEssenceUsed = localPlayer.m_108630_()
                    .m_13015_(net.minecraft.stats.Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
        } else if (player instanceof ServerPlayer serverPlayer) {
            lifeEssenceUsed = serverPlayer.m_8951_()
                    .m_13015_(net.minecraft.stats.Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
        }

        // The life essence requirement is used as configured, with no multiplier like the demon
        // soul requirement has.
        double requiredLife = NightmareRacesConfig.INSTANCE.FairyLifeEssence.get();
        double epRequired = NightmareRacesConfig.INSTANCE.EPToHigherFairy.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        System.out.println("Higher Fairy Evolution Check");
        System.out.println("- Life Essence Used: " + lifeEssenceUsed + " / " + requiredLife);
        System.out.println("- EP: " + currentEP + " / " + epRequired);

        // Prevent divide by zero
        if (requiredLife <= 0 || epRequired <= 0) return 0.0;

        // lifeEssenceUsed is an int but requiredLife is a double, so the division is not
        // truncated. Example: 3 of 4 essences give 0.75, which becomes 37.5 after scaling.
        double lifeProgress = Math.min(lifeEssenceUsed / requiredLife, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        // Scaling each part to 50 and doubling the smaller one puts full progress at exactly 100.
        double limitedLife = lifeProgress * 50.0;
        double limitedEP = epProgress * 50.0;

        // Overall progress follows the less fulfilled requirement
        return Math.min(limitedLife, limitedEP) * 2.0;
    }




    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.life_essence"));
        return list;
    }

}
