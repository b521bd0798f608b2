package com.github.ixrotro.trnightmare.compat;

import io.github.manasmods.tensura.registry.race.TensuraRaces;

/**
 * Elemental Soul compatibility test for the Shinsoo ascent.
 *
 * <p>A player is eligible when the current race is compatible and their EP reaches
 * {@link #BOLSTER_EP_THRESHOLD}.
 */
public final class ElementalSoulCompat {

    /** Shinsoo's awakening EP floor. */
    public static final double BOLSTER_EP_THRESHOLD = 2_000_000.0;

    /** Tensura races compatible with the Shinsoo ascent. */
    private static final java.util.Set<net.minecraft.resources.ResourceLocation> COMPATIBLE_RACES =
            java.util.Set.of(
                    // human
                    id(TensuraRaces.HUMAN), id(TensuraRaces.ENLIGHTENED_HUMAN), id(TensuraRaces.HUMAN_SAINT), id(TensuraRaces.DIVINE_HUMAN),
                    // elf
                    id(TensuraRaces.ELF), id(TensuraRaces.ENLIGHTENED_ELF), id(TensuraRaces.ELF_SAINT), id(TensuraRaces.DIVINE_ELF),
                    // dwarf
                    id(TensuraRaces.DWARF), id(TensuraRaces.ENLIGHTENED_DWARF), id(TensuraRaces.DWARF_SAINT), id(TensuraRaces.DIVINE_DWARF),
                    // merfolk / beastfolk / harpy
                    id(TensuraRaces.MERFOLK), id(TensuraRaces.ENLIGHTENED_MERFOLK), id(TensuraRaces.MERFOLK_SAINT), id(TensuraRaces.DIVINE_FISH),
                    id(TensuraRaces.BEASTFOLK), id(TensuraRaces.DIVINE_BEAST),
                    id(TensuraRaces.HARPY), id(TensuraRaces.HARPY_QUEEN), id(TensuraRaces.DIVINE_BIRD),
                    // goblins / lizardmen
                    id(TensuraRaces.GOBLIN), id(TensuraRaces.HOBGOBLIN), id(TensuraRaces.ENLIGHTENED_HOBGOBLIN), id(TensuraRaces.HOBGOBLIN_SAINT),
                    id(TensuraRaces.DIVINE_ONI), id(TensuraRaces.DIVINE_FIGHTER), id(TensuraRaces.LIZARDMAN), id(TensuraRaces.DIVINE_DRAGON),
                    // orcs
                    id(TensuraRaces.ORC), id(TensuraRaces.HIGH_ORC), id(TensuraRaces.ORC_LORD), id(TensuraRaces.ORC_DISASTER), id(TensuraRaces.DIVINE_BOAR),
                    // slimes / undead
                    id(TensuraRaces.SLIME), id(TensuraRaces.METAL_SLIME), id(TensuraRaces.DEMON_SLIME), id(TensuraRaces.GOD_SLIME),
                    id(TensuraRaces.WIGHT), id(TensuraRaces.WIGHT_KING), id(TensuraRaces.DIVINE_SKELETON),
                    id(TensuraRaces.GHOUL),
                    // vampires
                    id(TensuraRaces.VAMPIRE), id(TensuraRaces.VAMPIRE_OVERCOMER), id(TensuraRaces.VAMPIRE_LORD), id(TensuraRaces.DIVINE_VAMPIRE));

    private ElementalSoulCompat() {}

    private static net.minecraft.resources.ResourceLocation id(dev.architectury.registry.registries.RegistrySupplier<? extends io.github.manasmods.manascore.race.api.ManasRace> race) {
        // The set stores registry ids, so membership is checked by id and not by race object.
        return race.getId();
    }

    /** Is a (non-null) race compatible for the Shinsoo ascent? */
    public static boolean isCompatibleRace(io.github.manasmods.manascore.race.api.ManasRace race) {
        // A player with no race is never eligible.
        if (race == null) {
            return false;
        }
        // A null registry name is ineligible even when the NextGeneration test would have matched,
        // because the null check guards both branches.
        net.minecraft.resources.ResourceLocation id = race.getRegistryName();
        // Base compatible races, plus the NextGeneration family.
        return id != null && (COMPATIBLE_RACES.contains(id)
                || com.github.ixrotro.trnightmare.race.nextgeneration.NextGeneration.is(race));
    }

    /** Awakening eligibility = compatible race + EP at or above {@link #BOLSTER_EP_THRESHOLD}. */
    public static boolean meetsAwakeningRequirements(net.minecraft.server.level.ServerPlayer player) {
        // The race is checked first, so EP is only read for compatible races.
        if (!isCompatibleRace(io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability.getRace(player))) {
            return false; // incompatible race -> ineligible
        }
        // The threshold is inclusive. Exactly 2,000,000 EP qualifies, while 1,999,999.9 does not.
        return com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat.getEP(player)
                >= BOLSTER_EP_THRESHOLD;
    }
}
