/*
 * Runs the mod's own mechanics on the shared host and checks their results. The warden skill
 * imprisons a player and frees them on the caster's death, and a soul deal's attribute modifier
 * goes when the deal expires. Held items gain engravings or lose temporary ones per tick, the
 * intangible effect blocks a kill, and two abilities keep to their magicule and count limits. Each
 * test saves what it changes on the host player, its config or the world, and restores it in a
 * finally block, so the tests can run in any order against one server.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.config.deal.DealConfig;
import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.feature.golemancy.EarthGolemEntity;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.world.DealWorldData;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.projectile.magic.BlackFlameBallProjectile;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The mod's own code: the warden's release, deal expiry, the engravings' data, Intangible. */
class WardenDealsAndEngravingsTest {

    @Test
    void theWardensDeathFreesThePrisonerToTheSavedSpot() {
        ServerPlayer dev = Game.HOST.player, alex = Game.HOST.login("Alex");
        // The first ability slot is kept, since the slot command below overwrites it; the finally
        // block writes back its skill and mode.
        var slot = TensuraStorages.getAbilityFrom(dev).getAbilitySlot(0);
        Vec3 devAt = dev.position();
        try {
            Game.type("learn trnightmare:the_warden");
            Game.type("slot 1 trnightmare:the_warden 2");
            // Three blocks along Dev's line of sight, lowered by Alex's eye height so that Alex's
            // eyes, not feet, sit on that line and the skill's aim meets Alex.
            Vec3 front = dev.getEyePosition().add(dev.getLookAngle().scale(3)).subtract(0, alex.getEyeHeight(), 0);
            alex.moveTo(front.x, front.y, front.z, 0, 0);
            Game.type("key key.tensura.ability_1");
            Game.tick(101);
            assertTrue(NightmareDimensions.isPrisonRealm(alex.level()));
            // Copied before Dev dies so the return spot can be compared after the release; the
            // WardenReturn keys hold the dimension and coordinates Alex is sent back to.
            CompoundTag saved = alex.getPersistentData().copy();
            assertTrue(Game.type("kill Dev").contains("trnightmare.skill.warden.freed"));
            assertEquals(saved.getString("WardenReturnDim"), alex.level().dimension().location().toString());
            assertEquals(new Vec3(saved.getDouble("WardenReturnX"), saved.getDouble("WardenReturnY"), saved.getDouble("WardenReturnZ")), alex.position());
        } finally {
            // Killing Dev leaves a dead player, so respawn comes first and the restored state goes
            // onto Game.HOST.player read afresh rather than onto the old dev reference.
            Game.type("respawn");
            ServerPlayer back = Game.HOST.player;
            back.moveTo(devAt.x, devAt.y, devAt.z);
            SkillAPI.getSkillsFrom(back).forgetSkill(Game.skill("the_warden"));
            TensuraStorages.getAbilityFrom(back).setAbilitySlot(0, slot.getSkill(), slot.getMode());
            TensuraStorages.getAbilityFrom(back).markDirty();
            Game.HOST.logout(alex);
        }
    }

