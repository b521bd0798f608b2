/*
 * Keeps Saturn's per-instance state in the skill instance's NBT tag and runs the attacks that
 * spend it. The echo pool is read through echo and written only through setEcho, which clamps it
 * to zero..echoCap, so spenders pay with addEcho and a negative amount. The Karma ball element,
 * power and hammer flag are read here with defaults and range fixes, and counterArmed reads the
 * counter stamp. The hammer, Karma ball and tribulation all deal damage through strike. strike
 * raises a static striking flag around the hurt call so the listeners in SaturnEvents can skip
 * Saturn's own hits.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.saturn;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Core state and shared mechanics of Saturn. The echo pool and the Karma ball
 * settings are stored as NBT on the Saturn skill instance.
 */
public final class SaturnCore {
    private SaturnCore() {
    }

    public static final String TAG_ECHO = "SaturnEcho";
    public static final String TAG_HAMMER = "SaturnHammer";
    public static final String TAG_TYPE = "SaturnType";
    public static final String TAG_POWER = "SaturnPower";
    public static final String TAG_HELD = "SaturnCounterHeld";
    public static final String TAG_TRIBULATION = "SaturnTribulation";

    public static final String[] TYPE_KEYS = {
            "physical", "magic", "spiritual", "holy"
    };

    /**
     * Falls back to a fresh default Saturn config when the registry has none or its Saturn section
     * is null, so callers never null-check.
     */
    public static NightmareUltSkillConfig.Saturn cfg() {
        NightmareUltSkillConfig root =
                ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Saturn != null
                ? root.Saturn : new NightmareUltSkillConfig.Saturn();
    }

    /**
     * Returns Saturn's instance only when the registry holder is bound and the entity has the
     * skill with non-negative mastery; otherwise null, which every caller treats as no Saturn.
     */
    @Nullable
    public static ManasSkillInstance held(LivingEntity entity) {
        if (entity == null || !UltimateSkills.SATURN.isBound()) return null;
        return SkillAPI.getSkillsFrom(entity)
                .getSkill(UltimateSkills.SATURN.get())
                .filter(ins -> ins.getMastery() >= 0)
                .orElse(null);
    }

    /** True while Saturn: Remembrance is held and sits in a skill slot. */
    public static boolean remembrance(LivingEntity entity) {
        // Same lookup as held but for the Remembrance extra skill, plus the slot check; holding it
        // without slotting it returns false.
        var holder = ExtraSkills.SATURN_REMEMBRANCE;
        if (entity == null || !holder.isBound()) return false;
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(entity)
                .getSkill(holder.get())
                .filter(ins -> ins.getMastery() >= 0)
                .orElse(null);
        return inst != null && inst.getSkill() instanceof TensuraSkill ts
                && ts.isInSlot(entity, inst);
    }

    // ------------------------------------------------------------------
    // Echo pool
    // ------------------------------------------------------------------

    public static double echo(ManasSkillInstance ins) {
        // Negative stored values read as zero, and a missing tag reads as zero too.
        return Math.max(0, ins.getOrCreateTag().getDouble(TAG_ECHO));
    }

    public static void setEcho(ManasSkillInstance ins, double value) {
        // Clamps to [0, echoCap], treating a negative cap as zero; with echoCap 500, a value of
        // 620 stores 500 and -3 stores 0.
        double capped = Math.min(Math.max(0, cfg().echoCap), Math.max(0, value));
        ins.getOrCreateTag().putDouble(TAG_ECHO, capped);
        ins.markDirty();
    }

    public static void addEcho(ManasSkillInstance ins, double amount) {
        // Read-modify-write through setEcho, so a negative amount spends echo but can never drive
        // it below zero.
        setEcho(ins, echo(ins) + amount);
    }

    // ------------------------------------------------------------------
    // Karma ball settings (changeable state)
    // ------------------------------------------------------------------

    public static int type(ManasSkillInstance ins) {
        // floorMod keeps any stored int inside TYPE_KEYS: 5 reads as 1 (magic), -1 as 3 (holy),
        // and a missing tag as 0 (physical).
        return Math.floorMod(ins.getOrCreateTag().getInt(TAG_TYPE),
                TYPE_KEYS.length);
    }

    public static boolean hammer(ManasSkillInstance ins) {
        return ins.getOrCreateTag().getBoolean(TAG_HAMMER);
    }

