package com.github.ixrotro.trnightmare.race.nextgeneration;

import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.Nullable;

/**
 * Shared helpers for the demon-blooded "Next Generation" race line: membership checks, the
 * intrinsic demon skills, and the mapping from each human-line race to its counterpart.
 */
public final class NextGeneration {
    private NextGeneration() {}

    /**
     * Builds a new set on every call. Set.of throws on duplicate elements, so the four ids must
     * stay distinct.
     */
    public static Set<ResourceLocation> ids() {
        return Set.of(NeoNightmareRaces.LESSER_NEXT_GENERATION.getId(),
                NeoNightmareRaces.GREATER_NEXT_GENERATION.getId(),
                NeoNightmareRaces.DEMONOID.getId(),
                NeoNightmareRaces.DIVINE_DEMONOID.getId());
    }

    /**
     * A null race gives false, so a player without a race never counts as a member.
     */
    public static boolean is(@Nullable ManasRace race) {
        return race != null && ids().contains(race.getRegistryName());
    }

    /** Every next-generation race grants Self-Regeneration and Magic Resistance. */
    public static List<ManasSkill> withDemonSkills(List<ManasSkill> base) {
        // Works on a copy, so base is never modified and may be immutable. Result order: base
        // skills, then Self-Regeneration, then Magic Resistance.
        List<ManasSkill> skills = new ArrayList<>(base);
        addIfMissing(skills, CommonSkills.SELF_REGENERATION.get());
        addIfMissing(skills, ResistanceSkills.MAGIC_RESISTANCE.get());
        return skills;
    }

    private static void addIfMissing(List<ManasSkill> skills, ManasSkill skill) {
        // Stops a skill from appearing twice when the parent race already grants it.
        if (!skills.contains(skill)) skills.add(skill);
    }

    /** The counterpart for a human-line race, or null if it isn't part of the human line. */
    @Nullable
    public static ManasRace counterpart(@Nullable ManasRace race) {
        // Matches by exact registry id. Every other race, including the four next-generation
        // races, gives null.
        if (race == null) return null;
        ResourceLocation id = race.getRegistryName();
        if (TensuraRaces.HUMAN.getId().equals(id)) return NeoNightmareRaces.LESSER_NEXT_GENERATION.get();
        if (TensuraRaces.ENLIGHTENED_HUMAN.getId().equals(id)) return NeoNightmareRaces.GREATER_NEXT_GENERATION.get();
        if (TensuraRaces.HUMAN_SAINT.getId().equals(id)) return NeoNightmareRaces.DEMONOID.get();
        if (TensuraRaces.DIVINE_HUMAN.getId().equals(id)) return NeoNightmareRaces.DIVINE_DEMONOID.get();
        return null;
    }

    /** Turns the player into the next-generation counterpart of their current race. Players who
     *  already are a next-generation race get a refusal message instead. */
    public static void drinkDemonBlood(ServerPlayer player) {
        // With no race instance, current is null; is(null) is false and counterpart(null) is null,
        // so the player gets the rejection message.
        Optional<ManasRaceInstance> raceInstance = RaceAPI.getRaceFrom(player).getRace();
        ManasRace current = raceInstance.map(ManasRaceInstance::getRace).orElse(null);

        // This check must come before counterpart: a next-generation race has no counterpart and
        // would otherwise get "rejected" instead of "already".
        if (is(current)) {
            player.displayClientMessage(Component.translatable("trnightmare.next_generation.already")
                    .withStyle(ChatFormatting.DARK_RED), true);
            return;
        }

        ManasRace target = counterpart(current);
        if (target == null) {
            player.displayClientMessage(Component.translatable("trnightmare.next_generation.rejected")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // A failed evolution is reported to the player as a rejection.
        if (!RaceHelper.evolveRace(player, target, false, true)) {
            player.displayClientMessage(Component.translatable("trnightmare.next_generation.rejected")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // Awakening in blood: a wither rasp and a deep warden heartbeat.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 0.8F, 0.6F);
        // A null player sends both sounds to every nearby client, the drinker included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0F, 0.8F);
        // The refusals go to the action bar (true); this message goes to chat (false).
        player.displayClientMessage(Component.translatable("trnightmare.next_generation.awakened", target.getName())
                .withStyle(ChatFormatting.DARK_RED), false);
    }
}
