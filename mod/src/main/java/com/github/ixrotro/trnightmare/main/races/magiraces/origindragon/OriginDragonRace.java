/*
 * Defines a top-tier race that is divine, spiritual and able to fly, grants a large fixed set of
 * skills, and has no next evolution. Its stats and EASY difficulty are passed to
 * NightmareDefaultRace. getIntrinsicSkills builds a new list on every call. raceAbility toggles
 * the player's flight permission on and off, and skips spectator and creative players.
 */
package com.github.ixrotro.trnightmare.main.races.magiraces.origindragon;

import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;


public class OriginDragonRace extends NightmareDefaultRace  {

    public OriginDragonRace() {
        // Only the EASY difficulty and the ORIGIN_DRAGON stat block are set here; everything else
        // comes from NightmareDefaultRace.
        super(ManasRace.Difficulty.EASY, NightmareAttributeStats.ORIGIN_DRAGON);
    }

    public boolean isDivine() {
        return true;
    }

    public boolean isSpiritual() {
        return true;
    }

    /**
     * Reports that this race can fly; the player's actual permission flag is switched separately
     * in raceAbility.
     */
    public boolean canFly() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A fresh list is built on each call, so a caller can change the result without affecting
        // later calls.
        List<TensuraSkill> skills = new ArrayList<>();

        // Six damage categories each get both their nullification and their resistance skill,
        // added in pairs.
        skills.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        skills.add(ResistanceSkills.MAGIC_RESISTANCE.get());

        skills.add(ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.HOLY_ATTACK_RESISTANCE.get());

        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());

        skills.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());

        skills.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());

        skills.add(ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        skills.add(ResistanceSkills.THERMAL_FLUCTUATION_RESISTANCE.get());

        // All three regeneration skills, from different tiers, are granted together rather than
        // only the strongest one.
        skills.add(ExtraSkills.INFINITE_REGENERATION.get());
        skills.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        skills.add(CommonSkills.SELF_REGENERATION.get());

        skills.add(IntrinsicSkills.DRAGON_EYE.get());
        skills.add(IntrinsicSkills.DRAGON_EAR.get());
        skills.add(IntrinsicSkills.DRAGON_SKIN.get());
        skills.add(IntrinsicSkills.DRAGON_MODE.get());

        skills.add(UniqueSkills.ANTI_SKILL.get());
        skills.add(UniqueSkills.CREATOR.get());
        skills.add(UniqueSkills.ABSOLUTE_SEVERANCE.get());
        skills.add(UniqueSkills.UNYIELDING.get());
        skills.add(UniqueSkills.INFINITY_PRISON.get());
        skills.add(UniqueSkills.GREAT_SAGE.get());

        skills.add(IntrinsicSkills.LIGHT_TRANSFORM.get());

        return skills;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // An empty list means this race has no next race to evolve into.
        return new ArrayList<>();
    }

    public void raceAbility(Player entity) {
        // Spectator and creative players are skipped because creative players already have mayfly
        // set, so the first use would otherwise take their flight away.
        if (!entity.isSpectator() && !entity.isCreative()) {
            Level level = entity.level();
            // mayfly holds the toggle state: when it is true, flight is currently allowed, so this
            // branch turns it off and also drops the player out of the air.
            if (entity.getAbilities().mayfly) {
                entity.getAbilities().mayfly = false;
                entity.getAbilities().flying = false;
                // Called after the flags change so that they take effect; on a server player this
                // sends the new abilities to the client.
                entity.onUpdateAbilities();

                // A null player argument plays the sound to everyone nearby, including this
                // player. The same sound is used for both directions of the toggle.
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GLOW_SQUID_AMBIENT, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.getAbilities().mayfly = true;
                // Setting flying as well as mayfly puts the player straight into flight instead of
                // waiting for a double jump.
                entity.getAbilities().flying = true;
                entity.onUpdateAbilities();

                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GLOW_SQUID_AMBIENT, SoundSource.PLAYERS, 1.0F, 1.0F);
            }

        }
    }

}
