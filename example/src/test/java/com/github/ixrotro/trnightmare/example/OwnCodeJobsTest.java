package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.command.smoketest.SmokeTestSession;
import com.github.ixrotro.trnightmare.emc.pe.compat.ProjectECompat;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Jobs of the mod's own code found by use: effects, commands, a spell's costs, knowledge and the mod metadata. */
class OwnCodeJobsTest {

    @Test
    void effectsStayPastTheirFirstTickUnlessAConditionEndsThem() throws Exception {
        Game.type("trnightmare smoketest effects");
        StringBuilder printed = new StringBuilder(Game.type("trnightmare smoketest confirm effects"));
        for (int i = 0; i < 20000 && SmokeTestSession.active() != null; i++) printed.append(Game.printed(Game.HOST::tick));
        Matcher report = Pattern.compile("Report: (\\S+\\.txt)").matcher(printed);
        assertTrue(report.find(), printed.toString());
        Set<String> gone = Pattern.compile("\\[effect] (\\S+)\\s+hook=removedEarly").matcher(Files.readString(Path.of(report.group(1))))
                .results().map(m -> m.group(1)).collect(Collectors.toSet());
        // These end on purpose when their condition fails (no healing allowed, no element union; the last four only
        // show a state: a dragon slayer's meter, a time stop, a star barrier, Castle Guard's god mode).
        gone.removeAll(Set.of("trnightmare:godspeed_regeneration", "trnightmare:spirit_union", "trnightmare:dragonization",
                "trnightmare:time_stop", "trnightmare:invisible_barrier", "trnightmare:castle_guard"));
        assertEquals(Set.of(), gone);
    }

    @Test
    void customStatGetReadsWhatSetWrote() {
        Game.type("trnightmare qol stats minecraft set custom minecraft:animals_bred 4");
        String out = Game.type("trnightmare qol stats minecraft get custom minecraft:animals_bred");
        assertTrue(out.contains("Custom stat minecraft:animals_bred for Dev: 4"), out);
    }

    @Test
    void egoLabelFollowedByMoreArgumentsReachesItsCommand() {
        var egos = EgoAPI.getFrom(Game.HOST.player);
        Game.type("trnightmare ego spawn trnightmare:empty trnightmare:magic_regeneration 10 0 0 1");
        EgoInstance ego = egos.getEgos().stream().filter(e -> e.getEgo() == EgoAPI.getEgoRegistry()
                .get(ResourceLocation.fromNamespaceAndPath("trnightmare", "empty"))).findFirst().orElseThrow();
        try {
            String label = ego.getLabel();
            assertTrue(Game.type("trnightmare ego get Dev " + label).contains("Social points: 10"));
            Game.type("trnightmare ego edit social 7 Dev " + label);
            assertEquals(7, ego.getSocialPoints());
            String out = Game.type("trnightmare ego rename " + label + " Ardent");
            assertTrue(out.contains("Renamed ego " + label + " to Ardent"), out);
            assertEquals("Ardent", ego.getName());
        } finally {
            egos.removeEgo(ego);
        }
    }

    @Test
    void holyCannonSpendsNoMagiculeWhenSpiritronsRefuseTheCast() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        var skill = SkillAPI.getRegistry().get(ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_cannon"));
        storage.learnSkill(skill);
        var existence = TensuraStorages.getExistenceFrom(player);
        double magicule = existence.getMagicule();
        try {
            ManasSkillInstance instance = storage.getSkill(skill).orElseThrow();
            existence.setMagicule(20000);
            SpiritronHelper.setCurrent(player, 0);
            // Released after a 70-tick hold, past the 3 s cast, as the skill storage hands it over.
            instance.onRelease(player, 70, 0, 0);
            assertEquals(20000, existence.getMagicule());
        } finally {
            storage.forgetSkill(skill);
            existence.setMagicule(magicule);
        }
    }

    @Test
    void knowledgeCapabilityRecordsALearnedItem() {
        var player = Game.HOST.player;
        ItemStack emerald = new ItemStack(Items.EMERALD);
        assertFalse(ProjectECompat.hasKnowledge(player, emerald));
        assertTrue(ProjectECompat.addKnowledge(player, emerald));
        assertTrue(ProjectECompat.hasKnowledge(player, emerald));
        assertFalse(ProjectECompat.addKnowledge(player, emerald));
    }
}
