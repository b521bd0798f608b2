/*
 * Runs the server tick and checks race and boss behaviour that only shows while ticking: an
 * axolotl turning salamander, the Rimuru demon lord eating an arrow and showing its boss bar,
 * Derieri's line on entering a stage, and how far Fraudrin's spear thrust reaches. Bosses are
 * summoned by command 5 blocks along z from the host, found again by a class search in a box
 * around the player, and discarded in finally. Private members of the boss classes are reached
 * through reflection.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.config.mob.FraudrinConfig;
import com.github.ixrotro.trnightmare.entity.demon.DerieriEntity;
import com.github.ixrotro.trnightmare.entity.demon.FraudrinEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossRimuruDemonLordEntity;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The race tick as ManasCore runs it, the Rimuru demon lord eating what is shot at it and showing its boss bar,
 * Derieri's line as she shifts, and Fraudrin's spear thrust.
 */
class RaceTickAndBossTest {

    @Test
    void aPoisonedBurningAxolotlTurnsSalamanderThroughItsRaceTick() {
        ServerPlayer dev = Game.HOST.player;
        Runnable restore = Game.raceRestorer();
        try {
            RaceAPI.getRaceFrom(dev).setRace(RaceAPI.getRaceRegistry().get(NightmareRaces.AXOLOTL), false);
            dev.addEffect(new MobEffectInstance(MobEffects.POISON, 100));
            dev.igniteForSeconds(5);
            // One tick is all that runs, so the race must already be Salamander when that tick
            // ends.
            Game.tick(1);
            assertEquals(NightmareRaces.SALAMANDER, RaceAPI.getRaceFrom(dev).getRace().orElseThrow().getRaceId());
        } finally {
            // Fire and effects are cleared before the race is restored, so neither carries into
            // later tests on the host.
            dev.clearFire();
            dev.removeAllEffects();
            restore.run();
        }
    }

    @Test
    void anArrowMeetingTheRimuruBossIsEatenAsACharge() {
        Game.type("summon trnightmare:sentient_boss_rimuru_demon_lord ~ ~ ~5");
        ServerPlayer dev = Game.HOST.player;
        // The search box is the player's box grown by 8 blocks each way, enough to hold the boss
        // summoned 5 blocks away; getFirst throws if nothing was found.
        var boss = Game.HOST.level.getEntitiesOfClass(TrSentientBossRimuruDemonLordEntity.class, dev.getBoundingBox().inflate(8), e -> true).getFirst();
        try {
            Arrow arrow = new Arrow(Game.HOST.level, dev, new ItemStack(Items.ARROW), ItemStack.EMPTY);
            // The arrow starts 2 blocks short of the boss on z and 1 block above its feet.
            arrow.moveTo(boss.getX(), boss.getY() + 1, boss.getZ() - 2);
            // At 1.5 blocks a tick along +z, the arrow covers the 2-block gap within two ticks;
            // running three ticks leaves a margin before the charge is counted.
            arrow.setDeltaMovement(0, 0, 1.5);
            Game.HOST.level.addFreshEntity(arrow);
            Game.tick(3);
            assertEquals(1, boss.charges());
            assertTrue(arrow.isRemoved());
        } finally {
            boss.discard();
        }
    }

    @Test
    void theRimuruBossShowsItsBarAfterItsFirstTick() throws ReflectiveOperationException {
        Game.type("summon trnightmare:sentient_boss_rimuru_demon_lord ~ ~ ~5");
        ServerPlayer dev = Game.HOST.player;
        var boss = Game.HOST.level.getEntitiesOfClass(TrSentientBossRimuruDemonLordEntity.class, dev.getBoundingBox().inflate(8), e -> true).getFirst();
        try {
            Game.tick(1);
            // bossBar is looked up on the abstract base class because getDeclaredMethod does not
            // search superclasses, and setAccessible lets the test call it despite its access
            // modifier.
            var bar = AbstractTrNightmareSentientBossEntity.class.getDeclaredMethod("bossBar");
            bar.setAccessible(true);
            assertTrue(((ServerBossEvent) bar.invoke(boss)).isVisible());
        } finally {
            boss.discard();
        }
    }

    @Test
    void derieriSaysHerUnboundLineAsSheShifts() {
        Game.type("summon trnightmare:derieri ~ ~ ~5");
        ServerPlayer dev = Game.HOST.player;
        var boss = Game.HOST.level.getEntitiesOfClass(DerieriEntity.class, dev.getBoundingBox().inflate(8), e -> true).getFirst();
        try {
            boss.enterBossStage(1);
            // Game.printed collects what is printed while three ticks run, and the line is matched
            // by its translation key.
            assertTrue(Game.printed(() -> Game.tick(3)).contains("trnightmare.derieri.unbound"), "the Unbound line is not said");
        } finally {
            boss.discard();
        }
    }

    @Test
    void fraudrinsSpearHitsAFoeThatComesOnItsLineAfterTheFirstThrustTick() throws ReflectiveOperationException {
        Game.type("summon trnightmare:fraudrin ~ ~ ~5");
        ServerPlayer dev = Game.HOST.player;
        var boss = Game.HOST.level.getEntitiesOfClass(FraudrinEntity.class, dev.getBoundingBox().inflate(8), e -> true).getFirst();
        // The zombie is made before the try so finally can discard it along with the boss.
        Zombie zombie = Game.zombie(0, 0);
        try {
            var begin = FraudrinEntity.class.getDeclaredMethod("begin", int.class);
            begin.setAccessible(true);
            // The spear action is started directly through the private begin method, with the
            // action's public constant as the argument.
            begin.invoke(boss, FraudrinEntity.SPEAR);
            while (boss.actionAge(0) < FraudrinEntity.SPEAR_HIT - 1) Game.tick(1);
            // Inside the thrust's search box but just past the blade's tip on the first thrust tick.
            Vec3 tip = boss.position().add(boss.forward().scale(boss.getBbWidth() * 0.5 + FraudrinConfig.get().spearLength + 1));
            // The zombie stands one block past the blade's reach, measured from the boss's centre
            // along its facing: half its width plus the spear length plus 1.
            zombie.moveTo(tip.x, boss.getY() + 1, tip.z);
            Game.tick(1);
            // Full health after this tick shows the first thrust tick does not strike beyond the
            // tip.
            assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "struck past the tip");
            // Half the width plus 4 puts the zombie 4 blocks beyond the boss's front edge, where
            // the next thrust tick is expected to hit.
            Vec3 near = boss.position().add(boss.forward().scale(boss.getBbWidth() * 0.5 + 4));
            zombie.moveTo(near.x, boss.getY() + 1, near.z);
            Game.tick(1);
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the next thrust tick did not hit");
        } finally {
            boss.discard();
            zombie.discard();
        }
    }
}
