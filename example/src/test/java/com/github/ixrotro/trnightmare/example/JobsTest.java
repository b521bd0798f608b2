/*
 * Runs one short check for each kind of job the mod does, started the way the game itself starts
 * it. The jobs are registry loading and config writing, a skill press, a spell's printed readout,
 * race evolution, a periodic heal, item use, an entity's lifetime, client-to-server payloads,
 * element skill grants, and a key that opens a screen. All tests share the game in Game.HOST and
 * its player. Most of them undo their changes in a finally block (forgetting skills, emptying the
 * hand, restoring race and slots), so later tests find the player as it was.
 */
package com.github.ixrotro.trnightmare.example;

import static com.github.ixrotro.trnightmare.example.Game.id;
import static com.github.ixrotro.trnightmare.example.Game.skill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.capability.NightmareCapabilities;
import com.github.ixrotro.trnightmare.client.screen.RacialProgressionScreen;
import com.github.ixrotro.trnightmare.entity.asriel.ChaosSlashEntity;
import com.github.ixrotro.trnightmare.feature.title.TitleRegistry;
import com.github.ixrotro.trnightmare.network.play2server.ElementSkillsRequestPacket;
import com.github.ixrotro.trnightmare.network.play2server.TitleEditorActionPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** One short test a job, each started the way the program starts it. */
class JobsTest {
    /**
     * Requires one known key in each of the skill, item, entity type and mob effect registries. It
     * also requires more than ten mod entries in the skill and item registries, and at least one
     * .toml written to the nightmare_unique skill config folder.
     */
    @Test
    void loadingFillsTheRegistriesAndWritesTheConfigs() throws Exception {
        Game.HOST.hashCode(); // the game loads once, on first use
        assertTrue(SkillAPI.getRegistry().containsKey(id("magic_regeneration")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("between_time_grimoire")));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(id("chaos_slash")));
        assertTrue(BuiltInRegistries.MOB_EFFECT.containsKey(id("slowheal")));
        for (Registry<?> registry : new Registry<?>[]{SkillAPI.getRegistry(), BuiltInRegistries.ITEM}) {
            // Counts only keys whose namespace is trnightmare. Any count of 11 or more passes.
            assertTrue(registry.keySet().stream().filter(k -> k.getNamespace().equals("trnightmare")).count() > 10);
        }
        // Path.of without a root resolves against the working directory. The try-with-resources
        // closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(Path.of("config", "nightmare", "ability", "skill", "nightmare_unique"))) {
            assertTrue(files.anyMatch(p -> p.toString().endsWith(".toml")));
        }
    }

    /**
     * Learning must succeed, the new instance must have no positive cooldown, and one activation
     * must succeed and leave at least one cooldown above zero. The skill is forgotten in finally
     * so Dev does not keep it.
     */
    @Test
    void skillLearnedAndPressedStartsItsCooldown() {
        var storage = SkillAPI.getSkillsFrom(Game.HOST.player);
        ManasSkill skill = skill("magic_regeneration");
        assertTrue(storage.learnSkill(skill));
        try {
            ManasSkillInstance instance = storage.getSkill(skill).orElseThrow();
            // allMatch is also true on an empty list, so this passes for a skill with no cooldown
            // entries. The anyMatch after activation then needs at least one entry.
            assertTrue(instance.getCooldownList().stream().allMatch(c -> c <= 0));
            assertTrue(storage.handleSkillActivation(instance, 0, 0));
            assertTrue(instance.getCooldownList().stream().anyMatch(c -> c > 0), "pressing set no cooldown");
        } finally {
            storage.forgetSkill(skill);
        }
    }

    @Test
    void spellCastReportsTheTimeReserve() {
        var storage = SkillAPI.getSkillsFrom(Game.HOST.player);
        ManasSkill spell = skill("time_reserve");
        assertTrue(storage.learnSkill(spell));
        try {
            ManasSkillInstance instance = storage.getSkill(spell).orElseThrow();
            // Game.printed captures what the activation prints. The match is on the readout's
            // translation key, not on translated words.
            String out = Game.printed(() -> assertTrue(storage.handleSkillActivation(instance, 0, 0)));
            assertTrue(out.contains("trnightmare.magic.time_reserve.readout"), out);
        } finally {
            storage.forgetSkill(spell);
        }
    }

    /**
     * Sets lesser_chimera and evolves it with false, which must give greater_chimera. It then
     * resets to lesser_chimera, so the second evolve, with true, starts from the same race and
     * must give golden_chimera.
     */
    @Test
    void raceSetThenEvolvedByDefaultAndByAwakening() {
        var player = Game.HOST.player;
        var races = RaceAPI.getRaceFrom(player);
        var lesser = RaceAPI.getRaceRegistry().get(id("lesser_chimera"));
        Runnable restore = Game.raceRestorer();
        try {
            assertTrue(races.setRace(lesser, false));
            assertTrue(RaceHelper.evolveRace(player, false));
            assertEquals(id("greater_chimera"), races.getRace().orElseThrow().getRaceId());
            assertTrue(races.setRace(lesser, false));
            assertTrue(RaceHelper.evolveRace(player, true));
            assertEquals(id("golden_chimera"), races.getRace().orElseThrow().getRaceId());
        } finally {
            restore.run();
        }
    }

    /**
     * Adds SLOWHEAL for 40 ticks to a zombie at 10 health. The first tick must heal 2% of maximum
     * health; for a zombie's 20 maximum that is 10 + 0.4 = 10.4. The second tick must heal
     * nothing, and the effect must still be present.
     */
    @Test
    void effectHealsOncePerTwentyTicks() {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, Game.HOST.level);
        zombie.setPos(0, 64, 0);
        Game.HOST.level.addFreshEntity(zombie);
        try {
            zombie.setHealth(10f);
            zombie.addEffect(new MobEffectInstance(NightmareMobEffects.SLOWHEAL, 40, 0));
            Game.tick(1);
            float healed = zombie.getHealth();
            assertEquals(10f + zombie.getMaxHealth() * 0.02f, healed, 1e-4);
            Game.tick(1);
            // A tighter tolerance than the heal check, so even a small heal on the second tick
            // would fail here.
            assertEquals(healed, zombie.getHealth(), 1e-6);
            assertTrue(zombie.hasEffect(NightmareMobEffects.SLOWHEAL));
        } finally {
            zombie.discard();
        }
    }

    @Test
    void itemUsedReportsGrimoireProgress() {
        var player = Game.HOST.player;
        ItemStack grimoire = new ItemStack(TRNightmareItems.BETWEEN_TIME_GRIMOIRE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, grimoire);
        try {
            String out = Game.printed(() -> assertEquals(InteractionResult.SUCCESS,
                    grimoire.use(Game.HOST.level, player, InteractionHand.MAIN_HAND).getResult()));
            assertTrue(out.contains("trnightmare.grimoire.progress"), out);
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void entitySpawnedLivesItsLifetimeThenGoes() {
        ChaosSlashEntity.spawn(Game.HOST.level, new Vec3(0, 70, 0), new Vec3(1, 0, 0), 1f, 0f);
        var slashes = Game.HOST.level.getEntities(NightmareEntityTypes.CHAOS_SLASH.get(), e -> true);
        assertEquals(1, slashes.size());
        ChaosSlashEntity slash = slashes.get(0);
        Game.tick(ChaosSlashEntity.LIFETIME_TICKS);
        assertFalse(slash.isRemoved());
        Game.tick(1);
        assertTrue(slash.isRemoved());
    }

    @Test
    void payloadSentToServerRunsItsHandler() {
        ResourceLocation title = id("test_payload_title");
        PacketDistributor.sendToServer(new TitleEditorActionPacket(0, "test_payload_title", "{\"name\":\"Tester\"}"));
        Game.tick(1); // the server handles it on its next tick
        assertTrue(TitleRegistry.isRuntimeTitle(title));
        PacketDistributor.sendToServer(new TitleEditorActionPacket(2, "test_payload_title", ""));
        Game.tick(1);
        assertFalse(TitleRegistry.isRuntimeTitle(title));
    }

    @Test
    void anElementSkillsRequestGrantsOnlyThePlayersOwnElement() {
        var dev = Game.HOST.player;
        var cap = dev.getCapability(NightmareCapabilities.CAPABILITY);
        var storage = SkillAPI.getSkillsFrom(dev);
        ManasSkill flame = ExtraSkills.FLAME_MANIPULATION.get(), water = ExtraSkills.WATER_MANIPULATION.get();
        boolean hadFlame = storage.getSkill(flame).isPresent(), hadWater = storage.getSkill(water).isPresent(); // as the login roll left them
        storage.forgetSkill(flame);
        storage.forgetSkill(water);
        Runnable restore = Game.raceRestorer();
        try {
            cap.setElement(NightmareElemental.WATER);
            PacketDistributor.sendToServer(new ElementSkillsRequestPacket(NightmareElemental.FLAME));
            Game.tick(1);
            assertTrue(storage.getSkill(flame).isEmpty());
            PacketDistributor.sendToServer(new ElementSkillsRequestPacket(NightmareElemental.WATER));
            Game.tick(1);
            assertTrue(storage.getSkill(water).isPresent());
        } finally {
            // The element is set to NEUTRAL whatever it was before. The two skills are learned
            // again only if Dev held them at the start.
            cap.setElement(NightmareElemental.NEUTRAL);
            restore.run();
            if (hadFlame) storage.learnSkill(flame);
            if (hadWater) storage.learnSkill(water);
        }
    }

    @Test
    void keyPressOpensTheRacialProgressionScreen() {
        Minecraft.getInstance().setScreen(null);
        assertTrue(Game.type("key trnightmare.keybinding.racial_progression")
                .contains("Screen: " + RacialProgressionScreen.class.getName()));
        Minecraft.getInstance().setScreen(null);
    }
}
