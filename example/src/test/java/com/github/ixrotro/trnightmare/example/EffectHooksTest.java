/*
 * Each test gives an effect by command or through a skill, ticks the server and checks what the
 * effect's hooks changed: attribute modifiers on add and removal, magicule at the end, and a
 * duration, absorption or health after a hit. Effects given for 1 second (20 ticks) are ticked 25
 * so they have surely run out before the removal checks. Tests that change skills, stats, time or
 * effects undo them in finally.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.effect.NecroticEffect;
import com.github.ixrotro.trnightmare.event.GabrielGameplayHandler;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** An effect's start and end and an effect on its bearer's hits: Tensura's and the game's hooks reached through adding, removal and damage. */
class EffectHooksTest {

    @Test
    void necroticsEndTakesOffItsRegenerationModifier() {
        var regen = Game.HOST.player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        // The modifier is checked before any tick, so it is set when the effect is added.
        Game.type("effect give Dev trnightmare:necrotic 1");
        assertNotNull(regen.getModifier(NecroticEffect.MAGICULE_REGEN_DEBUFF));
        Game.tick(25); // it runs out
        assertFalse(Game.HOST.player.hasEffect(NightmareMobEffects.NECROTIC));
        assertNull(regen.getModifier(NecroticEffect.MAGICULE_REGEN_DEBUFF), "the magicule regeneration stays cut");
    }

    @Test
    void couragesEndTakesOffItsDamageAndArmorModifiers() {
        var dev = Game.HOST.player;
        var damage = dev.getAttribute(Attributes.ATTACK_DAMAGE);
        var armor = dev.getAttribute(Attributes.ARMOR);
        Game.type("effect give Dev trnightmare:courage 1");
        // Courage's damage modifier is looked for only after 2 ticks.
        Game.tick(2);
        assertNotNull(damage.getModifier(Game.id("courage_damage")));
        Game.tick(25); // it runs out
        assertFalse(dev.hasEffect(NightmareMobEffects.COURAGE));
        assertNull(damage.getModifier(Game.id("courage_damage")), "the damage bonus stays");
        assertNull(armor.getModifier(Game.id("courage_armor")), "the armor bonus stays");
    }

    @Test
    void determinedsEndShrinksMagiculeBackUnderTheMax() {
        var dev = Game.HOST.player;
        var max = dev.getAttribute(TensuraAttributes.MAX_MAGICULE);
        double baseBefore = max.getBaseValue(), magiculeBefore = TensuraStorages.getExistenceFrom(dev).getMagicule();
        try {
            // Max magicule is set to 900 and current magicule to 300, giving fixed numbers to
            // trace.
            Game.type("trnightmare qol stats existence set max_magicule 900");
            Game.type("trnightmare qol stats existence set magicule 300");
            Game.type("effect give Dev trnightmare:determined 1 1");
            // The effect raises magicule to 2700, three times the 900 max.
            assertEquals(2700, TensuraStorages.getExistenceFrom(dev).getMagicule(), 1e-6);
            Game.tick(25); // it runs out
            // After it ends the max is back to 900 and magicule is cut down to that max.
            assertEquals(900, EnergyHelper.getMaxMagicule(dev), 1e-6);
            assertEquals(900, TensuraStorages.getExistenceFrom(dev).getMagicule(), 1e-6);
        } finally {
            // Base value and magicule are restored separately, since each was set by its own
            // command.
            max.setBaseValue(baseBefore);
            TensuraStorages.getExistenceFrom(dev).setMagicule(magiculeBefore);
        }
    }

    @Test
    void arroganceIsRenewedByItsBearersHit() {
        var dev = Game.HOST.player;
        // A point 2 blocks along Dev's look, where the zombie is put at Dev's height so the attack
        // key hits it.
        Vec3 ahead = dev.position().add(dev.getLookAngle().scale(2));
        Zombie zombie = Game.zombie(0, 0);
        try {
            zombie.moveTo(ahead.x, dev.getY(), ahead.z);
            // 1000 health keeps the hit from killing it, so its health can show the hit landed.
            zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
            zombie.setHealth(1000);
            Game.type("effect give Dev trnightmare:arrogance 15");
            Game.tick(30); // full attack strength
            Game.type("key key.attack");
            // Given for 15 seconds (300 ticks) and ticked 30, about 270 ticks would be left
            // without a renewal, far under the 590 checked next.
            assertTrue(zombie.getHealth() < 1000, "the attack did not hit");
            // each hit adds 60 ticks with a floor of 600
            assertTrue(dev.getEffect(NightmareMobEffects.ARROGANCE).getDuration() >= 590, "Arrogance was not renewed");
        } finally {
            Game.type("effect clear Dev");
            zombie.discard();
        }
    }

