/*
 * Dragon clone whose base attributes come from the VELGRYND definition. While it has a live,
 * non-allied target and is not sitting, it casts one of four fire skills at random whenever its
 * cooldown has run out. The cooldown is set to 80 to 129 ticks only when the chosen cast reports
 * success, so a failed cast is retried on the next tick.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class TrDragonCloneVelgryndEntity extends AbstractTrDragonCloneEntity {
    private int fireMagicCooldown = 0;

    public TrDragonCloneVelgryndEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AbstractTrDragonCloneEntity.baseAttributes(
            DragonType.VELGRYND.definition().maxHealth(),
            DragonType.VELGRYND.definition().armor(),
            DragonType.VELGRYND.definition().attackDamage(),
            DragonType.VELGRYND.definition().movementSpeed(),
            DragonType.VELGRYND.definition().followRange()
        );
    }

    @Override
    public DragonType dragonType() {
        return DragonType.VELGRYND;
    }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        if (this.level().isClientSide() || !this.isAlive()) return;
        // Counted down before the target checks, so the cooldown keeps running even with no
        // target.
        if (this.fireMagicCooldown > 0) this.fireMagicCooldown--;
        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive() || isAlliedTo(target) || isOrderedToSit()) return;
        if (this.fireMagicCooldown > 0) return;
        lookAt(target, 30.0F, 30.0F);
        // nextInt(4) gives each of the four casts a one-in-four chance.
        boolean casted = switch (this.random.nextInt(4)) {
            case 0 -> castFireBall();
            case 1 -> castFireLance();
            case 2 -> castFireStorm();
            default -> castFlareCircle();
        };
        if (casted) this.fireMagicCooldown = 80 + this.random.nextInt(50);
    }

    private boolean castFireBall() {
        return triggerSkillRelease("tensura:fire_ball", 220, 0);
    }

    private boolean castFireLance() {
        // Fire lance, like flare circle below, needs a successful press before its release or
        // hold.
        if (!triggerSkillPress("tensura:fire_lance", 0)) return false;
        return triggerSkillRelease("tensura:fire_lance", 220, 0);
    }

    private boolean castFireStorm() {
        // About 35% of storms use mode 1, which needs a press first; mode 0 goes straight to
        // release.
        int mode = this.random.nextFloat() < 0.35f ? 1 : 0;
        if (mode == 1 && !triggerSkillPress("tensura:fire_storm", 1)) return false;
        return triggerSkillRelease("tensura:fire_storm", 220, mode);
    }

    private boolean castFlareCircle() {
        if (!triggerSkillPress("tensura:flare_circle", 0)) return false;
        return triggerSkillHold("tensura:flare_circle", 260, 0);
    }
}
