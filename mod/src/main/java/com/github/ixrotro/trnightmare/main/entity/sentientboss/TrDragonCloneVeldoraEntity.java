/*
 * Dragon clone whose base attributes come from the VELDORA dragon definition. On each server tick
 * with a live, non-allied target while not sitting, it may dash-strike next to the target and then
 * casts black lightning in a mode picked by range. Two separate cooldowns gate the two actions,
 * and each is reset only after its action succeeds, so a failed attempt is retried on the next
 * tick.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TrDragonCloneVeldoraEntity extends AbstractTrDragonCloneEntity {
    private int blackLightningCooldown = 0;
    private int dashCooldown = 0;

    public TrDragonCloneVeldoraEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AbstractTrDragonCloneEntity.baseAttributes(
            DragonType.VELDORA.definition().maxHealth(),
            DragonType.VELDORA.definition().armor(),
            DragonType.VELDORA.definition().attackDamage(),
            DragonType.VELDORA.definition().movementSpeed(),
            DragonType.VELDORA.definition().followRange()
        );
    }

    @Override
    public DragonType dragonType() {
        return DragonType.VELDORA;
    }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        // Runs the parent's extras first, then stops on the client or when the clone is dead.
        if (this.level().isClientSide() || !this.isAlive()) return;
        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive() || isAlliedTo(target) || isOrderedToSit()) return;
        this.getLookControl().setLookAt(target, 40.0F, 40.0F);
        // Cooldowns count down only while a valid target exists, because the checks above return
        // first.
        if (this.blackLightningCooldown > 0) this.blackLightningCooldown--;
        if (this.dashCooldown > 0) this.dashCooldown--;
        if (this.dashCooldown <= 0) {
            double dist = this.distanceTo(target);
            // Between 8 and 32 blocks, each ready tick has an 18% chance; a miss leaves the
            // cooldown at zero, and a hit sets it to 90 to 139 ticks.
            if (dist >= 8.0D && dist <= 32.0D && this.random.nextFloat() < 0.18f) {
                performDashStrike(target);
                this.dashCooldown = 90 + this.random.nextInt(50);
            }
        }
        if (this.blackLightningCooldown > 0) return;
        // Measured again because a dash may have just moved the clone next to the target.
        double dist = this.distanceTo(target);
        // Beyond 24 blocks the mode is always 4; closer, it is mode 3 with a 45% chance, otherwise
        // mode 2. Mode 4 then waits 260 to 339 ticks, the others 90 to 139.
        int mode = dist > 24.0D ? 4 : (this.random.nextFloat() < 0.45f ? 3 : 2);
        if (performBlackLightning(target, mode)) {
            this.blackLightningCooldown = (mode == 4 ? 260 : 90) + this.random.nextInt(mode == 4 ? 80 : 50);
        }
    }

    private boolean performBlackLightning(LivingEntity target, int mode) {
        lookAt(target, 30.0F, 30.0F);
        if (mode == 4) {
            return triggerSkillPress("tensura:black_lightning", 4);
        }
        if (mode == 3) {
            // Mode 3 tries the 25-tick hold only if the press succeeds.
            if (!triggerSkillPress("tensura:black_lightning", 3)) return false;
            return triggerSkillHold("tensura:black_lightning", 25, 3);
        }
        return triggerSkillPress("tensura:black_lightning", 2);
    }

    private void performDashStrike(LivingEntity target) {
        Vec3 toTarget = target.position().subtract(this.position());
        double len = toTarget.length();
        // Prevents dividing by a near-zero length when both stand at the same spot.
        if (len < 1.0e-4D) return;
        Vec3 dir = toTarget.scale(1.0D / len);
        // The clone lands on the target's side facing its start point, backed off by the larger of
        // 1.4 and target width plus 0.7: a 0.6-wide target gives 1.4, and a 2.0-wide one gives
        // 2.7.
        Vec3 dashPos = target.position().subtract(dir.scale(Math.max(1.4D, target.getBbWidth() + 0.7D)));
        this.teleportTo(dashPos.x, target.getY(), dashPos.z);
        this.setDeltaMovement(dir.x * 0.35D, 0.08D, dir.z * 0.35D);
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ENDERMAN_TELEPORT, this.getSoundSource(), 1.0F, 1.0F);
        AABB hitBox = this.getBoundingBox().inflate(2.25D);
        for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class, hitBox, entity -> entity != this && entity.isAlive() && !isAlliedTo(entity))) {
            // Each living non-allied entity in the box takes 1.25 times attack damage, so 40
            // becomes 50.
            victim.hurt(bossHeavyPierceDamage(), (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.25D));
        }
    }
}
