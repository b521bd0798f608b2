/*
 * Drives the integrated client through Game with typed commands, simulated key presses and
 * scrolls, ticks and packets, and checks what lands on the server player (Game.HOST.player) and
 * the client player (MC.player). Every test shares one game and one player, so each test that
 * changes skills, ability slots, held items, health, event listeners or open screens tries to undo
 * it afterwards, mostly in a finally block. Some tests only check registrations, such as menu
 * screens and entity renderers. Others follow a path end to end: a key held past a cast time, a
 * payload reaching the client, a time-stop lock blocking input.
 */
package com.github.ixrotro.trnightmare.example;

import static com.github.ixrotro.trnightmare.example.Game.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.magic.holy.HolyRayMagic;
import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.capability.SoulData;
import com.github.ixrotro.trnightmare.client.anim.PlayerClipAnimator;
import com.github.ixrotro.trnightmare.client.dev.studio.DevStudioScreen;
import com.github.ixrotro.trnightmare.client.radial.RadialRing;
import com.github.ixrotro.trnightmare.client.screen.LuciferScreenArroganz;
import com.github.ixrotro.trnightmare.client.screen.TitleManagerScreen;
import com.github.ixrotro.trnightmare.entity.hellhound.HellHoundEntity;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormState;
import com.github.ixrotro.trnightmare.feature.title.TitleHelper;
import com.github.ixrotro.trnightmare.item.SoulItem;
import com.github.ixrotro.trnightmare.menu.ArtistMenu;
import com.github.ixrotro.trnightmare.network.play2client.DragonPosePayload;
import com.github.ixrotro.trnightmare.network.play2client.TimestopLockPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.registry.magic.HolyMagics;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** The integrated client's jobs, through the start started as a client. */
class ClientJobsTest {
    /**
     * The client instance; its screen, player and level are read after each command or tick to see
     * what reached the client.
     */
    private static final Minecraft MC = Minecraft.getInstance();

    @Test
    void titleManagerOpenedByItsAbilityKeyShowsItsScreenWhoseActivateButtonActivatesTheTitle() {
        var player = Game.HOST.player;
        // The title is created and granted through server commands, so it is in the manager's
        // entry list when the screen opens.
        Game.type("trnightmare title admin create trnightmare:client_test \"!Client Test\" A title for the client");
        Game.type("trnightmare title admin grant Dev trnightmare:client_test");
        // The manager skill goes into ability slot 1 (as Tensura's selection screen puts it), and its key opens the manager.
        assertTrue(Game.type("slot 1 trnightmare:title_manager").contains("Slot 1: trnightmare:title_manager mode 0"));
        Game.type("key key.tensura.ability_1");
        TitleManagerScreen screen = assertInstanceOf(TitleManagerScreen.class, MC.screen);
        // Matching container ids show that the screen belongs to the menu the server opened for
        // this player.
        assertEquals(player.containerMenu.containerId, screen.getMenu().containerId);

        // The frame is centred: row 0 of the list, then the activate button in the footer.
        int frameX = (screen.width - 532) / 2, frameY = (screen.height - 304) / 2;
        // The row is the title's index in the menu's entries; the click below lands at frameY + 90
        // + row * 16, so row 3 is clicked at frameY + 138.
        int row = screen.getMenu().getEntries().stream().map(e -> e.title().id()).toList().indexOf(id("client_test"));
        assertTrue(row >= 0 && row < 9, "title not in the first rows: " + row);
        assertTrue(screen.mouseClicked(frameX + 24, frameY + 46 + 42 + row * 16 + 2, 0));
        // The activate button is clicked 2 pixels inside its left edge, which sits 24 + 102 pixels
        // in from the frame's right edge, and at frameY + 263.
        assertTrue(screen.mouseClicked(frameX + 532 - 24 - 102 + 2, frameY + 250 + 11 + 2, 0));
        assertEquals(id("client_test"), TitleHelper.active(player).orElseThrow().id());
        assertNull(MC.screen, "closing the menu on the server closes its screen");
        // Once the server closes the menu, the player's open menu falls back to the inventory
        // menu.
        assertTrue(player.containerMenu == player.inventoryMenu);
        // Clears the active title so later tests see none.
        Game.type("trnightmare title clear");
    }