    public static int power(ManasSkillInstance ins) {
        // A missing tag means full power.
        if (!ins.getOrCreateTag().contains(TAG_POWER)) {
            return 100;
        }
        // Stored values are clamped to [ballMinPower, 100], so 250 reads as 100.
        return Math.max(cfg().ballMinPower,
                Math.min(100, ins.getOrCreateTag().getInt(TAG_POWER)));
    }

    // ------------------------------------------------------------------
    // Striking — re-entrancy guard plus damage-source construction so every
    // Saturn hit carries the chosen element's damage type and arrives as a
    // fresh strike.
    // ------------------------------------------------------------------

    private static boolean striking;

    /**
     * True only during strike's hurt call; the damage listeners use it to leave Saturn's own
     * strikes unmodified.
     */
    public static boolean striking() {
        return striking;
    }

    /** Echo-scaled damage reduction fraction of the ring. */
    public static double ringReduction(ManasSkillInstance ins) {
        NightmareUltSkillConfig.Saturn c = cfg();
        // Math.max(1, ...) guards against a zero step. With echo 250, step 100, 5 per step and max
        // 40: floor(2.5) = 2 steps, 10 percent, returns 0.10.
        double steps = Math.floor(echo(ins) / Math.max(1, c.ringStepEcho));
        return Math.min(c.ringMaxPercent, steps * c.ringPercentPerStep) / 100D;
    }

    public static boolean counterArmed(LivingEntity entity, ManasSkillInstance ins) {
        // TAG_HELD is a game-time stamp; the counter stays armed for up to 3 ticks after it, and
        // only while the mode 1 cooldown is not running. disarm writes 0 to close the window.
        long held = ins.getOrCreateTag().getLong(TAG_HELD);
        return entity.level().getGameTime() - held <= 3L
                && !ins.onCoolDown(1);
    }

    /** Build a damage source of the chosen element for the user. */
    public static DamageSource source(ManasSkillInstance ins, LivingEntity user,
                                      int type, int mode) {
        // Without a TensuraSkill no element can be applied, so a plain player or mob attack source
        // is used.
        if (!(ins.getSkill() instanceof TensuraSkill ts)) {
            return user instanceof Player p
                    ? user.damageSources().playerAttack(p)
                    : user.damageSources().mobAttack(user);
        }
        // Indices follow TYPE_KEYS: 0 physical uses the vanilla attack source, 3 holy uses
        // HOLY_DAMAGE, and 1 and 2 fall to the default.
        DamageSource base = switch (type) {
            case 0 -> user instanceof Player p
                    ? user.damageSources().playerAttack(p)
                    : user.damageSources().mobAttack(user);
            case 3 -> ts.createSource(ins, user,
                    TensuraDamageTypes.HOLY_DAMAGE, mode);
            // Magic and spiritual both use the generic magic type.
            default -> ts.createSource(ins, user,
                    TensuraDamageTypes.MAGIC_GENERIC, mode);
        };
        // Spiritual differs from magic only by this flag, which is set just when the source is a
        // TensuraDamageSource.
        if (type == 2 && base instanceof TensuraDamageSource tds) {
            tds.tensura$setSpiritual();
        }
        return base;
    }

    /**
     * Raise one element-typed strike. Zeroes invulnerability so it lands as a
     * standalone strike.
     */
    public static void strike(ManasSkillInstance ins, LivingEntity user,
                              LivingEntity target, double amount, int type, int mode) {
        // Zero or negative amounts and dead targets return before the flag is touched.
        if (amount <= 0 || !target.isAlive()) return;
        striking = true;
        try {
            // Clearing invulnerability lets this strike land even right after another hit on the
            // same target.
            target.invulnerableTime = 0;
            target.hurt(source(ins, user, type, mode), (float) amount);
        } finally {
            // Resetting in finally clears the flag even when hurt throws, so later hits are not
            // mistaken for Saturn strikes.
            striking = false;
        }
    }

    // ------------------------------------------------------------------
    // Hammer — echo-based bonus on the holder's hits.
    // ------------------------------------------------------------------

