/*
 * Holds tunable values for the Great Tomb magic school: School carries rules that span every
 * spell, such as learning requirements and a chant-time reduction from a staff, and each other
 * section holds one spell's cast time, cost, cooldown and effect numbers. get() hands back
 * whatever the registry holds for this class, with no default object put in its place. Cooldowns
 * are in seconds while chant, delay and duration values are in ticks, 20 to a second.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareGreatTombMagicConfig extends SplitSkillConfig {

    @Override
    public String getFileName() {
        return "nightmare/ability/magic/great_tomb";
    }

    /**
     * Returns the registry result directly, so callers see exactly what the registry yields for
     * this class.
     */
    public static NightmareGreatTombMagicConfig get() {
        return ConfigRegistry.getConfig(NightmareGreatTombMagicConfig.class);
    }

    /**
     * Every section is created eagerly, so a new instance starts with all the defaults below
     * filled in.
     */
    public School School = new School();
    public ChainDragonLightning ChainDragonLightning = new ChainDragonLightning();
    public GraspHeart GraspHeart = new GraspHeart();
    public RealitySlash RealitySlash = new RealitySlash();
    public GoalOfAllLife GoalOfAllLife = new GoalOfAllLife();
    public FallenDown FallenDown = new FallenDown();

    /**
     * staffCastReduction removes a fraction of chant time, so Fallen Down's 600-tick chant becomes
     * 480 ticks (24 s instead of 30 s) with the default 0.2.
     */
    public static class School extends ManasSubConfig {
        @Comment("Chant time removed while holding the Staff of Ainz Ooal Gown. 0.2 is 20% faster.")
        public double staffCastReduction = 0.2;
        @Comment("Whether Reality Slash and The Goal of All Life Is Death need Necronomicon or an undead race to learn.")
        public boolean tenthTierNeedsUndead = true;
        @Comment("Whether Fallen Down needs a True Hero or True Demon Lord to learn.")
        public boolean superTierNeedsAwakening = true;
    }

    /**
     * With 8 targets the chain makes 7 jumps, and at 3 ticks apart the last strike lands 21 ticks
     * after the first.
     */
    public static class ChainDragonLightning extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 25000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 15;
        @Comment("Lightning damage to the first target.")
        public float damage = 280f;
        @Comment("Damage lost on each jump. 0.1 is 10% less per jump.")
        public double damageLossPerJump = 0.10;
        @Comment("Most targets one cast can strike.")
        public int maxTargets = 8;
        @Comment("How far the first target can be, in blocks.")
        public double range = 32;
        @Comment("How far the dragon can jump between targets, in blocks.")
        public double jumpRange = 12;
        @Comment("Ticks between jumps.")
        public int jumpDelay = 3;
    }

    /**
     * The kill is decided by EP share: against a caster with 1,000,000 EP a target under 400,000
     * dies, subject to the player and boss switches, while others take the 500 damage and a
     * 60-tick stun after the 20-tick crush delay.
     */
    public static class GraspHeart extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 40;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 90000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("How far the target can be, in blocks.")
        public double range = 25;
        @Comment("Spiritual Blood Drain damage to a target who survives.")
        public float damage = 500f;
        @Comment("A target under this share of the caster's EP dies. 0.4 is 40%.")
        public double killEpRatio = 0.4;
        @Comment("Whether the kill can take players.")
        public boolean killsPlayers = true;
        @Comment("Whether the kill can take bosses.")
        public boolean killsBosses = false;
        @Comment("Ticks a surviving target stays stunned.")
        public int stunTicks = 60;
        @Comment("Ticks between the cast and the heart being crushed.")
        public int crushDelay = 20;
    }

    /**
     * The tear stays open 60 ticks and waits 20 ticks between hits on one target, so a target
     * standing in it can take tearDamage about three times.
     */
    public static class RealitySlash extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 50;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 120000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("Spatial damage of the cut.")
        public float damage = 900f;
        @Comment("Length of the cut in blocks.")
        public double length = 12;
        @Comment("Width of the cut in blocks.")
        public double width = 8;
        @Comment("Height of the cut in blocks.")
        public double height = 5;
        @Comment("Barrier bypass level. 1.0 ignores Tensura barriers completely.")
        public float barrierBypass = 1.0f;
        @Comment("Whether the cut ignores armor and its enchantments.")
        public boolean ignoresArmor = true;
        @Comment("Whether the cut splits a magic shield it touches.")
        public boolean cutsShields = true;
        @Comment("Ticks the tear stays open.")
        public int tearTicks = 60;
        @Comment("Spatial damage for crossing the tear.")
        public float tearDamage = 100f;
        @Comment("Ticks before the tear can hurt the same target again.")
        public int tearHitDelay = 20;
    }

    /**
     * Arming opens a 600-tick (30 s) window to land a death spell, and the field strikes 60 ticks
     * after it lands; with killEpRatio 0.25 a target under a quarter of the caster's EP dies,
     * unless it is a player or boss whose switch is false, in which case it only takes the 800
     * damage.
     */
    public static class GoalOfAllLife extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 60;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 200000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 300;
        @Comment("Ticks the caster has to land a death spell.")
        public int armedTicks = 600;
        @Comment("Ticks between the death spell and the field striking.")
        public int countdownTicks = 60;
        @Comment("Radius of the field in blocks.")
        public double radius = 20;
        @Comment("Darkness damage to anyone who survives the field.")
        public float damage = 800f;
        @Comment("A target under this share of the caster's EP dies. 0.25 is 25%.")
        public double killEpRatio = 0.25;
        @Comment("Whether the field can kill players outright. When false they only take the damage.")
        public boolean killsPlayers = false;
        @Comment("Whether the field can kill bosses outright. When false they only take the damage.")
        public boolean killsBosses = false;
    }

    /**
     * Two cooldowns apply depending on how the chant ends: 60 seconds after a finished cast, 15
     * after one broken by losing interruptHealthShare of max health, which for a caster with 200
     * max health means 50 health lost during the 600-tick chant.
     */
    public static class FallenDown extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 600;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 600000;
        @Comment("Cooldown in seconds, started by a finished cast.")
        public int cooldown = 60;
        @Comment("Cooldown in seconds after the chant is broken.")
        public int interruptCooldown = 15;
        @Comment("Casts allowed per real day, counted in UTC. 0 removes the limit.")
        public int castsPerDay = 2;
        @Comment("How far away the pillar can be aimed, in blocks.")
        public double aimRange = 64;
        @Comment("Radius of the pillar in blocks.")
        public double radius = 25;
        @Comment("Light damage at the center of the pillar.")
        public float centerDamage = 5000f;
        @Comment("Light damage at the edge of the pillar.")
        public float edgeDamage = 1250f;
        @Comment("Health lost during the chant that breaks it, as a share of max health. 0.25 is 25%.")
        public double interruptHealthShare = 0.25;
    }
}
