/*
 * Kills and respawns the host player Dev through typed commands, then checks what the new
 * ServerPlayer keeps: its element, a Vampirism faction level and the Charybdis kill count. It also
 * checks progress counters carried over an End exit and a chat line shown under an active title.
 * The death tests save position and rotation before the kill and move the new player back, since a
 * respawn can place it elsewhere. keepInventory is switched on around each kill and off again in
 * finally. After a respawn, Game.HOST.player names the new player, so cleanup reads it again
 * instead of using the dead one.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.capability.NightmareCapabilities;
import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.compat.vampirism.VampirismProgressReset;
import com.github.ixrotro.trnightmare.event.TantalusProgressionEvents;
import de.teamlapen.vampirism.api.VReference;
import de.teamlapen.vampirism.core.ModDamageTypes;
import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** The host's respawn, change of level, tracking and chat events, through the start's lines. */
class RespawnChatEventsTest {

    @Test
    void aKilledDevRespawnsAsANewPlayerWithItsElementAndChatLinesShowTheDisplayName() {
        // The dead player object is kept to show that the respawn replaces it.
        ServerPlayer dead = Game.HOST.player;
        double x = dead.getX(), y = dead.getY(), z = dead.getZ();
        float yRot = dead.getYRot(), xRot = dead.getXRot();
        Game.type("gamerule keepInventory true");
        try {
            Game.type("kill Dev");
            assertTrue(dead.isDeadOrDying());
            assertTrue(Game.type("respawn").contains("Dev respawned"));
            ServerPlayer back = Game.HOST.player;
            // assertNotSame shows the respawn made a fresh ServerPlayer, and the player list must
            // map Dev's name to that new one.
            assertNotSame(dead, back);
            assertSame(back, Game.HOST.server.getPlayerList().getPlayerByName("Dev"));
            assertEquals(back.getMaxHealth(), back.getHealth());
            // the mod's Clone listener (CapabilityHandler) carried the element over from the dead player
            assertEquals(NightmareElemental.NEUTRAL, back.getCapability(NightmareCapabilities.CAPABILITY).getElement());
            // Moved back to the saved place and facing, so later tests start where Dev stood.
            back.moveTo(x, y, z, yRot, xRot);
        } finally {
            Game.type("gamerule keepInventory false");
        }
        // with a title active, TrulyNamelessEvents takes the chat and shows it under the titled name instead
        Runnable restore = Game.raceRestorer(); // granting a title teaches the title manager
        // The title is created, granted to Dev and activated, in that order.
        Game.type("trnightmare title admin create trnightmare:chat_test \"Chat Test\" A title for chat");
        Game.type("trnightmare title admin grant Dev trnightmare:chat_test");
        Game.type("trnightmare title activate trnightmare:chat_test");
        // The reply is only asserted after the title is cleared and removed, so a failing check
        // still leaves no active title behind.
        String titled = Game.type("chat hello");
        Game.type("trnightmare title clear");
        Game.type("trnightmare title admin remove trnightmare:chat_test");
        restore.run();
        assertTrue(titled.contains("<[ Chat Test ] Dev> hello"), titled);
        // The raw translation key must not appear, which shows the titled handler formatted the
        // line itself.
        assertFalse(titled.contains("chat.type.text"));
    }