    /** Adds the echo-scaled bonus to a hit while the hammer is up. */
    public static float hammerBonus(LivingEntity attacker, LivingEntity victim,
                                    float amount) {
        // Skipping while striking stops the bonus strike from earning a further bonus on itself.
        if (striking || !ArtSupport.validTarget(attacker, victim)) return amount;
        ManasSkillInstance ins = held(attacker);
        if (ins == null || !hammer(ins)) return amount;
        NightmareUltSkillConfig.Saturn c = cfg();
        // With 200 echo and hammerPercent 10 the bonus is 20; when hammerSpendsEcho is set, echo
        // drops to 180.
        double bonus = echo(ins) * c.hammerPercent / 100D;
        if (bonus <= 0) return amount;
        if (c.hammerSpendsEcho) addEcho(ins, -bonus);
        int type = type(ins);
        if (type == 0) {
            // Physical type folds into the hit itself.
            return (float) (amount + bonus);
        }
        // Other types raise the bonus as their own element-typed strike.
        strike(ins, attacker, victim, bonus, type, 0);
        // The original amount is returned because the bonus landed as its own strike.
        return amount;
    }

    // ------------------------------------------------------------------
    // Karma ball
    // ------------------------------------------------------------------

    public static void karmaBall(ManasSkillInstance ins, LivingEntity user) {
        if (!(user.level() instanceof ServerLevel level)) return;
        NightmareUltSkillConfig.Saturn c = cfg();
        // Spends power percent of the pool: 300 echo at power 50 spends 150. If less than 1 echo
        // would be spent, nothing is fired and nothing is paid.
        double spend = echo(ins) * power(ins) / 100D;
        if (spend < 1) {
            return;
        }
        addEcho(ins, -spend);
        // The spent echo is scaled by ballMasteredMultiplier once mastered, else by
        // ballMultiplier.
        double damage = spend * (ins.isMastered(user)
                ? c.ballMasteredMultiplier : c.ballMultiplier);
        int type = type(ins);

        Vec3 look = user.getLookAngle();
        Vec3 eye = user.getEyePosition();
        // The impact stays at full range if the ray meets nothing.
        Vec3 impact = eye.add(look.scale(c.ballRange));
        // Marches along the look ray in half-block steps, drawing sparks, and stops at the first
        // point inside a block with a collision shape or within 0.6 of a valid target.
        for (double d = 0.5; d <= c.ballRange; d += 0.5) {
            Vec3 point = eye.add(look.scale(d));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y,
                    point.z, 2, 0.05, 0.05, 0.05, 0.02);
            BlockPos pos = BlockPos.containing(point);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                    || !level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(point, point).inflate(0.6),
                    e -> ArtSupport.validTarget(user, e)).isEmpty()) {
                impact = point;
                break;
            }
        }
        // Every valid target within ballRadius of the impact point takes the same damage, in mode
        // 2.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(impact, impact).inflate(c.ballRadius),
                e -> ArtSupport.validTarget(user, e))) {
            strike(ins, user, target, damage, type, 2);
        }
        bolt(level, impact);
        level.playSound(null, impact.x, impact.y, impact.z,
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.2F, 0.8F);
    }

    // ------------------------------------------------------------------
    // Tribulation — echo-funded lightning over hostiles around the user.
    // Players are ignored unless the config opts them in.
    // ------------------------------------------------------------------

    public static void tribulation(ManasSkillInstance ins, LivingEntity user) {
        if (!(user.level() instanceof ServerLevel level)) return;
        NightmareUltSkillConfig.Saturn c = cfg();
        // Damage is tribulationEchoShare of the pool, capped at tribulationMaxDamage; the echo is
        // read but not reduced here.
        double damage = Math.min(c.tribulationMaxDamage,
                echo(ins) * c.tribulationEchoShare);
        if (damage <= 0) {
            return;
        }
        int type = type(ins);
        List<LivingEntity> targets = new ArrayList<>(
                level.getEntitiesOfClass(LivingEntity.class,
                        user.getBoundingBox().inflate(c.tribulationRadius),
                        e -> enemyOf(user, e, c.tribulationHitsPlayers)));
        int shown = 0;
        // Every matching target is struck in mode 3, but bolts are drawn for the first 12 only.
        for (LivingEntity target : targets) {
            strike(ins, user, target, damage, type, 3);
            if (shown++ < 12) bolt(level, target.position());
        }
    }

    private static boolean enemyOf(LivingEntity user, LivingEntity other, boolean players) {
        if (!ArtSupport.validTarget(user, other)) return false;
        // Players count only when the config flag allows it; other entities count when they are
        // Enemy or are mobs targeting the user.
        if (other instanceof Player) return players;
        return other instanceof Enemy
                || (other instanceof Mob mob && mob.getTarget() == user);
    }

    private static void bolt(ServerLevel level, Vec3 at) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(at.x, at.y, at.z);
            // Visual-only bolts deal no damage and light no fire, so all damage comes from strike.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
    }
}
