/*
 * Keeps a tiny GeckoLib chain attached to one living target. Each tick it looks the target up,
 * copies the target's position and rotation, and on the server discards itself once the target
 * cannot be found or has died. The target is tracked by runtime id for a lookup that works on
 * either side, and by UUID as a server-only fallback that is also the only link kept through
 * saving.
 */
package com.github.ixrotro.trnightmare.entity.mysticism;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/** GeckoLib chain entity that follows the Enkidu-bound target. */
public class EnkiduChainEntity extends AbstractMysticismGeoEntity {

    private static final RawAnimation WRAP_ANIMATION = RawAnimation.begin().thenPlay("animation.enkidu_chain.idle");

    @Nullable
    private UUID targetUuid;
    /**
     * A value of -1 means no runtime id is known, and resolveTarget then skips straight to the
     * UUID lookup.
     */
    private int targetEntityId = -1;

    public EnkiduChainEntity(EntityType<? extends EnkiduChainEntity> type, Level level) {
        super(type, level);
    }

    public EnkiduChainEntity(Level level, LivingEntity target) {
        this(NightmareEntityTypes.ENKIDU_CHAIN.get(), level);
        this.targetUuid = target.getUUID();
        this.targetEntityId = target.getId();
        this.setBoundingBox(new AABB(-0.01D, 0D, -0.01D, 0.01D, 0.01D, 0.01D));
        this.setPos(target.getX(), target.getY(), target.getZ());
    }

    @Override
    public void tick() {
        // Base entity ticking runs first, before the chain is moved onto its target.
        super.tick();

        LivingEntity target = resolveTarget();
        if (target == null) {
            // Only the server discards the chain; the client copy goes away when the server's
            // removal reaches it. A missing target and a dead target are handled the same way.
            if (!level().isClientSide()) {
                this.discard();
            }
            return;
        }
        if (!target.isAlive()) {
            if (!level().isClientSide()) {
                this.discard();
            }
            return;
        }

        // The position and rotation are copied every tick, so the chain tracks the target with no
        // lag on the side that resolves it.
        this.setPos(target.getX(), target.getY(), target.getZ());
        this.setYRot(target.getYRot());
        this.setXRot(target.getXRot());
    }

    @Nullable
    public LivingEntity resolveTarget() {
        // A stale id that now points at nothing, or at a non-living entity, falls through to the
        // UUID lookup instead of failing.
        if (targetEntityId >= 0) {
            Entity entity = level().getEntity(targetEntityId);
            if (entity instanceof LivingEntity living) return living;
        }
        // The UUID fallback is tried only on a ServerLevel; on a client it returns null.
        if (targetUuid != null && level() instanceof ServerLevel sl) {
            Entity entity = sl.getEntity(targetUuid);
            return entity instanceof LivingEntity living ? living : null;
        }
        return null;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller with no transition time sets the same one-shot animation on every
        // frame and always continues.
        controllers.add(new AnimationController<>(this, "wrap", 0, state -> {
            state.setAnimation(WRAP_ANIMATION);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A tag without the key leaves any UUID already held unchanged.
        if (tag.hasUUID("Target")) {
            targetUuid = tag.getUUID("Target");
        }
        // Runtime ids do not survive a reload, so only the UUID is trusted after loading.
        targetEntityId = -1;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // The UUID is written only when known; a chain loaded without it resolves no target and
        // discards itself on its first server tick.
        if (targetUuid != null) {
            tag.putUUID("Target", targetUuid);
        }
        tag.putInt("TargetId", targetEntityId);
    }
}
