package com.github.ixrotro.trnightmare.entity.endboss;

import com.github.ixrotro.trnightmare.config.mob.EndBossConfig;
import com.github.ixrotro.trnightmare.registry.entity.EndBossRegistration;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A chorus stem planted by its owner.
 *
 * <p>It grows over {@link #GROW_TICKS}, is felled after a configured number of blows, then
 * withers over {@link #WITHER_TICKS} and is removed. It also withers once its owner has been
 * gone for a while. It is never saved.
 */
public class ChorusGraftEntity extends Entity {

    public static final int GROW_TICKS = 30;
    public static final int MARK_TICKS = 24;
    public static final int WITHER_TICKS = 30;
    /** Height of the stem (blocks). */
    public static final float HEIGHT = 3.2F;

    /**
     * Game time of planting. growth() and grown() count from it.
     */
    private static final EntityDataAccessor<Integer> BORN =
            SynchedEntityData.defineId(ChorusGraftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MARKED =
            SynchedEntityData.defineId(ChorusGraftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WITHER =
            SynchedEntityData.defineId(ChorusGraftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HITS =
            SynchedEntityData.defineId(ChorusGraftEntity.class, EntityDataSerializers.INT);
    /** Game time of the last struck blow (synced), for the damage flash and shudder. */
    private static final EntityDataAccessor<Integer> SHAKE =
            SynchedEntityData.defineId(ChorusGraftEntity.class, EntityDataSerializers.INT);

    @Nullable
    private UUID owner;
    private int orphan;
    private int lastHit = -100;

    public ChorusGraftEntity(EntityType<? extends ChorusGraftEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static ChorusGraftEntity plant(ServerLevel level, Entity owner, Vec3 at) {
        ChorusGraftEntity g = new ChorusGraftEntity(EndBossRegistration.CHORUS_GRAFT.get(), level);
        g.entityData.set(BORN, (int) level.getGameTime());
        g.owner = owner.getUUID();
        g.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360F, 0);
        level.addFreshEntity(g);
        level.playSound(null, BlockPos.containing(at),
                SoundEvents.CHORUS_FLOWER_GROW,
                SoundSource.HOSTILE, 1.5F, 0.6F);
        return g;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, 0);
        // -1000 means "never". MARKED, WITHER and SHAKE start far enough back that marked() is
        // false and shake() is 0, and withering() treats exactly -1000 as unset.
        builder.define(MARKED, -1000);
        builder.define(WITHER, -1000);
        builder.define(HITS, 0);
        builder.define(SHAKE, -1000);
    }

    public float bornAge(float partial) {
        return (level().getGameTime() - this.entityData.get(BORN)) + partial;
    }

    /** 0-1 growth: rises linearly over GROW_TICKS, and shrinks back over WITHER_TICKS while withering. */
    public float growth(float partial) {
        // Age 15 gives k = 0.5, and 15 ticks into withering gives w = 0.5. While withering, the
        // smaller of the two is used.
        float k = Math.min(1F, this.bornAge(partial) / (float) GROW_TICKS);
        float w = Math.max(0F, 1F - this.witherAge(partial) / (float) WITHER_TICKS);
        return this.withering() ? Math.min(k, w) : k;
    }

    /** Fully grown and not withering. */
    public boolean grown() {
        return this.bornAge(0F) >= GROW_TICKS && !this.withering();
    }

    /** Ticks since the stem was last marked. */
    public float markAge(float partial) {
        return (level().getGameTime() - this.entityData.get(MARKED)) + partial;
    }

    public boolean marked() {
        // Counts as marked for MARK_TICKS plus 10, that is 34 ticks after mark().
        return this.markAge(0F) < MARK_TICKS + 10F;
    }

    public void mark() {
        this.entityData.set(MARKED, (int) level().getGameTime());
    }

    public float witherAge(float partial) {
        return (level().getGameTime() - this.entityData.get(WITHER)) + partial;
    }

    public boolean withering() {
        // wither() stamps the current game time, so any value above the -1000 default means it has
        // run.
        return this.entityData.get(WITHER) > -1000;
    }

    public void wither() {
        // Only the first call stamps the time, so repeated calls do not restart the fade.
        if (!this.withering()) {
            this.entityData.set(WITHER, (int) level().getGameTime());
        }
    }

    public int hits() {
        return this.entityData.get(HITS);
    }

    /** 1 right after a blow, easing out over ~8 ticks — drives the shudder and the flash. */
    public float shake(float partial) {
        float age = (level().getGameTime() - this.entityData.get(SHAKE)) + partial;
        return Math.max(0F, 1F - age / 8F);
    }

    public boolean ownedBy(Entity entity) {
        return this.owner != null && this.owner.equals(entity.getUUID());
    }

    /** The stem's crown. */
    public Vec3 top() {
        return this.position().add(0, HEIGHT, 0);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // A stem not made through plant() has no owner and is removed on its first server tick.
        if (this.owner == null) {
            this.discard();
            return;
        }
        // Wither once the owner has been gone or dead for 40 ticks.
        if (this.tickCount % 20 == 0) {
            Entity boss = level.getEntity(this.owner);
            // Counted in 20-tick steps. Two checks in a row without a live owner start the wither,
            // and a live owner resets the count.
            this.orphan = (boss == null || !boss.isAlive()) ? this.orphan + 20 : 0;
            if (this.orphan >= 40) {
                this.wither();
            }
        }
        // Felled or orphaned stems are removed WITHER_TICKS (30) after withering starts.
        if (this.withering() && this.witherAge(0F) >= WITHER_TICKS) {
            this.discard();
        }
    }

    @Override
    public boolean isPickable() {
        // A withering stem can no longer be targeted.
        return !this.withering();
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // Non-positive damage and blows on a withering stem are ignored, so the felling below
        // happens only once.
        if (!(level() instanceof ServerLevel level) || this.withering() || amount <= 0F) {
            return false;
        }
        // Only a real attacker counts; the boss and its minions cannot damage the stem.
        Entity attacker = source.getEntity();
        if (attacker == null || attacker instanceof EndBossEntity || EndBossEntity.isEndMinion(attacker)) {
            return false;
        }
        // Spectators cannot damage it.
        if (attacker instanceof Player p && p.isSpectator()) {
            return false;
        }
        // At most one counted blow every 8 ticks.
        if (this.tickCount - this.lastHit < 8) {
            return false;
        }
        this.lastHit = this.tickCount;
        int hits = this.hits() + 1;
        this.entityData.set(HITS, hits);
        this.entityData.set(SHAKE, (int) level.getGameTime());
        EndBossConfig cfg = EndBossConfig.get();
        // Falls back to 3 without a config. Configured values below 1 become 1, so a single blow
        // can fell it.
        int max = cfg == null ? 3 : Math.max(1, cfg.gardenerGraftHits);
        level.playSound(null, this.blockPosition(),
                hits >= max ? SoundEvents.CHORUS_FLOWER_DEATH : SoundEvents.WOOD_HIT,
                SoundSource.HOSTILE, 1.4F, 0.8F);
        if (hits >= max) {
            // Felled: burst of effects, then wither away.
            EndFxEntity.visual(level, 5, this.position().add(0, 1.2, 0),
                    Vec3.ZERO, 1.6F, 20, 2);
            this.wither();
        }
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
    }
}
