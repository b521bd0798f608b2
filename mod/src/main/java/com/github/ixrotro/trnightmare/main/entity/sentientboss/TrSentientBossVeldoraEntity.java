/*
 * Drives a storm dragon boss whose per-tick combat runs on the server through two independent
 * cooldown counters. Each tick it first runs the inherited extras, then, with a live non-allied
 * target, may teleport-dash next to it and may fire Black Lightning. The mode is chosen from
 * distance and a random roll. Its skill list is the fixed base list plus the shared nullification
 * list, built once while the class is initialised. Its attributes come from the same DEF record
 * used as its definition.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.TRNightmare;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Veldora. Storm dragon boss with wind, water, lightning and spatial skills plus a nullification layer.
 *
 * Dash: teleports next to the target and strikes everything nearby.
 * Black Lightning: mode 2 quick press, mode 3 press then hold for 25 ticks,
 *   mode 4 used when the target is far away.
 */
public class TrSentientBossVeldoraEntity extends AbstractTrFlyingSentientBossEntity {

    /**
     * Countdowns in ticks: zero means the action may be tried this tick, and they are only
     * re-armed after the action actually went through.
     */
    private int blackLightningCooldown = 0;
    private int dashCooldown = 0;

    /**
     * Must stay declared above DEF, because DEF's initialiser calls concatSkills(), which reads
     * this field; moved below, it would still be null and new ArrayList<>(null) would throw during
     * class initialisation.
     */
    private static final List<String> BASE_SKILLS = List.of(
            "trnightmare:divide",

            "tensura:spatial_domination",
            "tensura:wind_domination",
            "tensura:lightning_domination",
            "tensura:water_domination",
            "tensura:black_lightning",

            "tensura:black_flame",
            "tensura:spatial_motion",
            "tensura:thunder",
            "tensura:thunder_lance",
            "tensura:thunder_orb",
            "tensura:thunder_rain",
            "tensura:tornado_blade",
            "tensura:warp_portal",
            "tensura:water_aspectual",
            "tensura:water_cutter_aspectual",
            "tensura:water_jail",
            "tensura:wind_cutter",
            "tensura:wind_gust",

            "tensura:infinite_regeneration",
            "tensura:wind_protection",
            "tensura:abnormal_condition_nullification",
            "tensura:holy_attack_resistance",
            "tensura:magic_resistance",
            "tensura:pain_nullification",
            "tensura:spiritual_attack_resistance",
            "tensura:physical_attack_resistance",
            "trorigins:dragon_factor_storm"
    );

