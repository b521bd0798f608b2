/*
 * A scheduled bolt entity that stays at its ground point: after DELAY ticks a warning lasting WARN
 * ticks starts, and on the tick where tickCount equals DELAY plus WARN the server strikes. The
 * strike looks up the owner by UUID, applies a lightning spell blast whose radius depends on
 * MASSIVE, and sends sparks, a flash and two sounds. The entity is then kept for STRIKE_TICKS more
 * ticks before it is discarded. Timing, size and hue are synced entity data, so the public age and
 * hue getters work on the client, while damage and owner stay in server fields.
 */
package com.github.ixrotro.trnightmare.entity.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielCore;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A delayed lightning strike. After a delay and a warning period the bolt
 * lands at its ground point, dealing lightning spell-blast damage in an area.
 * Massive bolts have a larger radius and louder impact.
 */
public class AsrielLightningEntity extends Entity {

    private static final EntityDataAccessor<Integer> DELAY =
            SynchedEntityData.defineId(AsrielLightningEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WARN =
            SynchedEntityData.defineId(AsrielLightningEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> MASSIVE =
            SynchedEntityData.defineId(AsrielLightningEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> HUE =
            SynchedEntityData.defineId(AsrielLightningEntity.class, EntityDataSerializers.FLOAT);

    /** Ticks the bolt itself stays visible after the strike lands. */
    public static final int STRIKE_TICKS = 10;

    /**
     * Blast radius of a normal bolt; radius() picks this or MASSIVE_RADIUS from the synced MASSIVE
     * flag.
     */
    private static final double BOLT_RADIUS = 2.0;
    private static final double MASSIVE_RADIUS = 6.0;

    @Nullable
    private UUID ownerId;
    private float damage;

    public AsrielLightningEntity(EntityType<? extends AsrielLightningEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        // Lets the entity render even when its bounding box is out of view.
        this.noCulling = true;
    }

    /**
     * Schedule a strike: after {@code delay} ticks a {@code warn}-tick warning
     * shows at {@code ground}, then the bolt crashes with {@code damage}.
     */
    public static void spawn(LivingEntity owner, Vec3 ground, int delay, int warn,
                             boolean massive, float hue, float damage) {
        AsrielLightningEntity bolt = new AsrielLightningEntity(
                NightmareEntityTypes.ASRIEL_LIGHTNING.get(), owner.level());
        // Only the UUID is kept; strike resolves it to a live entity when the bolt lands.
        bolt.ownerId = owner.getUUID();
        bolt.setPos(ground);
        bolt.entityData.set(DELAY, delay);
        bolt.entityData.set(WARN, warn);
        bolt.entityData.set(MASSIVE, massive);
        bolt.entityData.set(HUE, hue);
        bolt.damage = damage;
        owner.level().addFreshEntity(bolt);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DELAY, 0);
        // These defaults apply only when spawn does not overwrite them; spawn sets all four.
        builder.define(WARN, 20);
        builder.define(MASSIVE, false);
        builder.define(HUE, 0f);
    }

    public boolean isMassive() {
        return this.entityData.get(MASSIVE);
    }

    public float hue() {
        return this.entityData.get(HUE);
    }

    public double radius() {
        return this.isMassive() ? MASSIVE_RADIUS : BOLT_RADIUS;
    }

    public float warningAge(float partialTick) {
        // Ticks since the warning began: with DELAY 10, at tickCount 25 and partialTick 0.5 this
        // is 15.5, and it is negative before the warning starts.
        return this.tickCount + partialTick - this.entityData.get(DELAY);
    }

    public int warnTicks() {
        return this.entityData.get(WARN);
    }

    public float strikeAge(float partialTick) {
        // Negative until the strike: with DELAY 10 and WARN 20, tickCount 25 gives -5 and
        // tickCount 32 gives 2.
        return this.warningAge(partialTick) - this.warnTicks();
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level() instanceof ServerLevel level) {
            // With DELAY 10 and WARN 20, the bolt strikes at tick 30 and is discarded at tick 41,
            // once tickCount passes 40.
            int strikeTick = this.entityData.get(DELAY) + this.entityData.get(WARN);
            // The equality test fires the strike on exactly one tick.
            if (this.tickCount == strikeTick) {
                this.strike(level);
            } else if (this.tickCount > strikeTick + STRIKE_TICKS) {
                this.discard();
            }
        }
    }

    /** The bolt lands: AoE damage, impact particles and sounds. */
    private void strike(ServerLevel level) {
        // Without a loaded living owner no damage is dealt, yet the particles and sounds below
        // still play.
        if (this.ownerId != null && level.getEntity(this.ownerId) instanceof LivingEntity owner) {
            AsrielCore.spellBlast(owner, this, this.position(), this.radius(),
                    TensuraDamageTypes.LIGHTNING_ELEMENTAL, 3, this.damage);
        }
        double r = this.radius();
        // A normal bolt sends 40 sparks spread 1 block horizontally; a massive one sends 120
        // spread 3 blocks.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.5, this.getZ(),
                this.isMassive() ? 120 : 40, r * 0.5, 0.5, r * 0.5, 0.4);
        level.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY() + 1.0, this.getZ(),
                1, 0, 0, 0, 0);
        // A massive bolt is louder and lower pitched: impact at volume 4 and pitch 0.6 against 1.5
        // and 1.1.
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_IMPACT, net.minecraft.sounds.SoundSource.PLAYERS,
                this.isMassive() ? 4f : 1.5f, this.isMassive() ? 0.6f : 1.1f);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, net.minecraft.sounds.SoundSource.PLAYERS,
                this.isMassive() ? 6f : 1f, this.isMassive() ? 0.7f : 1.3f);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 65536.0; // 256 blocks
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