    @Test
    void theArtistAndHostManagementMenusHaveTheirScreensBound() {
        Game.HOST.hashCode(); // the game loads once, on first use
        for (var type : List.of(NightmareMenuTypes.ARTIST_MENU,
                NightmareMenuTypes.CONCEPTUAL_HOST_MANAGEMENT, NightmareMenuTypes.DIVINE_WISDOM_CORE_HOST_MANAGEMENT)) {
            // MenuScreens.getConstructor returns null for a menu type with no screen factory
            // bound.
            assertNotNull(MenuScreens.getConstructor(type.get()), "no screen for " + type.getId());
        }
    }

    @Test
    void clientCommandsRunOnTheClientAndOthersOnTheServer() {
        // The reply holds the untranslated key, not translated text; the dev command instead opens
        // its screen on the client one tick later.
        assertTrue(Game.type("trnightmare title list").contains("trnightmare.title.manager.header"));
        Game.type("trnightmare dev");
        Game.tick(1);
        assertInstanceOf(DevStudioScreen.class, MC.screen);
        // The studio screen is closed so later tests start with no screen open.
        MC.setScreen(null);
    }

    @Test
    void theLuciferScreenOpenedByItsKeyAtTheDefaultWindowDrawsItsFrames() {
        // Both restorers are taken before anything changes, and the finally block runs them after
        // the screen is closed.
        Runnable restoreSkills = Game.raceRestorer(), restoreSlot = Game.slotRestorer();
        try {
            Game.type("learn trnightmare:lucifer");
            Game.type("slot 1 trnightmare:lucifer 0");
            // The ability key's reply must not report a failure, or the screen check below would
            // fail for the wrong reason.
            assertFalse(Game.type("key key.tensura.ability_1").contains("Failed"));
            var screen = assertInstanceOf(LuciferScreenArroganz.class, MC.screen);
            assertEquals(List.of(427, 240), List.of(screen.width, screen.height)); // the start's default window
            Game.tick(3); // each tick draws a frame
        } finally {
            MC.setScreen(null);
            restoreSlot.run();
            restoreSkills.run();
        }
    }

    @Test
    void payloadKeyedByTheServerPlayersIdReachesTheClientPlayer() {
        // The payload carries the server player's entity id; the integrated client's player has
        // the same id, so the pose stored under MC.player.getId() is found.
        PacketDistributor.sendToPlayer(Game.HOST.player, new DragonPosePayload(Game.HOST.player.getId(), 2, 3, 40L));
        long[] pose = DragonFormState.pose(true, MC.player.getId());
        assertNotNull(pose);
        // Clears the client's dragon poses so later tests see none.
        DragonFormState.clearClient();
    }