    @Test
    void sunshineGraceByDayGivesAbsorptionThatAHitSpendsFirst() {
        var dev = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(dev);
        long time = Game.HOST.level.getDayTime();
        storage.learnSkill(Game.skill("sunshine2"));
        try {
            // Day time 1000 falls in the day, when the grace gives its absorption.
            Game.HOST.level.setDayTime(1000);
            Game.type("toggle trnightmare:sunshine2");
            Game.tick(20); // and any earlier hit's invulnerability is over
            assertEquals(4, dev.getAbsorptionAmount(), 1e-6, "Absorption I gave no absorption");
            float health = dev.getHealth();
            // A 2-point hit is less than the 4 points of absorption, so absorption drops and
            // health stays as it was.
            dev.hurt(dev.damageSources().generic(), 2);
            assertTrue(dev.getAbsorptionAmount() < 4, "the hit did not spend absorption");
            assertEquals(health, dev.getHealth(), 1e-6);
        } finally {
            storage.forgetSkill(Game.skill("sunshine2"));
            Game.type("effect clear Dev");
            // The day time is restored after the skill is forgotten and its effects cleared.
            Game.HOST.level.setDayTime(time);
        }
    }

    @Test
    void ultimateShieldsEndTakesOffItsDamageAndArmourModifiers() {
        var dev = Game.HOST.player;
        Game.type("effect give Dev trnightmare:ultimate_shield 1");
        Game.tick(2); // the shield sets its modifiers on each tick
        assertNotNull(dev.getAttribute(Attributes.ARMOR).getModifier(Game.id("ultimate_shield_armor")));
        Game.tick(25); // it runs out
        assertFalse(dev.hasEffect(NightmareMobEffects.ULTIMATE_SHIELD));
        // The damage modifier is checked as well as the armour one, though only the armour one was
        // seen while the shield was on.
        assertNull(dev.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(Game.id("ultimate_shield_damage")), "the damage bonus stays");
        assertNull(dev.getAttribute(Attributes.ARMOR).getModifier(Game.id("ultimate_shield_armor")), "the armour bonus stays");
    }

    @Test
    void zoneRaisesAttackDamageByItsShareOfTheBase() {
        var damage = Game.HOST.player.getAttribute(Attributes.ATTACK_DAMAGE);
        try {
            // Zone at amplifier 1 for 5 seconds; its modifier is checked right away, with no tick.
            Game.type("effect give Dev trnightmare:zone 5 1");
            assertNotNull(damage.getModifier(Game.id("flash_zone")), "Zone gives no attack bonus");
            // The bonus for amplifier 1 is 1.4.
            assertEquals(1.4, damage.getModifier(Game.id("flash_zone")).amount(), 1e-6);
        } finally {
            Game.type("effect clear Dev");
        }
    }

    @Test
    void heatDeathsColdHitStillLeavesOneHealthInAnEternalZone() {
        var dev = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(dev);
        storage.learnSkill(Game.skill("gabriel"));
        Zombie zombie = Game.zombie(2, 0);
        try {
            // Setting the flag on the skill's tag marks the eternal zone active without toggling
            // it.
            storage.getSkill(Game.skill("gabriel")).orElseThrow().getOrCreateTag().putBoolean(GabrielGameplayHandler.TAG_ETERNAL_ACTIVE, true);
            zombie.addEffect(new MobEffectInstance(NightmareMobEffects.GABRIEL_HEAT_DEATH, 600));
            zombie.setHealth(10);
            // Plain 8 damage from 10 would leave 2; the check for exactly 1 expects the cold hit
            // to go further and the zone to stop it at 1.
            zombie.hurt(dev.damageSources().source(TensuraDamageTypes.ICE_ELEMENTAL, dev), 8);
            assertEquals(1, zombie.getHealth(), 1e-6, "Heat Death's cold hit went past the zone's floor of 1 health");
        } finally {
            zombie.discard();
            storage.forgetSkill(Game.skill("gabriel"));
        }
    }
}