    /**
     * Shared by definition() and createAttributes(), so the attribute values and the definition
     * always come from one record.
     */
    public static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Veldora", "passive",
            10_000, 20_000, 60.0,
            30_000_000L, 40_000_000L,
            concatSkills(), List.of(),
            false, null, 90.0,
            0.32, 128.0, 6);

    public TrSentientBossVeldoraEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
        TRNightmare.LOGGER.debug("Spawned sentient boss: Veldora");
    }

    /**
     * Copies the base list, appends every shared nullification id and freezes the result;
     * List.copyOf rejects null elements, so a null id in either list fails class loading.
     */
    private static List<String> concatSkills() {
        var ids = new ArrayList<>(BASE_SKILLS);
        ids.addAll(SentientBossSkillLists.ALL_NULLIFICATIONS);
        return List.copyOf(ids);
    }

    /**
     * Starts from the inherited base builder fed by DEF, then layers on this boss's extra
     * attributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(),
                DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 20.0)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 20.0)
                .add(TensuraAttributes.DODGE_NEGATE_CHANCE, 75.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 155.0);
    }

    @Override
    protected SentientBossDefinition definition() { return DEF; }

    @Override
    protected String texturePathUnderHumanoids() { return "textures/humanoids/veldora.png"; }

    /** Veldora does not stay airborne by default. */
    @Override
    protected boolean keepAirborneByDefault() { return false; }

    // ------------------------------------------------------------------------
    // Combat
    // ------------------------------------------------------------------------

    @Override
    protected void tickSentientBossExtras() {
        // Inherited extras run first and on both sides; the server-only guard below applies only
        // to this class's combat.
        super.tickSentientBossExtras();

        if (level().isClientSide() || !isAlive()) return;
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive() || isAlliedTo(target)) return;
        getLookControl().setLookAt(target, 40.0F, 40.0F);

        // Both countdowns only tick down while a valid target exists, so they pause whenever the
        // boss has none.
        if (blackLightningCooldown > 0) blackLightningCooldown--;
        if (dashCooldown > 0) dashCooldown--;

        // Dash is tried only between 8 and 32 blocks, with an 18% roll per eligible tick; a failed
        // roll leaves the cooldown at zero, so it rolls again next tick, and a hit sets 90 to 139
        // ticks.
        if (dashCooldown <= 0) {
            double dist = distanceTo(target);
            if (dist >= 8.0 && dist <= 32.0 && random.nextFloat() < 0.18f) {
                performDashStrike(target);
                dashCooldown = 90 + random.nextInt(50);
            }
        }

        // Mode 4 against far targets, otherwise beam hold (3) or quick press (2)
        if (blackLightningCooldown <= 0) {
            // Distance is measured again because a dash earlier in this tick may have moved the
            // boss; after dashing from 30 blocks it sits about 1.4 blocks away, so mode 4 is not
            // chosen that tick.
            double dist = distanceTo(target);
            int mode;
            // Example: at 30 blocks mode 4 is forced; at 10 blocks a roll of 0.30 gives mode 3 and
            // 0.70 gives mode 2, so mode 3 comes up 45% of the time.
            if (dist > 24.0) {
                mode = 4;
            } else {
                float table = random.nextFloat();
                mode = table < 0.45f ? 3 : 2;
            }
            // A failed cast leaves the cooldown at zero, so it is retried next tick; a successful
            // mode 4 locks for 260 to 339 ticks, other modes for 90 to 139.
            if (performBlackLightning(target, mode)) {
                blackLightningCooldown = mode == 4 ? 260 + random.nextInt(80) : 90 + random.nextInt(50);
            }
        }
    }

    // ----- Black Lightning skill usage ---------------------------------------

    /**
     * Fires Black Lightning in the specified mode:
     *   2 = quick press.
     *   3 = press, then hold for 25 ticks.
     *   4 = press in mode 4.
     */
    private boolean performBlackLightning(LivingEntity target, int mode) {
        lookAt(target, 30.0F, 30.0F);
        // Any mode that is neither 4 nor 3 falls through to the mode 2 press at the end.
        if (mode == 4) {
            boolean used = triggerSkillPress("tensura:black_lightning", 4);
            if (used) TRNightmare.LOGGER.debug("Veldora used skill {} mode {}", "tensura:black_lightning", 4);
            return used;
        }
        if (mode == 3) {
            boolean pressed = triggerSkillPress("tensura:black_lightning", 3);
            if (!pressed) return false;
            TRNightmare.LOGGER.debug("Veldora used skill {} mode {}", "tensura:black_lightning", 3);
            // Success for mode 3 means the hold went through too: a press that worked but a hold
            // that failed still returns false, and the caller does not set a cooldown.
            boolean held = triggerSkillHold("tensura:black_lightning", 25, 3);
            if (held) {
                TRNightmare.LOGGER.debug("Veldora held skill {} mode {} duration {}", "tensura:black_lightning", 3, 25);
            }
            return held;
        }
        boolean used = triggerSkillPress("tensura:black_lightning", 2);
        if (used) TRNightmare.LOGGER.debug("Veldora used skill {} mode {}", "tensura:black_lightning", 2);
        return used;
    }

    /**
     * Dash strike: instantly teleports Veldora adjacent to the target and deals
     * a heavy hit to every non-allied living entity nearby.
     */
    private void performDashStrike(LivingEntity target) {
        Vec3 toTarget = target.position().subtract(position());
        double len = toTarget.length();
        // Stops when the boss already stands on the target, because the direction below divides by
        // this length.
        if (len < 0.0001) return;
        Vec3 dir = toTarget.scale(1.0 / len);
        // Lands on the boss's side of the target, at least 1.4 blocks back: a target 0.6 wide
        // gives max(1.4, 1.3) = 1.4, one 2.0 wide gives 2.7.
        Vec3 dashPos = target.position().subtract(dir.scale(Math.max(1.4, target.getBbWidth() + 0.7)));
        // Height is taken from the target rather than from dashPos.
        teleportTo(dashPos.x, target.getY(), dashPos.z);
        setDeltaMovement(dir.x * 0.35, 0.08, dir.z * 0.35);
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.ENDERMAN_TELEPORT, getSoundSource(), 1.0F, 1.0F);

        // Built after the teleport, so the strike is centred on the new spot, reaching 2.25 blocks
        // beyond the boss's box on every side.
        AABB hitBox = getBoundingBox().inflate(2.25);
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, hitBox,
                entity -> entity != this && entity.isAlive() && !isAlliedTo(entity))) {
            // Each living non-allied entity in range, including the target, takes 1.25 times the
            // boss's current attack damage attribute.
            victim.hurt(bossHeavyPierceDamage(),
                    (float) (getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.25));
        }
    }
}
