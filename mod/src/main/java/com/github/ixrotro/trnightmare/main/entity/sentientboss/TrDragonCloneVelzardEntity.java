/*
 * A dragon-clone boss that takes its stats from the VELZARD dragon definition and adds ice-magic
 * casting to the shared sentient-boss tick. On the server, each tick first runs the parent extras,
 * then counts down its own cooldown. When there is a live, non-allied target and the clone is not
 * sitting, it picks one of four ice skills at random. The cooldown is re-armed only when the
 * chosen cast reports success.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class TrDragonCloneVelzardEntity extends AbstractTrDragonCloneEntity {
    /**
     * Ticks left before the next ice cast may be attempted; zero means ready.
     */
    private int iceMagicCooldown = 0;

    public TrDragonCloneVelzardEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(
                DragonType.VELZARD.definition().maxHealth(),
                DragonType.VELZARD.definition().armor(),
                DragonType.VELZARD.definition().attackDamage(),
                DragonType.VELZARD.definition().movementSpeed(),
                DragonType.VELZARD.definition().followRange());
    }

    @Override
    public DragonType dragonType() {
        return DragonType.VELZARD;
    }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        if (this.level().isClientSide() || !this.isAlive()) return;
        // The countdown runs even when there is no target, so a clone that loses its target can be
        // ready to cast as soon as it finds a new one.
        if (this.iceMagicCooldown > 0) --this.iceMagicCooldown;

        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive() || this.isAlliedTo(target)) return;
        if (this.isOrderedToSit() || this.iceMagicCooldown > 0) return;

        this.lookAt(target, 30f, 30f);
        // Each of the four skills has a 1/4 chance; the default branch covers value 3.
        boolean casted = switch (this.random.nextInt(4)) {
            case 0 -> this.castIcicleRain();
            case 1 -> this.castIceWall();
            case 2 -> this.castIcicleLance();
            default -> this.castIceBlizzard();
        };
        // A failed cast leaves the cooldown at 0, so another random pick is tried on the next
        // tick. A success waits 90 to 149 ticks.
        if (casted) this.iceMagicCooldown = 90 + this.random.nextInt(60);
    }

    private boolean castIcicleRain() {
        // Icicle rain and icicle lance need a successful press before the release; if the press
        // fails, the cast counts as not done.
        if (!this.triggerSkillPress("tensura:icicle_rain", 0)) return false;
        return this.triggerSkillRelease("tensura:icicle_rain", 220, 0);
    }

    private boolean castIceWall() {
        return this.triggerSkillRelease("tensura:ice_wall", 220, 0);
    }

    private boolean castIcicleLance() {
        if (!this.triggerSkillPress("tensura:icicle_lance", 0)) return false;
        return this.triggerSkillRelease("tensura:icicle_lance", 220, 0);
    }

    private boolean castIceBlizzard() {
        if (!this.triggerSkillPress("tensura:ice_blizzard", 0)) return false;
        // The blizzard is pressed and then held rather than released, with a longer duration of
        // 260 than the 220 used by the other skills.
        return this.triggerSkillHold("tensura:ice_blizzard", 260, 0);
    }
}
