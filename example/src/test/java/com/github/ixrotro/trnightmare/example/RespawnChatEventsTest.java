package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.capability.NightmareCapabilities;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The host's respawn, change of level, tracking and chat events, through the start's lines. */
class RespawnChatEventsTest {

    @Test
    void aKilledDevRespawnsAsANewPlayerWithItsElementAndChatLinesShowTheDisplayName() {
        ServerPlayer dead = Game.HOST.player;
        double x = dead.getX(), y = dead.getY(), z = dead.getZ();
        float yRot = dead.getYRot(), xRot = dead.getXRot();
        Game.type("gamerule keepInventory true");
        try {
            Game.type("kill Dev");
            assertTrue(dead.isDeadOrDying());
            assertTrue(Game.type("respawn").contains("Dev respawned"));
            ServerPlayer back = Game.HOST.player;
            assertNotSame(dead, back);
            assertSame(back, Game.HOST.server.getPlayerList().getPlayerByName("Dev"));
            assertEquals(back.getMaxHealth(), back.getHealth());
            // the mod's Clone listener (CapabilityHandler) carried the element over from the dead player
            assertEquals(NightmareElemental.NEUTRAL, back.getCapability(NightmareCapabilities.CAPABILITY).getElement());
            back.moveTo(x, y, z, yRot, xRot);
        } finally {
            Game.type("gamerule keepInventory false");
        }
        // with a title active, TrulyNamelessEvents takes the chat and shows it under the titled name instead
        Runnable restore = Game.raceRestorer(); // granting a title teaches the title manager
        Game.type("trnightmare title admin create trnightmare:chat_test \"Chat Test\" A title for chat");
        Game.type("trnightmare title admin grant Dev trnightmare:chat_test");
        Game.type("trnightmare title activate trnightmare:chat_test");
        String titled = Game.type("chat hello");
        Game.type("trnightmare title clear");
        Game.type("trnightmare title admin remove trnightmare:chat_test");
        restore.run();
        assertTrue(titled.contains("<[ Chat Test ] Dev> hello"), titled);
        assertFalse(titled.contains("chat.type.text"));
    }
}
