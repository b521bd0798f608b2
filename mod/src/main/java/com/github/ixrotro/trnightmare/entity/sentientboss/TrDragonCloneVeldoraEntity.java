/*
 * A dragon-clone boss that takes its base stats from the VELDORA definition and gets the storm and
 * killing-arts skill packages. On each server-side extras tick, it first runs the parent logic and
 * then may teleport next to its target and strike everything nearby. A per-instance cooldown
 * counter spaces these dash strikes apart.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TrDragonCloneVeldoraEntity extends AbstractTrDragonCloneEntity {
    /**
     * Counts down once per extras tick, but only while there is a valid target, because of the
     * early returns above the decrement.
     */
    private int dashCooldown = 0;

    public TrDragonCloneVeldoraEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Passes the five definition stats in the order that baseAttributes takes them.
        return baseAttributes(
                DragonType.VELDORA.definition().maxHealth(),
                DragonType.VELDORA.definition().armor(),
                DragonType.VELDORA.definition().attackDamage(),
                DragonType.VELDORA.definition().movementSpeed(),
                DragonType.VELDORA.definition().followRange());
    }

    @Override
    public DragonType dragonType() {
        return DragonType.VELDORA;
    }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        // Dash logic runs only on the server and only while the entity is alive.
        if (level().isClientSide() || !isAlive()) {
            return;
        }
        LivingEntity target = getTarget();
        // No target, a dead or allied target, or sitting on order skips the rest, including the
        // cooldown decrement.
        if (target == null || !target.isAlive() || isAlliedTo(target) || isOrderedToSit()) {
            return;
        }
        getLookControl().setLookAt(target, 40.0F, 40.0F);
        if (dashCooldown > 0) {
            dashCooldown--;
        }
        // Speed/lightning bias: periodically close gap with a dash-strike toward the target.
        if (dashCooldown <= 0 && !isCastingSignatureSpell()) {
            double dist = distanceTo(target);
            // Needs a distance of 8 to 32 blocks and wins an 18% roll on each eligible tick, so it
            // takes about 5.6 ticks on average.
            if (dist >= 8.0 && dist <= 32.0 && random.nextFloat() < 0.18f) {
                performDashStrike(target);
                // nextInt(50) gives 0..49, so the cooldown is between 90 and 139 ticks.
                dashCooldown = 90 + random.nextInt(50);
            }
        }
    }

    private void performDashStrike(LivingEntity target) {
        Vec3 toTarget = target.position().subtract(position());
        double len = toTarget.length();
        // Guards against dividing by zero when both entities share a position.
        if (len < 0.0001) {
            return;
        }
        Vec3 dir = toTarget.scale(1.0 / len);
        // Stands on the line from the target back toward the caster, max(1.4, width + 0.7) away; a
        // 0.6-wide target gives 1.3, which is raised to 1.4.
        Vec3 dashPos = target.position().subtract(dir.scale(Math.max(1.4, target.getBbWidth() + 0.7)));
        // Y is taken from the target, not from the terrain.
        teleportTo(dashPos.x, target.getY(), dashPos.z);
        setDeltaMovement(dir.x * 0.35, 0.08, dir.z * 0.35);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_TELEPORT, getSoundSource(), 1.0f, 1.0f);
        // The box grows 2.25 on every side of the caster's new box, so it usually contains the
        // target. Each living, non-allied entity in it takes 1.25 times the attack damage, for
        // example 40 becomes 50.
        AABB hitBox = getBoundingBox().inflate(2.25);
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, hitBox,
                entity -> entity != this && entity.isAlive() && !isAlliedTo(entity))) {
            victim.hurt(bossHeavyPierceDamage(), (float) (getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.25));
        }
    }

    @Override
    protected void grantSignatureSkills() {
        // Wind + lightning storm package for Veldora.
        TrueDragonBossSpells.grantStorm(this);
        // Both grant calls run, storm first and killing arts second.
        TrueDragonBossSpells.grantKillingArts(this);
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        // Nests the with calls so that storm() and veldoraLightning() are joined first, and then
        // killingArts(this) is joined to that result.
        return TrueDragonBossSpells.with(
                TrueDragonBossSpells.with(
                        TrueDragonBossSpells.storm(),
                        TrueDragonBossSpells.veldoraLightning()),
                TrueDragonBossSpells.killingArts(this));
    }
}
