/*
 * Defines a spiritual race's fixed stats, its six intrinsic skills and its evolution links. Each
 * getter returns a constant or builds a fresh list on every call, and the single previous
 * evolution is the registry entry NightmareRaces.EVOLVED_SCYTHE.
 */
package com.github.ixrotro.trnightmare.main.races.souleaterraces.weaponrace;

import com.github.ixrotro.trnightmare.main.races.souleaterraces.meisterrace.EvolvedMeisterRace;
import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.CommonSkills;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.IForgeRegistry;

public class WitchHunterMeisterRace extends EvolvedMeisterRace {
   public double getBaseHealth() {
      return 65.0;
   }

   public double getSpiritualHealthMultiplier() {
      // The float literal is widened to double, so callers see about 2.2999999523 rather than
      // exactly 2.3; the same widening applies to the other F-suffixed values here, such as 0.12F
      // and 0.45F.
      return 2.3F;
   }

   public float getPlayerSize() {
      return 2.0F;
   }

   public double getBaseAttackDamage() {
      return 2.7F;
   }

   public double getBaseAttackSpeed() {
      return 4.0;
   }

   public double getKnockbackResistance() {
      return 5.0;
   }

   public double getJumpHeight() {
      // Height comes from JumpPowerHelper.defaultPlayer with 2.0, not from a raw constant like the
      // other stats.
      return JumpPowerHelper.defaultPlayer(2.0);
   }

   public double getMovementSpeed() {
      return 0.12F;
   }

   public double getSprintSpeed() {
      return 0.45F;
   }

   public boolean isSpiritual() {
      return true;
   }

   public List<TensuraSkill> getIntrinsicSkills(Player player) {
      // A new list is built on each call and the player argument is not read, so every player of
      // this race gets the same six skills.
      List<TensuraSkill> list = new ArrayList<>();
      list.add(ResistanceSkills.HOLY_ATTACK_RESISTANCE.get());
      list.add(ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
      list.add(ExtraSkills.MAGIC_LIGHT_TRANSFORM.get());
      list.add(CommonSkills.SELF_REGENERATION.get());
      list.add(ExtraSkills.HEAVENLY_EYE.get());
      list.add(IntrinsicSkills.GODDESS_INCARNATION.get());
      return list;
   }

   public List<Race> getPreviousEvolutions(Player player) {
      List<Race> list = new ArrayList<>();
      // Resolves the race by key from the Tensura race registry; that entry is the list's only
      // element.
      list.add((Race) ((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.EVOLVED_SCYTHE));
      return list;
   }

   public List<Component> getRequirementsForRendering(Player player){
      List<Component> list = new ArrayList<>();
      // Shows one translatable EP requirement line; the player argument is not read.
      list.add( Component.m_237115_("tensura.evolution_menu.ep_requirement"));
      return list;
   }

}
