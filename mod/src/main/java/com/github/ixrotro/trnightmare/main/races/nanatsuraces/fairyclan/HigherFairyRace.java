/*
 * Defines the higher fairy race: fixed base stats, four intrinsic skills, evolution links from the
 * lesser fairy to three successors, a flight toggle and stronger wind spirit odds. Evolution
 * progress takes two inputs, the player's use count of the life essence item and base EP, and
 * measures each against a config value. The weaker of the two sets the percentage. The requirement
 * map handed to the evolution system is built from the same EP config value, and the rendering
 * list names the same two requirements as translation keys.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class HigherFairyRace extends LesserFairyRace{
    public HigherFairyRace() {
        // The parent is built with the higher fairy attribute stat set, while the getters below
        // override the individual values.
        super(NightmareAttributeStats.HIGHER_FAIRY);
    }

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
        return JumpPowerCompat.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        // The float literal is widened to double, so the result is about 0.1199999973 rather than
        // exactly 0.12; the sprint speed below is affected the same way.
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
        list.add(ExtraSkills.MAGIC_WIND_TRANSFORM.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player){
        List<ManasRace>list =new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.DARK_FAIRY));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.FAIRY_PRINCE));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.FAIRY_DRUID));
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player){
        List<ManasRace>list =new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.LESSER_FAIRY));
        return list;
    }

    /**
     * Default and harvest festival evolutions both lead to the fairy druid, and awakening leads to
     * the fairy prince, so the dark fairy appears in this class only in the next-evolution list.
     */
    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player){return ManasRaceRegistryCompat.get(NightmareRaces.FAIRY_DRUID);}
    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.FAIRY_PRINCE);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.FAIRY_DRUID);
    }

    /**
     * Toggles flight for the player; spectators and creative players are skipped because their
     * game mode already governs their flight abilities, and switching mayfly off would take that
     * flight away.
     */
    public void raceAbility(Player entity) {
        if (!entity.isSpectator() && !entity.isCreative()) {
            Level level = entity.level();

            // The current mayfly flag picks the direction: a player who may fly loses both the
            // permission and active flight and so falls, otherwise both are set and the player is
            // airborne at once.
            if (entity.getAbilities().mayfly) {
                entity.getAbilities().mayfly = false;
                entity.getAbilities().flying = false;
                // The ability flags only change locally until this call pushes them to the client,
                // which would otherwise keep showing the old flight state.
                entity.onUpdateAbilities();

                // A null player excludes no listener, so the acting player hears the sound as
                // well; both branches play the same sound, so it does not tell on from off.
                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.getAbilities().mayfly = true;
                entity.getAbilities().flying = true;
                entity.onUpdateAbilities();

                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }

    @Override
    public boolean hasGuaranteeElemental(){
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element name, SpiritualMagic.SpiritLevel level) {
        // Wind at the lord spirit level is a flat 100, any other wind level doubles the parent's
        // chance (a parent value of 15 gives 30), and other elements keep the parent value.
        if(name.equals(Element.WIND)){
            return level.equals(SpiritualMagic.SpiritLevel.LORD)?100:super.getElementalSpiritsChance(name,level)*2;
        }
        return super.getElementalSpiritsChance(name,level);
    }

    public double getEvolutionPercentage(Player player) {
        int lifeEssenceUsed = 0;

        // The use count is read from whichever player type holds statistics on this side; any
        // other player type keeps the count at 0, so life progress stays at 0.
        if (player instanceof ServerPlayer serverPlayer) {
            lifeEssenceUsed = serverPlayer.getStats()
                    .getValue(net.minecraft.stats.Stats.ITEM_USED.get(NightmareMobDrops.LIFE_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            lifeEssenceUsed = localPlayer.getStats()
                    .getValue(net.minecraft.stats.Stats.ITEM_USED.get(NightmareMobDrops.LIFE_ESSENCE.get()));
        }

        double requiredLife = NightmareRacesConfig.INSTANCE.FairyLifeEssence.get();
        double epRequired = NightmareRacesConfig.INSTANCE.EPToHigherFairy.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        System.out.println("Higher Fairy Evolution Check");
        System.out.println("- Life Essence Used: " + lifeEssenceUsed + " / " + requiredLife);
        System.out.println("- EP: " + currentEP + " / " + epRequired);

        // Prevent divide by zero
        if (requiredLife <= 0 || epRequired <= 0) return 0.0;

        // Each ratio is capped at 1 so surplus in one requirement cannot hide a lack in the other;
        // with 5 of 10 essences used and 8000 of 10000 EP, the halves are 25 and 40, and the
        // result is 25 × 2 = 50 percent.
        double lifeProgress = Math.min(lifeEssenceUsed / requiredLife, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        double limitedLife = lifeProgress * 50.0;
        double limitedEP = epProgress * 50.0;

        // Overall progress follows the less fulfilled requirement
        return Math.min(limitedLife, limitedEP) * 2.0;
    }




    /**
     * Only labels are returned; the actual numbers come from getEvolutionPercentage and the
     * requirement map.
     */
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.translatable("tensura.evolution_menu.ep_requirement"));
        list.add(Component.translatable("trnightmare.evolution_menu.life_essence"));
        return list;
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Only the EP threshold comes from config here, and the helper builds the EP and fairy
        // life requirements from it.
        return NightmareEvolutionHelper.epAndFairyLife(NightmareRacesConfig.INSTANCE.EPToHigherFairy.get());
    }
}
