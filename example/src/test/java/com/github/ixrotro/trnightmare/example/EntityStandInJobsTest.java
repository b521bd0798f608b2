/*
 * Runs whole gameplay scenarios against the one started game in Game. Each test types commands as
 * the host player, ticks the server, and places zombies, a Servant Doll, chests and furnaces
 * around that player, then checks attributes, health, inventory and stored data. Every test shares
 * one server, world and host player, so each one undoes its changes in a finally block: race and
 * skills through Game.raceRestorer, the inventory by clearing it, placed blocks by setting them
 * back to air, and spawned entities by discarding them. Clearing a held item is followed by a tick
 * so its attribute modifiers lapse before the next test reads them.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruit;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruitData;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruitItem;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCoreTier;
import com.github.ixrotro.trnightmare.feature.golemancy.ServantDollEntity;
import com.github.ixrotro.trnightmare.registry.GolemancyRegistry;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.item.TensuraArmorItems;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Jobs the entity stand-ins carry: a player's race and attributes kept over a restart, a weapon's hit and its bonus against
 *  the undead, an equipment change, picking items up, a furnace a Servant Doll tends. */
class EntityStandInJobsTest {

    @Test
    void raceMaxMagiculeSwimSpeedAndADealsMaxHealthHoldOverLogoutAndLogin() {
        // Captured before anything changes, so its closing run restores the host's race and
        // forgets deal_maker learned below. It notes only the host player, so the second player is
        // cleaned up by logging it out.
        Runnable restore = Game.raceRestorer();
        ServerPlayer dev = Game.HOST.player, keeper = Game.HOST.login("Keeper");
        try {
            String race = Game.type("as Keeper race trnightmare:axolotl");
            assertTrue(race.contains("manascore:swim_speed_multiplier 1.5"), race); // under ManasCore's id
            Game.type("trnightmare qol stats existence set max_magicule 500 Keeper");
            Game.type("trnightmare qol stats existence set magicule 300 Keeper");
            // The host is the one who creates the deal, so the host learns deal_maker and receives
            // the finished written book.
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("deal_maker"));
            Game.type("trnightmare dealmaker dealcreate name Vigour");
            Game.type("trnightmare dealmaker dealcreate add receive attribute minecraft:generic.max_health 25");
            Game.type("trnightmare dealmaker dealcreate finalize");
            // Takes the first written book in the host's main inventory; orElseThrow fails the
            // test if finalize gave none.
            ItemStack book = dev.getInventory().items.stream().filter(s -> s.is(Items.WRITTEN_BOOK)).findFirst().orElseThrow();
            // The deal's UUID comes from the book's custom data under "deal_uuid". It is used both
            // to confirm the deal and to end it later.
            UUID deal = book.get(DataComponents.CUSTOM_DATA).copyTag().getUUID("deal_uuid");
            keeper.setItemInHand(InteractionHand.MAIN_HAND, book.split(1)); // handed over
            Game.type("as Keeper trnightmare dealmaker deal confirm " + deal);
            double maxHealth = keeper.getMaxHealth();
            assertEquals(25 * 1.25, maxHealth, 1e-6); // the race's 25, and the deal's +25% of it

            // The login returns the player anew, and every check below reads that returned player,
            // so the values must have come back through saving and loading.
            Game.HOST.logout(keeper);
            keeper = Game.HOST.login("Keeper");
            assertEquals(ResourceLocation.parse("trnightmare:axolotl"), RaceAPI.getRaceFrom(keeper).getRace().orElseThrow().getRaceId());
            // Asking for the same race again is refused, which shows the reloaded player still
            // holds the axolotl race.
            assertTrue(Game.type("as Keeper race trnightmare:axolotl").contains("refused: not a next evolution"));
            assertEquals(500, EnergyHelper.getMaxMagicule(keeper), 1e-6);
            assertEquals(300, TensuraStorages.getExistenceFrom(keeper).getMagicule(), 1e-6);
            // Compared with the 31.25 measured before logout, so both the race's base and the
            // deal's bonus survived.
            assertEquals(maxHealth, keeper.getMaxHealth(), 1e-6);
            assertEquals(1.5, keeper.getAttributeValue(ManasCoreAttributes.SWIM_SPEED_MULTIPLIER), 1e-6);
            // Ends the deal by its UUID before the finally block logs the second player out.
            Game.type("trnightmare deal " + deal + " end");
        } finally {
            // Runs on failure too, so the second player and the rest of the deal book never carry
            // into another test.
            Game.HOST.logout(keeper);
            dev.getInventory().clearContent();
            restore.run();
        }
    }

    @Test
    void aHeldVoidsteelGreatswordHitsForItsDamageAndWithers() {
        ServerPlayer dev = Game.HOST.player;
        Game.type("give Dev trnightmare:voidsteel_greatsword");
        Game.tick(25); // the held sword's modifiers come on, and the greatsword's swing recharges
        Zombie zombie = Game.zombie(1, 0);
        try {
            // 90 × 1.45 is 130.5, which is read back as 131.
            assertEquals(131, dev.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6); // 90 power x 1.45, rounded
            zombie.getAttribute(Attributes.ARMOR).setBaseValue(0); // the whole hit lands
            // 500 health keeps the zombie alive through the 131-point hit, so the exact remainder
            // of 369 can be read.
            zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
            zombie.setHealth(500);
            dev.attack(zombie);
            assertEquals(500 - 131, zombie.getHealth(), 1e-3);
            Game.tick(10); // a handler that strips effects has had its ticks
            // Amplifier 1 is level II. The 10 ticks waited stay within the 60-tick effect.
            assertEquals(1, zombie.getEffect(MobEffects.WITHER).getAmplifier()); // Wither II, its 60 ticks not over
        } finally {
            dev.getInventory().clearContent();
            // One tick after clearing lets the sword's modifiers come off before the check below
            // the finally block.
            Game.tick(1);
            zombie.discard();
        }
        // Only reached when the try block passed. 1 is what remains once the sword's modifiers are
        // gone.
        assertEquals(1, dev.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6); // the modifiers went with the sword
    }

    @Test
    void aSeraphicKatanaHitsAZombieForHalfAgainItsDamage() {
        ServerPlayer dev = Game.HOST.player;
        Game.type("give Dev trnightmare:seraphic_katana");
        // The same 25-tick wait as the greatsword, so the held katana's modifiers apply.
        Game.tick(25);
        Zombie zombie = Game.zombie(1, 0);
        try {
            double damage = dev.getAttributeValue(Attributes.ATTACK_DAMAGE);
            assertEquals(59, damage, 1e-6); // 62 power x 0.95, rounded
            zombie.getAttribute(Attributes.ARMOR).setBaseValue(0);
            zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
            zombie.setHealth(500);
            dev.attack(zombie);
            // 59 × 1.5 = 88.5, so the zombie should drop from 500 to 411.5.
            assertEquals(500 - damage * 1.5, zombie.getHealth(), 1e-3); // +50% against the undead
        } finally {
            dev.getInventory().clearContent();
            Game.tick(1);
            zombie.discard();
        }
    }

    @Test
    void mineralEaterConsumesHihiirokaneArmourPutIntoTheOffHand() {
        ServerPlayer dev = Game.HOST.player;
        // Learning the skill is what gives the host the behaviour that eats the off-hand armour.
        SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("deus_ex_machina")); // Mineral Eater is the skill's
        try {
            dev.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(TensuraArmorItems.HIHIIROKANE_CHESTPLATE.get()));
            // Two ticks give the consuming handler a chance to run on the new off-hand item.
            Game.tick(2);
            assertTrue(dev.getOffhandItem().isEmpty(), "the chestplate was not consumed");
            // The same 19 appears both in the stored count under "hihirokaneConsumed" and in the
            // armor attribute below.
            assertEquals(19, dev.getPersistentData().getInt("hihirokaneConsumed"));
            assertEquals(19, dev.getAttributeValue(Attributes.ARMOR), 1e-6);
        } finally {
            // Cleanup runs in order: drop the stored count, forget the skill, unset majin, clear
            // the inventory, and tick once.
            dev.getPersistentData().remove("hihirokaneConsumed");
            SkillAPI.getSkillsFrom(dev).forgetSkill(Game.skill("deus_ex_machina"));
            Game.type("trnightmare stat entityawakening set majin Dev false"); // learning it made Dev a majin
            dev.getInventory().clearContent();
            Game.tick(1); // the armour it gave comes off
        }
    }

    @Test
    void aGivenDevilFruitIsPickedUpAndEaten() {
        Runnable restore = Game.raceRestorer();
        ServerPlayer dev = Game.HOST.player;
        try {
            Game.type("trnightmare devilfruit give mera_mera Dev");
            // Two ticks let the given fruit end up in the main hand before it is read.
            Game.tick(2);
            ItemStack fruit = dev.getMainHandItem();
            assertTrue(fruit.getItem() instanceof DevilFruitItem item && item.fruit() == DevilFruit.MERA_MERA, fruit.toString());
            Game.type("keydown key.use"); // held until the fruit is eaten
            // One tick past the use duration, so eating finishes while the key is held.
            Game.tick(fruit.getUseDuration(dev) + 1);
            Game.type("keyup key.use");
            // The server-wide DevilFruitData maps the host's UUID to the fruit eaten.
            assertEquals(DevilFruit.MERA_MERA, DevilFruitData.get(Game.HOST.server).fruitOf(dev.getUUID()));
        } finally {
            // Frees mera_mera through the mod's command, then clears the hand and restores the
            // race the fruit may have changed.
            Game.type("trnightmare devilfruit free mera_mera");
            dev.getInventory().clearContent();
            restore.run();
        }
    }

    @Test
    void aServantDollLoadsAFurnaceFromItsPantryAndBringsTheCookedBeefHome() {
        var level = Game.HOST.level;
        // Anchor is six blocks toward negative z from the host; the chest is 2 blocks east of it
        // and the furnace 2 blocks west.
        BlockPos anchor = Game.HOST.player.blockPosition().offset(0, 0, -6), chest = anchor.east(2), furnace = anchor.west(2);
        // Created but not yet in the world; it is positioned and assembled before addFreshEntity.
        ServantDollEntity doll = GolemancyRegistry.SERVANT_DOLL.get().create(level);
        try {
            level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
            level.setBlockAndUpdate(furnace, Blocks.FURNACE.defaultBlockState());
            Container pantry = (Container) level.getBlockEntity(chest);
            // Slot 0 holds the beef and slot 1 the coal; the assertions below read the same two
            // slots.
            pantry.setItem(0, new ItemStack(Items.BEEF));
            pantry.setItem(1, new ItemStack(Items.COAL));
            doll.moveTo(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5);
            // The doll is assembled with the host as its owner and a tier 1 core.
            doll.assemble(Game.HOST.player, GolemCoreTier.byTier(1), 0);
            level.addFreshEntity(doll);
            // Guarding the anchor keeps the doll between the chest and the furnace, two blocks
            // from each.
            doll.commandGuard(anchor);
            // At most 1200 ticks (a minute at 20 ticks a second), stopping early once slot 0 holds
            // cooked beef.
            for (int i = 0; i < 1200 && !pantry.getItem(0).is(Items.COOKED_BEEF); i++) Game.tick(1);
            // the doll loaded beef and coal, the furnace cooked, and the doll carried the result back in its bag
            assertTrue(pantry.getItem(0).is(Items.COOKED_BEEF), "pantry: " + pantry.getItem(0) + ", " + pantry.getItem(1));
            // An empty slot 1 shows the coal was taken out of the pantry.
            assertTrue(pantry.getItem(1).isEmpty(), "the coal was not burnt");
        } finally {
            // Runs even on failure, so no doll, chest or furnace is left for the Servant Doll test
            // below.
            doll.discard();
            level.setBlockAndUpdate(chest, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(furnace, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void aServantDollWhosePantryIsFullStillEmptiesTheFurnace() {
        var level = Game.HOST.level;
        BlockPos anchor = Game.HOST.player.blockPosition().offset(0, 0, -6), chest = anchor.east(2), furnace = anchor.west(2);
        ServantDollEntity doll = GolemancyRegistry.SERVANT_DOLL.get().create(level);
        // A stack of dirt one block south of the anchor, in reach of the doll.
        ItemEntity dirt = new ItemEntity(level, anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 1.5, new ItemStack(Items.DIRT));
        try {
            level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
            level.setBlockAndUpdate(furnace, Blocks.FURNACE.defaultBlockState());
            Container pantry = (Container) level.getBlockEntity(chest), oven = (Container) level.getBlockEntity(furnace);
            // Every chest slot gets 64 stone, so nothing the doll carries can be put away.
            for (int i = 0; i < pantry.getContainerSize(); i++) pantry.setItem(i, new ItemStack(Items.STONE, 64));
            // Slot 2 is the furnace's output slot; the doll has to take the beef from there.
            oven.setItem(2, new ItemStack(Items.COOKED_BEEF));
            level.addFreshEntity(dirt);
            doll.moveTo(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5);
            doll.assemble(Game.HOST.player, GolemCoreTier.byTier(1), 0);
            level.addFreshEntity(doll);
            doll.commandGuard(anchor);
            // Waits at most 1200 ticks for the output slot to empty.
            for (int i = 0; i < 1200 && !oven.getItem(2).isEmpty(); i++) Game.tick(1);
            // the picked-up dirt can't go into the full pantry, so the doll turns to the furnace instead
            assertTrue(oven.getItem(2).isEmpty(), "the furnace's output was never collected");
        } finally {
            doll.discard();
            dirt.discard();
            level.setBlockAndUpdate(chest, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(furnace, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void hihiirokaneArmourPutIntoTheOffHandStaysWithAPlayerWithoutDeusExMachina() {
        ServerPlayer dev = Game.HOST.player;
        try {
            dev.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(TensuraArmorItems.HIHIIROKANE_CHESTPLATE.get()));
            Game.tick(2);
            // Without deus_ex_machina the chestplate must still be in the off hand after two
            // ticks.
            assertTrue(dev.getOffhandItem().getItem() == TensuraArmorItems.HIHIIROKANE_CHESTPLATE.get(), "the chestplate was consumed");
            // getInt gives 0 for a missing key, so this also covers the count never having been
            // written.
            assertEquals(0, dev.getPersistentData().getInt("hihirokaneConsumed"));
        } finally {
            dev.getPersistentData().remove("hihirokaneConsumed");
            dev.getInventory().clearContent();
            Game.tick(1);
        }
    }
}