    @Test
    void aLevelFourVampireRespawnsAVampireOfLevelFourWhomThermalResistanceStillSparesTheSun() {
        ServerPlayer dead = Game.HOST.player;
        double x = dead.getX(), y = dead.getY(), z = dead.getZ();
        float yRot = dead.getYRot(), xRot = dead.getXRot();
        // The faction and level are set on the dead player before the kill, so reading them after
        // the respawn shows they were carried over.
        assertTrue(FactionPlayerHandler.get(dead).setFactionAndLevel(VReference.VAMPIRE_FACTION, 4));
        Game.type("gamerule keepInventory true");
        try {
            Game.type("kill Dev");
            Game.type("respawn");
            ServerPlayer back = Game.HOST.player;
            back.moveTo(x, y, z, yRot, xRot);
            assertTrue(FactionPlayerHandler.get(back).isInFaction(VReference.VAMPIRE_FACTION));
            assertEquals(4, FactionPlayerHandler.get(back).getCurrentLevel());
            // the mod's vampire damage rule reads the server's faction: Thermal Fluctuation Resistance spares a vampire the sun
            SkillAPI.getSkillsFrom(back).learnSkill(ResistanceSkills.THERMAL_FLUCTUATION_RESISTANCE.get());
            // The sun damage holder is built by hand from the type's key and a DamageType with
            // exhaustion 0, so no registry lookup is needed.
            var sun = new Holder.Reference<>(ModDamageTypes.SUN_DAMAGE, new DamageType("vampirism.sun_damage", 0f));
            back.hurt(new DamageSource(sun), 4f);
            // Full health after a 4-point sun hit means the resistance took all of it.
            assertEquals(back.getMaxHealth(), back.getHealth());
        } finally {
            SkillAPI.getSkillsFrom(Game.HOST.player).forgetSkill(ResistanceSkills.THERMAL_FLUCTUATION_RESISTANCE.get());
            // The reset is applied to the current player, which after the respawn is the new one.
            VampirismProgressReset.apply(Game.HOST.player);
            Game.type("trnightmare stat entityawakening set majin Dev false");
            Game.type("gamerule keepInventory false");
        }
    }

    @Test
    void aDevWithCharybdisKillsKeepsThemAfterRespawning() {
        ServerPlayer dead = Game.HOST.player;
        double x = dead.getX(), y = dead.getY(), z = dead.getZ();
        float yRot = dead.getYRot(), xRot = dead.getXRot();
        // Three kills are stored on the dead player's soul capability before the kill.
        SoulCapabilityProvider.resolve(dead).setCharybdisKills(3);
        Game.type("gamerule keepInventory true");
        try {
            Game.type("kill Dev");
            Game.type("respawn");
            ServerPlayer back = Game.HOST.player;
            back.moveTo(x, y, z, yRot, xRot);
            // the Clone listener copies the kill count onto the new player
            assertEquals(3, SoulCapabilityProvider.resolve(back).getCharybdisKills());
        } finally {
            // The count is reset on the current player, which is the respawned one.
            SoulCapabilityProvider.resolve(Game.HOST.player).setCharybdisKills(0);
            Game.type("gamerule keepInventory false");
        }
    }

    @Test
    void aPlayerLeavingTheEndKeepsItsProgressCounters() {
        ServerPlayer dev = Game.HOST.player;
        // Four railgun shots and a no-love count of 2 are stored on Dev before the copy.
        LevelFiveProgress.add(dev, LevelFiveProgress.RAILGUN_SHOTS, 4);
        dev.getPersistentData().putInt(TantalusProgressionEvents.TAG_NO_LOVE, 2);
        try {
            // The exit portal makes a new player without a death: NeoForge's Clone, then the respawn as the End's return.
            ServerPlayer back = new ServerPlayer(Game.HOST.server, Game.HOST.level, dev.getGameProfile(), ClientInformation.createDefault());
            // wasDeath is false in Clone, which marks a change of level rather than a death.
            Host.post(NeoForge.EVENT_BUS, new PlayerEvent.Clone(back, dev, false));
            // The second argument marks the respawn as the End's return.
            Host.post(NeoForge.EVENT_BUS, new PlayerEvent.PlayerRespawnEvent(back, true));
            assertEquals(4, LevelFiveProgress.get(back, LevelFiveProgress.RAILGUN_SHOTS));
            assertEquals(2, back.getPersistentData().getInt(TantalusProgressionEvents.TAG_NO_LOVE));
        } finally {
            // Only Dev's tags are removed; the copied player is simply dropped.
            dev.getPersistentData().remove(LevelFiveProgress.RAILGUN_SHOTS);
            dev.getPersistentData().remove(TantalusProgressionEvents.TAG_NO_LOVE);
        }
    }
}
