// Stand-in for Tensura's TensuraRaces: the races, registered with the mod bus.
package io.github.manasmods.tensura.registry.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.beastfolk.DivineBeastRace;
import io.github.manasmods.tensura.race.demon.ArchDaemonRace;
import io.github.manasmods.tensura.race.demon.DaemonLordRace;
import io.github.manasmods.tensura.race.demon.DevilLordRace;
import io.github.manasmods.tensura.race.demon.LesserDaemonRace;
import io.github.manasmods.tensura.race.dwarf.DivineDwarfRace;
import io.github.manasmods.tensura.race.elf.DivineElfRace;
import io.github.manasmods.tensura.race.human.DivineHumanRace;
import io.github.manasmods.tensura.race.human.EnlightenedHumanRace;
import io.github.manasmods.tensura.race.human.HumanRace;
import io.github.manasmods.tensura.race.human.HumanSaintRace;
import io.github.manasmods.tensura.race.merfolk.DivineFishRace;
import io.github.manasmods.tensura.race.ogre.DivineFighterRace;
import io.github.manasmods.tensura.race.ogre.DivineOniRace;
import io.github.manasmods.tensura.race.slime.GodSlimeRace;
import io.github.manasmods.tensura.race.slime.SlimeRace;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.vampire.DivineVampireRace;
import io.github.manasmods.tensura.race.wight.DivineSkeletonRace;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class TensuraRaces {
    public static final DeferredRegister<ManasRace> REGISTRY = DeferredRegister.create("tensura", RaceAPI.getRaceRegistryKey());

    public static final RegistrySupplier<DivineHumanRace> DIVINE_HUMAN = REGISTRY.register("divine_human", () -> new DivineHumanRace());
    public static final RegistrySupplier<DivineOniRace> DIVINE_ONI = REGISTRY.register("divine_oni", () -> new DivineOniRace());
    public static final RegistrySupplier<DivineFighterRace> DIVINE_FIGHTER = REGISTRY.register("divine_fighter", () -> new DivineFighterRace());
    public static final RegistrySupplier<GodSlimeRace> GOD_SLIME = REGISTRY.register("god_slime", () -> new GodSlimeRace());
    public static final RegistrySupplier<HumanRace> HUMAN = REGISTRY.register("human", () -> new HumanRace());
    public static final RegistrySupplier<EnlightenedHumanRace> ENLIGHTENED_HUMAN = REGISTRY.register("enlightened_human", () -> new EnlightenedHumanRace());
    public static final RegistrySupplier<HumanSaintRace> HUMAN_SAINT = REGISTRY.register("human_saint", () -> new HumanSaintRace());
    public static final RegistrySupplier<DefaultRace> DEMON_SLIME = REGISTRY.register("demon_slime", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DivineSkeletonRace> DIVINE_SKELETON = REGISTRY.register("divine_skeleton", () -> new DivineSkeletonRace());
    public static final RegistrySupplier<DefaultRace> ENLIGHTENED_ELF = REGISTRY.register("enlightened_elf", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> WIGHT = REGISTRY.register("wight", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DivineElfRace> DIVINE_ELF = REGISTRY.register("divine_elf", () -> new DivineElfRace());
    public static final RegistrySupplier<DivineVampireRace> DIVINE_VAMPIRE = REGISTRY.register("divine_vampire", () -> new DivineVampireRace());
    public static final RegistrySupplier<DivineDwarfRace> DIVINE_DWARF = REGISTRY.register("divine_dwarf", () -> new DivineDwarfRace());
    public static final RegistrySupplier<DevilLordRace> DEVIL_LORD = REGISTRY.register("devil_lord", () -> new DevilLordRace());
    public static final RegistrySupplier<ArchDaemonRace> ARCH_DAEMON = REGISTRY.register("arch_daemon", () -> new ArchDaemonRace());
    public static final RegistrySupplier<DaemonLordRace> DAEMON_LORD = REGISTRY.register("daemon_lord", () -> new DaemonLordRace());
    public static final RegistrySupplier<SlimeRace> SLIME = REGISTRY.register("slime", () -> new SlimeRace());
    public static final RegistrySupplier<DefaultRace> VAMPIRE = REGISTRY.register("vampire", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<LesserDaemonRace> LESSER_DAEMON = REGISTRY.register("lesser_daemon", () -> new LesserDaemonRace());
    public static final RegistrySupplier<DefaultRace> ELF = REGISTRY.register("elf", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> ELF_SAINT = REGISTRY.register("elf_saint", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> DWARF = REGISTRY.register("dwarf", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> ENLIGHTENED_DWARF = REGISTRY.register("enlightened_dwarf", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> DWARF_SAINT = REGISTRY.register("dwarf_saint", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> MERFOLK = REGISTRY.register("merfolk", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> ENLIGHTENED_MERFOLK = REGISTRY.register("enlightened_merfolk", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> MERFOLK_SAINT = REGISTRY.register("merfolk_saint", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DivineFishRace> DIVINE_FISH = REGISTRY.register("divine_fish", () -> new DivineFishRace());
    public static final RegistrySupplier<DefaultRace> BEASTFOLK = REGISTRY.register("beastfolk", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DivineBeastRace> DIVINE_BEAST = REGISTRY.register("divine_beast", () -> new DivineBeastRace());
    public static final RegistrySupplier<DefaultRace> HARPY = REGISTRY.register("harpy", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> HARPY_QUEEN = REGISTRY.register("harpy_queen", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> DIVINE_BIRD = REGISTRY.register("divine_bird", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> GOBLIN = REGISTRY.register("goblin", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> HOBGOBLIN = REGISTRY.register("hobgoblin", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> ENLIGHTENED_HOBGOBLIN = REGISTRY.register("enlightened_hobgoblin", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> HOBGOBLIN_SAINT = REGISTRY.register("hobgoblin_saint", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> LIZARDMAN = REGISTRY.register("lizardman", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> DIVINE_DRAGON = REGISTRY.register("divine_dragon", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> ORC = REGISTRY.register("orc", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> HIGH_ORC = REGISTRY.register("high_orc", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> ORC_LORD = REGISTRY.register("orc_lord", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> ORC_DISASTER = REGISTRY.register("orc_disaster", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> DIVINE_BOAR = REGISTRY.register("divine_boar", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> METAL_SLIME = REGISTRY.register("metal_slime", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> WIGHT_KING = REGISTRY.register("wight_king", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> GHOUL = REGISTRY.register("ghoul", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> VAMPIRE_OVERCOMER = REGISTRY.register("vampire_overcomer", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    public static final RegistrySupplier<DefaultRace> VAMPIRE_LORD = REGISTRY.register("vampire_lord", () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));

    // Races named by id alone.
    static {
        // Each id here, like many races above, becomes a DefaultRace of intermediate difficulty,
        // where Tensura gives these races their own race classes.
        for (String name : java.util.List.of(
                "death_oni", "dragonewt", "enlightened_ogre", "kijin", "mystic_oni", "ogre", "spirit_bird", "spirit_boar", "spirit_oni",
                "spirit_skeleton", "true_dragonewt", "wicked_oni"))
            REGISTRY.register(name, () -> new DefaultRace(ManasRace.Difficulty.INTERMEDIATE));
    }

    private TensuraRaces() {}
}