    @Test
    void aDealPastItsDurationExpiresAtTheNextCheckAndItsModifierGoes() throws InterruptedException {
        DealConfig config = ConfigRegistry.getConfig(DealConfig.class);
        int interval = config.purgeCheckIntervalSeconds;
        // One second between purge checks, so the 1 s deal below is seen as expired soon after it
        // ends; the old interval is put back in finally.
        config.purgeCheckIntervalSeconds = 1;
        ServerPlayer lord = Game.HOST.login("LeaseLord"), bound = Game.HOST.login("Leased");
        try {
            SkillAPI.getSkillsFrom(lord).learnSkill(UltimateSkills.PAZUZU.get());
            DealWorldData data = DealWorldData.get(Game.HOST.level);
            // Marks Leased's soul forfeit and lets LeaseLord claim it, so the souldeal command run
            // as LeaseLord has a claimed soul to act on.
            data.markSoulForfeit(bound.getUUID(), UUID.randomUUID());
            DealManager.claimSoul(Game.HOST.level, lord.getUUID(), bound.getUUID());
            ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
            // The page holds the deal's terms: 1 s long, adding 40 percent to max health.
            book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("Lease"), "LeaseLord", 0,
                    List.of(Filterable.passThrough(Component.literal("{title:\"Lease\",duration:\"1s\",receive_components:"
                            + "[{type:\"attribute\",attribute_id:\"minecraft:generic.max_health\",percentage:40}]}"))), true));
            lord.setItemInHand(InteractionHand.MAIN_HAND, book);
            Game.type("as LeaseLord trnightmare souldeal Leased");
            DealWorldData.DealEntry deal = data.getPlayerDeals(bound.getUUID()).getFirst();
            // The 40 percent modifier on the base 20 health: 20 × 1.4 = 28.
            assertEquals(28.0, bound.getAttributeValue(Attributes.MAX_HEALTH), 1e-6);
            // Waits in real time, not ticks, past both the 1 s duration and the 1 s check
            // interval; the one tick after it lets the check run.
            Thread.sleep(2100);
            Game.tick(1);
            assertEquals("expired", data.getDeal(deal.dealUuid()).status());
            // Back to the base 20 once the expired deal's modifier is removed.
            assertEquals(20.0, bound.getAttributeValue(Attributes.MAX_HEALTH), 1e-6);
        } finally {
            config.purgeCheckIntervalSeconds = interval;
            Game.HOST.logout(lord);
            Game.HOST.logout(bound);
        }
    }

    @Test
    void aGenesisGradeItemHeldForATickIsEngravedWithGenesisGuard() {
        ServerPlayer dev = Game.HOST.player;
        ItemStack held = dev.getMainHandItem();
        try {
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NightmareTools.THE_WORLD_SWORD.get()));
            // One tick with the sword held is enough for the grade check to add Genesis Guard.
            Game.tick(1);
            assertTrue(EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.GENESIS_GUARD, dev.getMainHandItem()) > 0);
        } finally {
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
    }

    @Test
    void aGodlyEngravedSwordHeldForATickIsUnbreakable() {
        ServerPlayer dev = Game.HOST.player;
        ItemStack held = dev.getMainHandItem();
        try {
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
            // The enchant command acts on Dev's main-hand item, the sword just placed there.
            Game.type("enchant Dev trnightmare:godly");
            Game.tick(1);
            assertTrue(dev.getMainHandItem().has(DataComponents.UNBREAKABLE));
        } finally {
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
    }

    @Test
    void aTemporaryEngravingCountsDownOncePerTick() {
        ServerPlayer dev = Game.HOST.player;
        ItemStack held = dev.getMainHandItem();
        try {
            CompoundTag tag = new CompoundTag();
            tag.putString("TemporaryEngraving", "enchantment.trnightmare.justice");
            tag.putInt("TemporaryEngravingTicks", 10);
            ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
            sword.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            dev.setItemInHand(InteractionHand.MAIN_HAND, sword);
            // After exactly one tick the counter set to 10 must read 9, so it drops by one each
            // tick and no faster.
            Game.tick(1);
            assertEquals(9, dev.getMainHandItem().get(DataComponents.CUSTOM_DATA).copyTag().getInt("TemporaryEngravingTicks"));
        } finally {
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
    }

    @Test
    void intangibleCancelsAHit() {
        Game.type("effect give Dev trnightmare:intangible 60");
        try {
            // The kill command's output carries the effect's message and the player lives, so the
            // effect stopped the command's damage.
            assertTrue(Game.type("kill Dev").contains("You are intangible!"));
            assertTrue(Game.HOST.player.isAlive());
        } finally {
            Game.type("effect clear Dev");
        }
    }

    @Test
    void hellblazesBallIsRefusedShortOfMagiculeAndToggledAPaidHitBurns() {
        ServerPlayer dev = Game.HOST.player;
        // Both return runnables that undo the race and slot changes the commands below make; they
        // run last in finally.
        Runnable restore = Game.raceRestorer(), restoreSlot = Game.slotRestorer();
        var existence = TensuraStorages.getExistenceFrom(dev);
        double magicule = existence.getMagicule();
        Zombie zombie = Game.zombie(1, 0);
        try {
            Game.type("learn trnightmare:hellblaze");
            Game.type("slot 1 trnightmare:hellblaze 1");
            existence.setMagicule(30); // under the check's 50
            Game.type("key key.tensura.ability_1");
            // No black flame ball within 64 blocks and the magicule still at 30 show the cast was
            // refused before any cost was taken.
            assertTrue(Game.HOST.level.getEntitiesOfClass(BlackFlameBallProjectile.class, dev.getBoundingBox().inflate(64)).isEmpty());
            assertEquals(30, existence.getMagicule(), 1e-6);
            Game.type("race trnightmare:axolotl"); // toggling needs a race
            Game.type("toggle trnightmare:hellblaze");
            // Enough for a paid hit; the check after the attack expects exactly 50 taken, 1000 −
            // 50 = 950.
            existence.setMagicule(1000);
            dev.attack(zombie);
            assertTrue(zombie.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN)));
            assertEquals(950, existence.getMagicule(), 1e-6);
        } finally {
            zombie.discard();
            Game.HOST.level.getEntitiesOfClass(BlackFlameBallProjectile.class, dev.getBoundingBox().inflate(64)).forEach(Entity::discard);
            existence.setMagicule(magicule);
            restoreSlot.run();
            restore.run();
        }
    }

    @Test
    void animateEarthPastItsCapCrumblesTheOldestGolem() {
        ServerPlayer dev = Game.HOST.player;
        Runnable restore = Game.raceRestorer(), restoreSlot = Game.slotRestorer();
        var existence = TensuraStorages.getExistenceFrom(dev);
        double magicule = existence.getMagicule();
        // The old cap is kept so finally can restore it; the test lowers it to 2 so a third golem
        // goes over it.
        int max = GolemancyConfig.get().animateEarthMax;
        float pitch = dev.getXRot(), yaw = dev.getYRot();
        GolemancyConfig.get().animateEarthMax = 2;
        try {
            Game.type("learn trnightmare:animate_earth");
            Game.type("slot 1 trnightmare:animate_earth");
            existence.setMagicule(10000);
            dev.setXRot(30); // the ground a few blocks ahead, each cast in another direction
            List<EarthGolemEntity> made = new ArrayList<>();
            // Three casts at yaws 0, 120 and 240 put each golem on different ground. The filter
            // adds only golems not already in made, so the list keeps cast order and its first
            // entry is the oldest.
            for (int turn : new int[] {0, 120, 240}) {
                dev.setYRot(turn);
                Game.type("keydown key.tensura.ability_1");
                Game.tick(25); // the 1 s cast
                Game.type("keyup key.tensura.ability_1");
                Game.tick(80); // the 4 s cooldown
                made.addAll(Game.HOST.level.getEntitiesOfClass(EarthGolemEntity.class, dev.getBoundingBox().inflate(64), g -> !made.contains(g)));
            }
            assertEquals(3, made.size());
            // With a cap of 2 the third golem crumbles the oldest, so only the first is dead and
            // the later two live.
            assertFalse(made.get(0).isAlive());
            assertTrue(made.get(1).isAlive() && made.get(2).isAlive());
        } finally {
            GolemancyConfig.get().animateEarthMax = max;
            // Discards every golem still within 64 blocks so none stays in the way of the next
            // test.
            Game.HOST.level.getEntitiesOfClass(EarthGolemEntity.class, dev.getBoundingBox().inflate(64)).forEach(Entity::discard);
            dev.setXRot(pitch);
            dev.setYRot(yaw);
            existence.setMagicule(magicule);
            restoreSlot.run();
            restore.run();
        }
    }
}
