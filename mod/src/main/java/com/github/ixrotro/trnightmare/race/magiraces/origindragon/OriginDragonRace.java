/*
 * Defines the Origin Dragon race at EASY difficulty, with its stats taken from
 * NightmareAttributeStats.ORIGIN_DRAGON. It reports itself as divine, spiritual and able to fly,
 * grants a fixed set of intrinsic skills and offers no evolution beyond itself. Its race ability
 * toggles the player's flight on or off, playing the same sound in both directions.
 */
package com.github.ixrotro.trnightmare.race.magiraces.origindragon;

import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareDefaultRace;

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

public class OriginDragonRace extends NightmareDefaultRace {
    public OriginDragonRace() {
        super(Difficulty.EASY, NightmareAttributeStats.ORIGIN_DRAGON);
    }

    /**
     * These three flags are constants: each returns true for every player.
     */
    public boolean isDivine() {
        return true;
    }

    public boolean isSpiritual() {
        return true;
    }

    public boolean canFly() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player entity) {
        // Builds a new list of 26 skills on each call: six nullification and resistance pairs,
        // then regeneration, dragon, unique skills and LIGHT_TRANSFORM. IntrinsicSkills here is
        // the Tensura registry, not the mod's own class of that name used by the fox races.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.HOLY_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add(ResistanceSkills.THERMAL_FLUCTUATION_RESISTANCE.get());
        list.add(ExtraSkills.INFINITE_REGENERATION.get());
        list.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        list.add(UniqueSkills.ANTI_SKILL.get());
        list.add(UniqueSkills.CREATOR.get());
        list.add(UniqueSkills.ABSOLUTE_SEVERANCE.get());
        list.add(UniqueSkills.UNYIELDING.get());
        list.add(UniqueSkills.INFINITY_PRISON.get());
        list.add(UniqueSkills.GREAT_SAGE.get());
        list.add(IntrinsicSkills.LIGHT_TRANSFORM.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // A new empty list, so this race has no evolution targets.
        return new ArrayList<>();
    }

    public void raceAbility(Player entity) {
        // Spectators and creative players are skipped entirely, so their flight state stays under
        // game-mode control.
        if (!entity.isSpectator() && !entity.isCreative()) {
            Level level = entity.level();
            // Toggles on mayfly. If flight is allowed, both mayfly and flying are cleared so the
            // player falls. Otherwise both are set, so the player is airborne at once with no
            // double jump.
            if (entity.getAbilities().mayfly) {
                entity.getAbilities().mayfly = false;
                entity.getAbilities().flying = false;
                // onUpdateAbilities sends the changed flags to the client; without it the client
                // would keep its old flight state.
                entity.onUpdateAbilities();
                // A null player argument makes the sound play for everyone nearby, including this
                // player, at the player's position.
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GLOW_SQUID_AMBIENT, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.getAbilities().mayfly = true;
                entity.getAbilities().flying = true;
                entity.onUpdateAbilities();
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GLOW_SQUID_AMBIENT, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }

    }
}