    @Test
    void eachClientTickDrawsAFrameThroughTheStagesTheHudAndTheEntityRenderers() {
        Game.HOST.hashCode(); // the game loads once, on first use
        for (ResourceLocation key : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(key);
            if (key.getNamespace().equals("trnightmare")) {
                // Every entity type in the trnightmare namespace must have a renderer registered
                // on the client.
                assertTrue(MC.getEntityRenderDispatcher().renderers.containsKey(type), "no renderer for " + key);
            }
        }
        // A hound made on the server: the client level holds its copy (the same id), which its renderer draws.
        HellHoundEntity server = NightmareEntityTypes.HELL_HOUND.get().create(Game.HOST.level);
        server.moveTo(Game.HOST.player.getX(), Game.HOST.player.getY(), Game.HOST.player.getZ() + 3, 0, 0);
        Game.HOST.level.addFreshEntity(server);
        // Collects render stages, a "hud" marker for each drawn HUD, and the entities whose name
        // tags are rendered, which stand for entities drawn this frame.
        List<Object> seen = new ArrayList<>();
        Consumer<RenderLevelStageEvent> stages = event -> seen.add(event.getStage());
        Consumer<RenderGuiEvent.Post> hud = event -> seen.add("hud");
        Consumer<RenderNameTagEvent> entities = event -> seen.add(event.getEntity());
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, stages);
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class, hud);
        NeoForge.EVENT_BUS.addListener(RenderNameTagEvent.class, entities);
        Entity hound;
        try {
            Game.tick(1);
            hound = MC.level.getEntity(server.getId());
        } finally {
            // The listeners come off and the server hound is discarded even if the tick throws;
            // the asserts run after this, so no listener outlives the test.
            List.of(stages, hud, entities).forEach(NeoForge.EVENT_BUS::unregister);
            server.discard();
        }
        assertTrue(seen.contains(RenderLevelStageEvent.Stage.AFTER_ENTITIES) && seen.contains(RenderLevelStageEvent.Stage.AFTER_LEVEL), seen.toString());
        assertTrue(seen.contains("hud"), seen.toString());
        // The drawn hound must be the client's own copy, a different object from the server entity
        // but found by the same id.
        assertTrue(hound instanceof HellHoundEntity && hound != server && seen.contains(hound), "the hound's copy was not drawn: " + hound);
        // One more tick lets the hound's removal reach the client level.
        Game.tick(1);
        assertNull(MC.level.getEntity(server.getId()), "the copy goes with the server's hound");
    }

    @Test
    void scrollLineTurnsTheWheelWhichSetsTheChantedHolyRayPower() {
        var storage = SkillAPI.getSkillsFrom(Game.HOST.player);
        var ray = HolyMagics.HOLY_RAY.get();
        // learnSkill returns true here only if the ray was not already known, so the cleanup's
        // forgetSkill does not remove a skill the player had.
        assertTrue(storage.learnSkill(ray));
        try {
            // The chant effect is put on the client player for 200 ticks, amplifier 10, so the
            // scroll goes to the chant wheel rather than the hotbar.
            MC.player.addEffect(new MobEffectInstance(NightmareMobEffects.HOLY_RAY_CHANT, 200, 10));
            int slot = MC.player.getInventory().selected;
            Game.type("scroll 1");
            // The power is read from the server player's skill instance, so the scroll has to have
            // reached the server.
            assertEquals(15, HolyRayMagic.power(storage.getSkill(ray).orElseThrow()));
            // An unchanged selected slot shows the scroll did not also move the hotbar.
            assertEquals(slot, MC.player.getInventory().selected, "the chant keeps the hotbar slot");
        } finally {
            MC.player.removeEffect(NightmareMobEffects.HOLY_RAY_CHANT);
            storage.forgetSkill(ray);
        }
    }

    @Test
    void anAbilityKeyHeldPastTheCastTimeFiresHolyCannonAtWhatDevLooksAt() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        var existence = TensuraStorages.getExistenceFrom(player);
        // Magicule and spiritron counts are saved so the finally block can put them back after the
        // cast spends them.
        double magicule = existence.getMagicule();
        int spiritrons = SpiritronHelper.currentSpiritrons(player);
        assertTrue(storage.learnSkill(Game.skill("holy_cannon")));
        Runnable restoreSlot = Game.slotRestorer();
        Zombie zombie = Game.zombie(0, 0);
        // The zombie stands 4 blocks ahead along Dev's look direction, at Dev's height, where the
        // beam should hit.
        Vec3 ahead = player.position().add(player.getLookAngle().scale(4));
        zombie.moveTo(ahead.x, player.getY(), ahead.z);
        try {
            // 20000 magicule and 1000 spiritrons are set so the cast can be paid; the spend check
            // below compares against 20000.
            existence.setMagicule(20000);
            SpiritronHelper.setCurrent(player, 1000);
            Game.type("slot 1 trnightmare:holy_cannon");
            Game.type("keydown key.tensura.ability_1");
            // 80 ticks of holding must pass with the zombie untouched; the beam fires only on the
            // keyup that follows.
            Game.tick(80);
            assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "nothing fires while the key is held");
            Game.type("keyup key.tensura.ability_1");
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the beam did not hit");
            assertTrue(existence.getMagicule() < 20000, "no magicule spent");
        } finally {
            zombie.discard();
            storage.forgetSkill(Game.skill("holy_cannon"));
            existence.setMagicule(magicule);
            SpiritronHelper.setCurrent(player, spiritrons);
            restoreSlot.run();
        }
    }

    @Test
    void anArmorySpearInHandReachesAZombieBeyondTheBareHandsReach() {
        var player = Game.HOST.player;
        ItemStack held = player.getMainHandItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(id("ironbound_spear"))));
        Zombie zombie = Game.zombie(0, 0);
        // The zombie is placed 4.2 blocks ahead, beyond the bare hand's reach, so only the spear's
        // added reach can land the hit.
        Vec3 ahead = player.position().add(player.getLookAngle().scale(4.2));
        zombie.moveTo(ahead.x, player.getY(), ahead.z);
        try {
            Game.tick(1); // the client sees the zombie and the reach the spear gives
            Game.type("key key.attack");
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the spear did not reach");
        } finally {
            zombie.discard();
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
    }

    @Test
    void useHeldDownEatsTheSoulInHandWhichStoresItsUltimateSkills() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        // Records whether this test taught Deal Maker, so the cleanup forgets it only in that
        // case.
        boolean learned = storage.learnSkill(UniqueSkills.DEAL_MAKER.get());
        ItemStack held = player.getMainHandItem();
        // A soul item holding one ultimate skill, holy_cannon, which eating it should hand to the
        // player's soul data.
        player.setItemInHand(InteractionHand.MAIN_HAND, SoulItem.createSoul(null, null, "Ghost", null, List.of(id("holy_cannon"))));
        SoulData soul = SoulCapabilityProvider.resolve(player);
        try {
            Game.type("keydown key.use");
            // The use key is held for 40 ticks, long enough to finish eating, before it is
            // released.
            Game.tick(40);
            Game.type("keyup key.use");
            assertTrue(soul.getUltimateSkills().contains(id("holy_cannon")), soul.getUltimateSkills().toString());
            assertTrue(player.getMainHandItem().isEmpty(), "the soul was not eaten");
        } finally {
            // Pops the stored skill if there is one and persists the soul data back onto the
            // player, so later tests start without it.
            if (soul.hasUltimateSkills()) soul.popUltimateSkill();
            soul.persist(player);
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            if (learned) storage.forgetSkill(UniqueSkills.DEAL_MAKER.get());
        }
    }

    @Test
    void sneakHeldDownReachesTheServerPlayerSoTheArtistKeyOpensItsGallery() {
        var storage = SkillAPI.getSkillsFrom(Game.HOST.player);
        assertTrue(storage.learnSkill(Game.skill("artist")));
        Runnable restoreSlot = Game.slotRestorer();
        try {
            // The artist skill goes into ability slot 1 in mode 2, the mode whose key opens the
            // gallery while sneaking.
            Game.type("slot 1 trnightmare:artist 2");
            Game.type("keydown key.sneak");
            // The held sneak key must reach the server player before the ability key is pressed,
            // since the server decides what the key opens.
            assertTrue(Game.HOST.player.isShiftKeyDown());
            Game.type("key key.tensura.ability_1");
            assertTrue(Game.HOST.player.containerMenu instanceof ArtistMenu, "the gallery did not open");
        } finally {
            Game.type("keyup key.sneak");
            // Closing the container from the client also closes the gallery menu on the server.
            MC.player.closeContainer();
            storage.forgetSkill(Game.skill("artist"));
            restoreSlot.run();
        }
        // Checked after the finally block: the keyup must clear sneaking on the server player too.
        assertFalse(Game.HOST.player.isShiftKeyDown());
    }

    @Test
    void scrollWithAnAbilityKeyDownGoesToThatSkillAndNotTheHotbar() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        assertTrue(storage.learnSkill(Game.skill("speedometer")));
        int slot = MC.player.getInventory().selected;
        Runnable restoreSlot = Game.slotRestorer();
        try {
            Game.type("slot 1 trnightmare:speedometer");
            // With the ability key held, the scroll goes to the speedometer; one step down leaves
            // it at 75 percent.
            Game.type("keydown key.tensura.ability_1");
            Game.type("scroll -1");
            Game.type("keyup key.tensura.ability_1");
            assertEquals(75, storage.getSkill(Game.skill("speedometer")).orElseThrow().getOrCreateTag().getInt("speedometer_percent"));
            assertEquals(slot, MC.player.getInventory().selected);
        } finally {
            storage.forgetSkill(Game.skill("speedometer"));
            // Removes any speedometer modifier left on the movement speed attribute, so later
            // tests move at normal speed.
            player.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(id("speedometer"));
            restoreSlot.run();
        }
    }

    @Test
    void hotbarAndDropKeysSelectAndDropWhileNoTimeStopLockBlocksInput() {
        var dev = Game.HOST.player;
        // Inventory, selected slot and nearby item entities are reset so the stone lands in slot 0
        // and the only drop found later is this test's.
        dev.getInventory().clearContent();
        MC.player.getInventory().selected = 0;
        Game.HOST.level.getEntitiesOfClass(ItemEntity.class, dev.getBoundingBox().inflate(3)).forEach(Entity::discard); // earlier drops
        try {
            Game.type("give Dev minecraft:stone 5"); // into slot 0, the one held
            // While the lock is in place, the hotbar key and the drop key must both do nothing:
            // slot 0 stays selected and the stack stays at 5.
            PacketDistributor.sendToPlayer(dev, new TimestopLockPacket(true, false, true, dev.position(), 100));
            Game.type("key key.hotbar.3");
            Game.type("key key.drop");
            assertEquals(0, MC.player.getInventory().selected);
            assertEquals(5, dev.getMainHandItem().getCount());
            // After unlocking, one drop key press drops a single stone, leaving 4 in hand.
            PacketDistributor.sendToPlayer(dev, TimestopLockPacket.unlock());
            Game.type("key key.drop");
            assertEquals(4, dev.getMainHandItem().getCount());
            Game.tick(30); // the dropped stone slows down beside Dev, not yet picked up
            // The drop is looked for within 3 blocks of Dev after 30 ticks and must hold exactly 1
            // stone.
            ItemEntity dropped = Game.HOST.level.getEntitiesOfClass(ItemEntity.class, dev.getBoundingBox().inflate(3)).getFirst();
            assertEquals(1, dropped.getItem().getCount());
            dropped.discard();
            Game.type("key key.hotbar.3");
            // key.hotbar.3 selects index 2, and the change must show on both the client and the
            // server player.
            assertEquals(2, MC.player.getInventory().selected);
            assertEquals(2, dev.getInventory().selected);
            // A Noble Phantasm's toss is refused: it never enters the world.
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(id("noble_phantasm_balmung"))));
            Game.type("key key.drop");
            // No item entity may be near Dev after the drop key, since the phantasm's toss is
            // refused.
            assertTrue(Game.HOST.level.getEntitiesOfClass(ItemEntity.class, dev.getBoundingBox().inflate(3)).isEmpty());
        } finally {
            PacketDistributor.sendToPlayer(dev, TimestopLockPacket.unlock());
            dev.getInventory().clearContent();
            MC.player.getInventory().selected = 0;
            Game.tick(1);
        }
    }

    @Test
    void aWideFanPicksAndLightsItsLastSectorUnderTheMouse() {
        RadialRing fan = RadialRing.fan(40, 80, -90.0F, 12, 24.0F); // 288 degrees
        // Both pick and sector map the angle of the last sector back to index 11, the far end of
        // the 12 × 24 = 288 degree fan.
        assertEquals(11, fan.pick(fan.angle(11)));
        assertEquals(11, fan.sector(fan.angle(11)));
    }

    @Test
    void aFirstPersonClipOnTheMainArmLeavesTheOffHandUnturned() {
        var dev = Game.HOST.player;
        dev.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.STONE));
        List<Matrix4f> offHand = new ArrayList<>();
        // Copies each off-hand pose matrix as it is drawn, because the pose stack is reused after
        // the event.
        Consumer<RenderHandEvent> seen = event -> {
            if (event.getHand() == InteractionHand.OFF_HAND) offHand.add(new Matrix4f(event.getPoseStack().last().pose()));
        };
        // LOWEST priority makes the listener see the pose after other listeners have had their
        // turn.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, seen);
        try {
            Game.tick(1); // the client sees the stone in the off hand
            PlayerClipAnimator.play(MC.player.getId(), "swallow_catch", MC.level.getGameTime(), 0); // its only arm track is the right, main arm
            // Poses recorded before the clip started are dropped, so only frames drawn during the
            // clip are checked.
            offHand.clear();
            Game.tick(2);
            assertFalse(offHand.isEmpty(), "the off hand was not drawn");
            // Each off-hand pose must equal the identity matrix within 1e-5, meaning the clip left
            // that arm untransformed.
            offHand.forEach(pose -> assertTrue(pose.equals(new Matrix4f(), 1e-5f), "the off hand is turned: " + pose));
        } finally {
            NeoForge.EVENT_BUS.unregister(seen);
            // Stops the clip on the client player, whatever it is, so later tests draw the arms
            // unanimated.
            PlayerClipAnimator.stop(MC.player.getId(), null);
            dev.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }
    }
}
