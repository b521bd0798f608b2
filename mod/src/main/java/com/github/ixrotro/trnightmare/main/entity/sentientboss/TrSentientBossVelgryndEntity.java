/*
 * Runs a fire dragon boss that, on the server, counts down one shared spell cooldown every tick.
 * Once the cooldown is zero and a valid target exists, it picks one of four fire spells with equal
 * chance. Each spell is a short sequence of press, release or hold calls on one skill. The
 * cooldown is only re-armed when the chosen sequence reports success. Its definition, with the
 * skill list written inline, feeds both definition() and createAttributes().
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * Velgrynd. Fire dragon boss that randomly casts Fire Ball, Fire Lance,
 * Fire Storm or Flare Circle at her target.
 */
public class TrSentientBossVelgryndEntity extends AbstractTrFlyingSentientBossEntity {

    /**
     * Ticks until the next spell attempt; zero means one is tried this tick.
     */
    private int fireMagicCooldown = 0;

    /**
     * The skill list is given inline here and is not extended with the shared nullification list.
     */
    public static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Velgrynd", "passive",
            12_000, 25_000, 65.0,
            30_000_000L, 60_000_000L,
            List.of(
                    "trnightmare:raguel",
                    "trnightmare:acceleration",
                    "tensura:flame_domination",
                    "tensura:spatial_domination",
                    "tensura:mana_manipulation",
                    "tensura:multilayer_barrier",
                    "tensura:healing",

                    "tensura:explosion",
                    "tensura:fire_aspectual",
                    "tensura:fire_ball",
                    "tensura:fire_lance",
                    "tensura:fire_storm",
                    "tensura:flare_circle",
                    "tensura:fire_wall",

                    "tensura:infinite_regeneration",
                    "tensura:abnormal_condition_nullification",
                    "tensura:holy_attack_resistance",
                    "tensura:magic_resistance",
                    "tensura:pain_nullification",
                    "tensura:spiritual_attack_resistance",
                    "tensura:physical_attack_resistance",
                    "trorigins:dragon_factor_scorch"
            ),
            List.of(),
            false,
            null,
            100.0,
            0.32, 128.0, 6);

    public TrSentientBossVelgryndEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Same base builder fed by DEF, plus extra attributes including chant speed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(),
                DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 20.0)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 20.0)
                .add(TensuraAttributes.DODGE_NEGATE_CHANCE, 75.0)
                .add(TensuraAttributes.CHANT_SPEED, 3.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 155.0);
    }

    @Override
    protected SentientBossDefinition definition() { return DEF; }

    @Override
    protected String texturePathUnderHumanoids() { return "textures/humanoids/velgrynd.png"; }

    /**
     * Velgrynd does not stay airborne by default.
     */
    @Override
    protected boolean keepAirborneByDefault() { return false; }

    // ------------------------------------------------------------------------
    // Combat
    // ------------------------------------------------------------------------

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        if (level().isClientSide() || !isAlive()) return;

        // Counts down before the target check, so the cooldown keeps running while the boss has no
        // target.
        if (fireMagicCooldown > 0) fireMagicCooldown--;
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive() || isAlliedTo(target)) return;

        // Fire magic attack pool
        if (fireMagicCooldown <= 0) {
            lookAt(target, 30.0F, 30.0F);
            boolean casted;
            // nextInt(4) gives 0 to 3, so each spell has a one-in-four chance per attempt.
            switch (random.nextInt(4)) {
                case 0 -> casted = castFireBall();
                case 1 -> casted = castFireLance();
                case 2 -> casted = castFireStorm();
                default -> casted = castFlareCircle();
            }
            // A failed cast leaves the cooldown at zero, so another random spell is tried next
            // tick; success sets 80 to 129 ticks.
            if (casted) fireMagicCooldown = 80 + random.nextInt(50);
        }
    }

    // ----- Magical skill bindings ---------------------------------------------

    private boolean castFireBall() {
        // Fire Ball needs no press: a single release call with the shared 220 value.
        return triggerSkillRelease("tensura:fire_ball", 220, 0);
    }

    private boolean castFireLance() {
        // Release is only attempted after a successful press; a failed press aborts the cast.
        if (!triggerSkillPress("tensura:fire_lance", 0)) return false;
        return triggerSkillRelease("tensura:fire_lance", 220, 0);
    }

    private boolean castFireStorm() {
        // Mode 1 (35%) needs a press before its release, while mode 0 releases straight away;
        // either way the release uses the chosen mode.
        int mode = random.nextFloat() < 0.35f ? 1 : 0;
        if (mode == 1 && !triggerSkillPress("tensura:fire_storm", 1)) return false;
        return triggerSkillRelease("tensura:fire_storm", 220, mode);
    }

    /**
     * Flare Circle: press, then hold for 260 ticks.
     */
    private boolean castFlareCircle() {
        // A failed press skips the 260-tick hold, and the method reports failure.
        if (!triggerSkillPress("tensura:flare_circle", 0)) return false;

        return triggerSkillHold("tensura:flare_circle", 260, 0);
    }

}
