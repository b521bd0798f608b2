package com.github.ixrotro.trnightmare.example;

import static com.github.ixrotro.trnightmare.example.Game.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A player's attack group: the attack key's hit, with its knockback and the mod's AttackEntityEvent listeners. */
class AttackEventsTest {
    @Test
    void theAttackKeyPushesAZombieAwayFartherWithGideonWhoseShockStrikesAMobAround() {
        var dev = Game.HOST.player;
        ItemStack held = dev.getMainHandItem();
        Vec3 at = dev.position(), look = dev.getLookAngle();
        List<Zombie> summoned = new ArrayList<>();
        try {
            Zombie bare = ahead(summoned, 20);
            double barePush = pushedBy(bare);
            bare.discard();

            // War Hammer Gideon (attack knockback 2) hits a zombie that outlasts its damage; its charged hit's
            // shock (SacredTreasures' AttackEntityEvent listener) strikes another zombie 4 blocks aside, beyond the sweep.
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(id("war_hammer_gideon"))));
            Zombie hammered = ahead(summoned, 1000);
            Zombie aside = Game.zombie(0, 0);
            summoned.add(aside);
            aside.moveTo(hammered.getX() - look.z * 4, hammered.getY(), hammered.getZ() + look.x * 4);
            toughen(aside, 1000);
            Game.tick(30); // the slow hammer charges to full strength
            double hammerPush = pushedBy(hammered);
            assertTrue(hammerPush > barePush + 1, "the hammer pushed " + hammerPush + ", the bare hand " + barePush);
            assertEquals(1000 - 42.5, aside.getHealth(), 5, "the shock did not strike the zombie aside");
        } finally {
            summoned.forEach(Entity::discard);
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            dev.teleportTo(at.x, at.y, at.z);
            Game.tick(1);
        }
    }

    @Test
    void nodensTheWorldAddsItsFullHundredOnTopOfTheRegularHit() {
        var dev = Game.HOST.player;
        ItemStack held = dev.getMainHandItem();
        Vec3 at = dev.position();
        List<Zombie> summoned = new ArrayList<>();
        try {
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(id("nodens_the_world"))));
            Zombie struck = ahead(summoned, 10000);
            Game.tick(30); // a full-strength swing
            double regular = dev.getAttributeValue(Attributes.ATTACK_DAMAGE);
            Game.type("key key.attack");
            float taken = 10000 - struck.getHealth();
            // The zombie's armour trims both a little; without the bonus it takes about the regular hit alone.
            assertTrue(taken > regular + 50, "the zombie took " + taken + " from a regular hit of " + regular);
        } finally {
            summoned.forEach(Entity::discard);
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            dev.teleportTo(at.x, at.y, at.z);
            Game.tick(1);
        }
    }

    @Test
    void nodensScytheHealsDevBelowFullHealthByHalfOfItsHit() {
        var dev = Game.HOST.player;
        ItemStack held = dev.getMainHandItem();
        Vec3 at = dev.position();
        List<Zombie> summoned = new ArrayList<>();
        try {
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(id("nodens_scythe"))));
            ahead(summoned, 10000);
            Game.tick(30); // a full-strength swing
            dev.setHealth(dev.getMaxHealth() / 2);
            Game.type("key key.attack");
            assertTrue(dev.getHealth() > dev.getMaxHealth() / 2 + 1, "Dev's health stayed at " + dev.getHealth());
        } finally {
            summoned.forEach(Entity::discard);
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            dev.setHealth(dev.getMaxHealth());
            dev.teleportTo(at.x, at.y, at.z);
            Game.tick(1);
        }
    }

    /** A zombie with that health 2 blocks ahead of Dev, where Dev looks. */
    private static Zombie ahead(List<Zombie> summoned, float health) {
        var dev = Game.HOST.player;
        Vec3 ahead = dev.position().add(dev.getLookAngle().scale(2));
        Zombie zombie = Game.zombie(0, 0);
        summoned.add(zombie);
        zombie.moveTo(ahead.x, dev.getY(), ahead.z);
        toughen(zombie, health);
        Game.tick(1); // the client sees it
        return zombie;
    }

    private static void toughen(Zombie zombie, float health) {
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        zombie.setHealth(health);
    }

    /** How much farther from Dev the zombie is after Dev's attack key. */
    private static double pushedBy(Zombie zombie) {
        double before = zombie.distanceTo(Game.HOST.player);
        Game.type("key key.attack");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the attack did not hit");
        return zombie.distanceTo(Game.HOST.player) - before;
    }
}
