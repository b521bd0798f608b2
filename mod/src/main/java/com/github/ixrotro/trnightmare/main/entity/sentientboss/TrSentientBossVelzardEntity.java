/*
 * Runs an ice dragon boss that, on the server, counts down one spell cooldown every tick. Once it
 * reaches zero with a valid target, it casts one of four ice spells chosen with equal chance. The
 * cooldown is re-armed only if the chosen press, release or hold sequence reports success. Its
 * skill list is the base list plus the shared nullification list, and the same DEF record feeds
 * both the definition and the attribute builder.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * Velzard. Ice dragon boss that randomly casts Icicle Rain, Ice Wall,
 * Icicle Lance or Ice Blizzard at its target.
 */
public class TrSentientBossVelzardEntity extends AbstractTrFlyingSentientBossEntity {

    private int iceMagicCooldown = 0;

    /**
     * Has to stay above DEF, since DEF's initialiser reads it through concatSkills(); declared
     * later it would still be null there.
     */
    private static final List<String> BASE_SKILLS = List.of(
            "trnightmare:gabriel",
            "trnightmare:cessation",
            "tensura:envy",
            "tensura:magic_bullet",
            "tensura:ice_blizzard",
            "tensura:ice_breaker",
            "tensura:ice_wall",
            "tensura:icicle_lance",
            "tensura:icicle_rain",
            "tensura:icicle_spear",
            "tensura:infinite_regeneration",
            "mysticism:ice_domination",
            "tensura:abnormal_condition_nullification",
            "tensura:holy_attack_resistance",
            "tensura:magic_resistance",
            "tensura:pain_nullification",
            "tensura:spiritual_attack_resistance",
            "tensura:physical_attack_resistance",
            "trorigins:dragon_factor_frost"
    );

    /**
     * One record for definition() and createAttributes(), so they cannot drift apart.
     */
    public static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Velzard", "passive",
            12_000, 25_000, 65.0,
            30_000_000L, 60_000_000L,
            concatSkills(), List.of(),
            false, null, 95.00,
            0.30, 128.0, 6);

    public TrSentientBossVelzardEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Base ids first, then every shared nullification id, returned as an unmodifiable copy.
     */
    private static List<String> concatSkills() {
        var ids = new ArrayList<>(BASE_SKILLS);
        ids.addAll(SentientBossSkillLists.ALL_NULLIFICATIONS);
        return List.copyOf(ids);
    }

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
    protected String texturePathUnderHumanoids() { return "textures/humanoids/velzard.png"; }

    @Override
    protected boolean keepAirborneByDefault() { return false; }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        if (level().isClientSide() || !isAlive()) return;

        // Decremented before the target check, so the wait also elapses while the boss has no
        // target.
        if (iceMagicCooldown > 0) iceMagicCooldown--;
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive() || isAlliedTo(target)) return;

        if (iceMagicCooldown <= 0) {
            lookAt(target, 30.0F, 30.0F);
            boolean casted;
            // Each of the four spells has a 25% chance per attempt.
            switch (random.nextInt(4)) {
                case 0 -> casted = castIcicleRain();
                case 1 -> casted = castIceWall();
                case 2 -> casted = castIcicleLance();
                default -> casted = castIceBlizzard();
            }
            // Only a successful cast re-arms the cooldown, to 90 to 149 ticks; a failure lets a
            // new random spell be tried next tick.
            if (casted) iceMagicCooldown = 90 + random.nextInt(60);
        }
    }

    // ----- Ice magic attacks --------------------------------------------------

    private boolean castIcicleRain() {
        if (!triggerSkillPress("tensura:icicle_rain", 0)) return false;
        return triggerSkillRelease("tensura:icicle_rain", 220, 0);
    }

    private boolean castIceWall() {
        // Ice Wall is the one spell here cast by release alone, with no press first.
        return triggerSkillRelease("tensura:ice_wall", 220, 0);
    }

    private boolean castIcicleLance() {
        if (!triggerSkillPress("tensura:icicle_lance", 0)) return false;
        return triggerSkillRelease("tensura:icicle_lance", 220, 0);
    }

    private boolean castIceBlizzard() {
        // Press first, then a 260-tick hold; a failed press returns false before any hold.
        if (!triggerSkillPress("tensura:ice_blizzard", 0)) return false;
        return triggerSkillHold("tensura:ice_blizzard", 260, 0);
    }
}
