/*
 * Checks that the mod's listeners act on a living player's heals, effects, falls and death drops.
 * One test stacks bleeding, demon burning and regeneration to show that heals are blocked while
 * Dev burns and come back once the effects are cleared. It then uses Paper Wings to check fall
 * damage with the wings out and in the safe-fall window after they are put away. The other test
 * kills Dev with the Fairy Tail content group off and checks which items drop. Both tests save
 * health, position, magicule, race or inventory first and put them back in finally, because they
 * share one player and level.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.magic.misc.paper.PaperArt;
import com.github.ixrotro.trnightmare.config.mechanic.ContentGroupsConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.registry.DragonSlayerRegistry;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A living entity's heals, effects, targets, falls, jumps and death drops reach the mod's listeners. */
class LivingEventsTest {
    @Test
    void hellblazeBlocksHealsUntilClearedAndPaperWingsLeaveASafeFall() {
        ServerPlayer dev = Game.HOST.player;
        float health = dev.getHealth();
        double x = dev.getX(), y = dev.getY(), z = dev.getZ();
        Runnable restore = Game.raceRestorer();
        var existence = TensuraStorages.getExistenceFrom(dev);
        double magicule = existence.getMagicule();
        try {
            Game.type("effect give Dev trnightmare:bleeding 5");
            Game.tick(5);
            Game.type("effect give Dev trnightmare:demon_burned 30");
            Game.type("effect give Dev minecraft:regeneration 20 2");
            for (int i = 0; i < 30; i++) { // regeneration heals every 12 ticks, but no heal passes while Dev burns
                float before = dev.getHealth();
                Game.tick(1);
                // Only a rise fails; a drop or no change passes. The message names the tick at
                // which Dev healed.
                assertTrue(dev.getHealth() <= before, "healed at tick " + i);
            }
            Game.type("effect clear Dev");
            Game.type("effect give Dev minecraft:regeneration 20 2");
            // Read after the clear and the fresh regeneration. With a heal every 12 ticks, the 30
            // ticks that follow give at least two chances to heal.
            float cleared = dev.getHealth();
            Game.tick(30);
            assertTrue(dev.getHealth() > cleared, "heals again once the effects are cleared");
            Game.type("effect clear Dev");

            // Paper Wings out leave a 20-block fall safe; toggled off, a safe-fall window: a 10-block fall costs nothing in it, 7 after
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("paper_wings"));
            existence.setMagicule(1000); // the wings' upkeep
            Game.type("toggle trnightmare:paper_wings");
            // Full health before each fall, so any loss shows as maximum minus current health.
            dev.setHealth(dev.getMaxHealth());
            dev.moveTo(x, y + 20, z);
            Game.tick(40);
            // The 40 ticks must be enough for Dev to land, and the wings must still be out when
            // Dev lands.
            assertTrue(dev.onGround() && PaperArt.hasFlight(dev));
            assertEquals(dev.getMaxHealth(), dev.getHealth(), 1e-6);
            // Wings toggled off again, so the 10-block drop that follows falls inside the
            // safe-fall window.
            Game.type("toggle trnightmare:paper_wings");
            dev.setHealth(dev.getMaxHealth());
            dev.moveTo(x, y + 10, z);
            Game.tick(40);
            assertTrue(dev.onGround());
            assertEquals(dev.getMaxHealth(), dev.getHealth(), 1e-6);
            // These extra 40 ticks let the window end. The next drop starts 10 blocks above where
            // Dev landed, not above the saved y, and costs 7, one point for each block past the
            // first 3.
            Game.tick(40);
            dev.moveTo(x, dev.getY() + 10, z);
            Game.tick(40);
            assertEquals(dev.getMaxHealth() - 7, dev.getHealth(), 1e-6);
        } finally {
            Game.type("effect clear Dev");
            dev.moveTo(x, y, z);
            // Clears any fall distance still counted, so it cannot hurt Dev on a later tick.
            dev.resetFallDistance();
            dev.setHealth(health);
            existence.setMagicule(magicule);
            restore.run();
        }
    }

    @Test
    void aDeadPlayersDropsPassTheContentGate() {
        ServerPlayer dead = Game.HOST.player;
        double x = dead.getX(), y = dead.getY(), z = dead.getZ();
        float yRot = dead.getYRot(), xRot = dead.getXRot();
        ContentGroupsConfig config = ConfigRegistry.getConfig(ContentGroupsConfig.class);
        // replaceWith copies Dev's stacks into a separate inventory, so they outlive the kill and
        // can be put back after respawn.
        Inventory kept = new Inventory(dead);
        kept.replaceWith(dead.getInventory());
        dead.getInventory().clearContent();
        Item tome = DragonSlayerRegistry.TOMES.get(DragonElement.FIRE).get();
        dead.getInventory().add(new ItemStack(tome));
        dead.getInventory().add(new ItemStack(Items.COOKIE, 5));
        List<ItemEntity> drops = List.of();
        Game.HOST.level.getEntitiesOfClass(ItemEntity.class, dead.getBoundingBox().inflate(2), e -> true).forEach(Entity::discard); // earlier tests' items
        try {
            config.FairyTailContent = false;
            Game.type("kill Dev");
            // The same 2-block area that was emptied before the kill, so only this death's drops
            // are counted.
            drops = Game.HOST.level.getEntitiesOfClass(ItemEntity.class, dead.getBoundingBox().inflate(2), e -> true);
            assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.COOKIE)), "the cookies drop");
            assertTrue(drops.stream().noneMatch(e -> e.getItem().is(tome)), "the content gate keeps the disabled tome back");
        } finally {
            // Set back to true, not to whatever value it held before.
            config.FairyTailContent = true;
            drops.forEach(Entity::discard);
            Game.type("respawn");
            // The player is read again through Game.HOST.player rather than dead, because a
            // vanilla respawn gives the server a new player object.
            Game.HOST.player.getInventory().replaceWith(kept);
            Game.HOST.player.moveTo(x, y, z, yRot, xRot);
        }
    }
}
