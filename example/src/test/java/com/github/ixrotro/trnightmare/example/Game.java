package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.capability.NightmareCapabilities;
import com.github.ixrotro.trnightmare.config.world.WorldRaidConfig;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

/** The game the tests share: loaded and started once per JVM through the start's own steps. */
final class Game {
    static final Host HOST = start();

    private static Host start() {
        try {
            // Each run starts from a fresh world and fresh configs: what the last run saved is dropped.
            deleteTree(Path.of("world"));
            deleteTree(Path.of("config"));
            Host host = new Host();
            host.load(true);
            host.start();
            host.tick(); // as in the start, the server has ticked once before the first line is read
            // Dev's element is rolled at first login; BATTLE would raise every hit by half, so it is set for every run alike.
            host.player.getCapability(NightmareCapabilities.CAPABILITY).setElement(NightmareElemental.NEUTRAL);
            // A calamity night, rolled at random each dusk, would give hostiles more armour in some runs only.
            ConfigRegistry.getConfig(WorldRaidConfig.class).calamityNightsEnabled = false;
            return host;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Types one command as the player and returns what the console printed. */
    static String type(String command) {
        return printed(() -> HOST.command(command));
    }

    /** Runs an action and returns what it printed to the console (chat, action bar and feedback all print there). */
    static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString(StandardCharsets.UTF_8);
        out.print(printed);
        return printed;
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** Notes Dev's race and skills; the returned action puts that race back and forgets what was learned since. */
    static Runnable raceRestorer() {
        var races = RaceAPI.getRaceFrom(HOST.player);
        var storage = SkillAPI.getSkillsFrom(HOST.player);
        ManasRaceInstance before = races.getRace().orElse(null);
        Set<ManasSkillInstance> known = Set.copyOf(storage.getLearnedSkills());
        return () -> {
            if (before != null) races.setRace(before, false);
            else races.getRace().ifPresent(race -> { // no race to set back: the race's modifiers go with it
                race.getRace().getAttributeModifiers().forEach((attribute, modifier) -> {
                    var instance = HOST.player.getAttribute(attribute);
                    if (instance != null) instance.removeModifier(modifier.id());
                });
                races.load(new CompoundTag());
            });
            for (ManasSkillInstance learned : List.copyOf(storage.getLearnedSkills())) {
                if (!known.contains(learned)) storage.forgetSkill(learned);
            }
        };
    }

    /** Notes Dev's ability slot 1; the returned action puts it back (and syncs it to the client). */
    static Runnable slotRestorer() {
        var abilities = TensuraStorages.getAbilityFrom(HOST.player);
        var before = abilities.getAbilitySlot(0);
        return () -> {
            abilities.setAbilitySlot(0, before.getSkill(), before.getMode());
            abilities.markDirty();
        };
    }

    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    static ManasSkill skill(String path) {
        ManasSkill skill = SkillAPI.getRegistry().get(id(path));
        if (skill == null) throw new AssertionError("skill not registered: " + path);
        return skill;
    }

    /** A zombie beside Dev, dx blocks along x and dy above it. */
    static Zombie zombie(double dx, double dy) {
        Zombie zombie = EntityType.ZOMBIE.create(HOST.level);
        zombie.moveTo(HOST.player.getX() + dx, HOST.player.getY() + dy, HOST.player.getZ());
        HOST.level.addFreshEntity(zombie);
        return zombie;
    }

    /** Scrolls row index of size into view and clicks it (frame 260 by 222, rows 18 high from 34, ten shown). */
    static void clickRow(Screen screen, int index, int size) {
        assertTrue(index >= 0, "no such row");
        for (int i = 0; i < index; i++) screen.mouseScrolled(0, 0, 0, -1);
        int row = index - Math.min(index, Math.max(0, size - 10));
        assertTrue(screen.mouseClicked((screen.width - 260) / 2 + 12, (screen.height - 222) / 2 + 34 + row * 18 + 2, 0));
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) HOST.tick();
    }

    private Game() {}
}
