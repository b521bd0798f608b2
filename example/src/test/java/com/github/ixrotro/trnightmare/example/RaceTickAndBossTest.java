package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.entity.demon.DerieriEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossRimuruDemonLordEntity;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/**
 * The race tick as ManasCore runs it, the Rimuru demon lord eating what is shot at it and showing its boss bar, and
 * Derieri's line as she shifts.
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
            Game.tick(1);
            assertEquals(NightmareRaces.SALAMANDER, RaceAPI.getRaceFrom(dev).getRace().orElseThrow().getRaceId());
        } finally {
            dev.clearFire();
            dev.removeAllEffects();
            restore.run();
        }
    }

    @Test
    void anArrowMeetingTheRimuruBossIsEatenAsACharge() {
        Game.type("summon trnightmare:sentient_boss_rimuru_demon_lord ~ ~ ~5");
        ServerPlayer dev = Game.HOST.player;
        var boss = Game.HOST.level.getEntitiesOfClass(TrSentientBossRimuruDemonLordEntity.class, dev.getBoundingBox().inflate(8), e -> true).getFirst();
        try {
            Arrow arrow = new Arrow(Game.HOST.level, dev, new ItemStack(Items.ARROW), ItemStack.EMPTY);
            arrow.moveTo(boss.getX(), boss.getY() + 1, boss.getZ() - 2);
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
            assertTrue(Game.printed(() -> Game.tick(3)).contains("trnightmare.derieri.unbound"), "the Unbound line is not said");
        } finally {
            boss.discard();
        }
    }
}
