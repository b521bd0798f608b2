/*
 * Holds the balance numbers for six void and gravity spells: Void Rift, Void Gate, Void Ray,
 * Gravity Well, Graviton Crush and Zero Gravity. Each spell's values sit in a nested
 * ManasSubConfig subclass whose field initializers are the defaults, and the outer ManasConfig
 * holds one public instance of each. Values are reached by calling get(), which asks
 * ConfigRegistry for the instance registered for this class, and then reading the spell's field,
 * for example get().VoidRift.damage. Time values here are whole seconds, and most spells pair a
 * base figure with a Mastered one.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class NightmareVoidMagicConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // The slash-separated path puts this file beside the water, wind and white dragon magic
        // configs, which all return names under the same nightmare/ability/magic prefix.
        return "nightmare/ability/magic/void";
    }

    /**
     * Returns whatever ConfigRegistry holds for this class as it is. Unlike the white dragon
     * config, this class has no fallback instance, so nothing here substitutes defaults if the
     * lookup yields none.
     */
    public static NightmareVoidMagicConfig get() {
        return ConfigRegistry.getConfig(NightmareVoidMagicConfig.class);
    }

    // ====================================================================
    //   Void Rift - tear holes in reality, swallow and fling targets
    //   from any of them.
    // ====================================================================
    public VoidRift VoidRift = new VoidRift();

    /**
     * The field that holds this sub-config shares its name with the class. Inside this file a bare
     * VoidRift in an expression resolves to the field, because Java reads such a name as a
     * variable before a type. To name the class, qualify it as NightmareVoidMagicConfig.VoidRift.
     * The same holds for every sub-config in these files.
     */
    public static class VoidRift extends ManasSubConfig {
        @Comment("Cast time in seconds.")
        public int castTime = 2;
        @Comment("Cooldown in seconds.")
        public int cooldown = 8;
        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 3000.0D;
        @Comment("How far away (in blocks) the rift can be opened.")
        public double range = 24.0D;
        @Comment("Damage the rift deals to whatever it swallows.")
        public float damage = 30.0F;
        /**
         * At the defaults the mastered value is double the base, 30 to 60. The two are independent
         * fields, so raising one leaves the other unchanged.
         */
        @Comment("Damage the rift deals to whatever it swallows (Mastered).")
        public float damageMastered = 60.0F;
        @Comment("How far (in blocks) the rift flings whatever it swallows.")
        public double scatter = 10.0D;
        /**
         * At the defaults this equals the 8 second cooldown. The two are set independently, so
         * tune them as a pair.
         */
        @Comment("How long the rift stays open, in seconds.")
        public int duration = 8;
        @Comment("Rifts opened per cast once mastered.")
        public int riftsMastered = 3;
    }

    // ====================================================================
    //   Void Gate - step through a gate to a point within range.
    // ====================================================================
    public VoidGate VoidGate = new VoidGate();

    public static class VoidGate extends ManasSubConfig {
        @Comment("Cast time in seconds.")
        public int castTime = 0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 3;
        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 1500.0D;
        @Comment("How far (in blocks) you can step through the gate.")
        public double range = 24.0D;
        /**
         * Mastery raises the reach from 24 to 40 blocks, a gain of two thirds.
         */
        @Comment("How far (in blocks) you can step through the gate (Mastered).")
        public double rangeMastered = 40.0D;
    }

    // ====================================================================
    //   Void Ray - a concentrated beam of nothing.
    // ====================================================================
    public VoidRay VoidRay = new VoidRay();

    public static class VoidRay extends ManasSubConfig {
        @Comment("Cast time in seconds.")
        public int castTime = 3;
        @Comment("Cooldown in seconds.")
        public int cooldown = 6;
        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 8000.0D;
        @Comment("Range of the ray in blocks.")
        public double range = 40.0D;
        @Comment("Damage of the ray.")
        public float damage = 70.0F;
        @Comment("Damage of the ray (Mastered).")
        public float damageMastered = 140.0F;
    }

    // ====================================================================
    //   Gravity Well - opens a singularity that drags everything in,
    //   then implodes once its duration runs out.
    // ====================================================================
    public GravityWell GravityWell = new GravityWell();

    public static class GravityWell extends ManasSubConfig {
        @Comment("Cast time in seconds.")
        public int castTime = 3;
        @Comment("Cooldown in seconds.")
        public int cooldown = 15;
        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 12000.0D;
        @Comment("How far away (in blocks) the well can be opened.")
        public double range = 30.0D;
        @Comment("How far the well pulls, in blocks.")
        public float radius = 9.0F;
        @Comment("How long the well pulls before it implodes, in seconds.")
        public int duration = 4;
        /**
         * The default 4 second duration spans eight half-second intervals. At 8 damage each, that
         * comes to 64 for a target held the whole time, on top of the 60 implosion (120 mastered).
         */
        @Comment("Damage every half second to whatever it is pulling.")
        public float pulseDamage = 8.0F;
        @Comment("Damage when the well implodes.")
        public float implodeDamage = 60.0F;
        @Comment("Damage when the well implodes (Mastered).")
        public float implodeDamageMastered = 120.0F;
    }

    // ====================================================================
    //   Graviton Crush - crushes whoever stands in the field with
    //   crippling gravity.
    // ====================================================================
    public GravitonCrush GravitonCrush = new GravitonCrush();

    public static class GravitonCrush extends ManasSubConfig {
        @Comment("Cast time in seconds.")
        public int castTime = 2;
        @Comment("Cooldown in seconds.")
        public int cooldown = 10;
        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 6000.0D;
        /**
         * The field is centred up to this far away, so with the 7 block radius its far edge can
         * reach 35 blocks from the caster.
         */
        @Comment("How far away (in blocks) the crush can be centred.")
        public double range = 28.0D;
        @Comment("Radius of the crushing field in blocks.")
        public float radius = 7.0F;
        @Comment("Damage of the crush.")
        public float damage = 40.0F;
        @Comment("Damage of the crush (Mastered).")
        public float damageMastered = 80.0F;
        @Comment("How long its victims stay under Heavy Gravity, in seconds.")
        public int pinDuration = 4;
        /**
         * By the scale in its own comment the level is zero-based, so the default 1 gives Heavy
         * Gravity II for the 4 second pin.
         */
        @Comment("Heavy Gravity level (0 = I).")
        public int pinLevel = 1;
    }

    // ====================================================================
    //   Zero Gravity - the caster's surroundings are weightless for a
    //   short time.
    // ====================================================================
    public ZeroGravity ZeroGravity = new ZeroGravity();

    public static class ZeroGravity extends ManasSubConfig {
        @Comment("Cast time in seconds.")
        public int castTime = 2;
        @Comment("Cooldown in seconds.")
        public int cooldown = 12;
        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 5000.0D;
        /**
         * The field is measured around the caster, so this spell has no range setting like Gravity
         * Well and Graviton Crush.
         */
        @Comment("Radius around the caster in blocks.")
        public float radius = 10.0F;
        @Comment("How long its victims float, in seconds.")
        public int duration = 3;
        @Comment("Damage when its victims are slammed back down once mastered.")
        public float slamDamageMastered = 50.0F;
    }
}
