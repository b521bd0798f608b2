/*
 * Runs the demon blood awakening rite on one villager, deciding at a fixed age whether it turns or
 * dies. `begin` flags and freezes the villager, then spawns this entity holding the villager's and
 * feeder's UUIDs and the failure flag. Each server tick finds the villager by UUID, pins its
 * horizontal motion and plays a rising heartbeat. At `TURN_AT` it runs exactly one outcome, `turn`
 * or `reject`, and at `LIFE` the entity removes itself. Saving keeps the age, UUIDs and failure
 * flag until the outcome has run.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.registry.entity.HendricksonRegistration;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The demon blood awakening rite on a villager. The villager is frozen and made
 * invulnerable while a heartbeat builds; at {@link #TURN_AT} ticks it either
 * turns into Hendrickson (facing the feeder, if alive) or, when the rite failed,
 * dies to a failed-experiment blow with an announced line. The entity itself
 * is discarded at {@link #LIFE} ticks.
 */
public class DemonBloodAwakeningEntity extends Entity {

    /**
     * Persistent-data key set to true by `begin` and read by `converting`.
     */
    public static final String CONVERTING = "trnightmare_demon_blood_awakening";
    public static final int TURN_AT = 50;
    /**
     * The entity lingers 30 ticks after the outcome at tick 50 before being discarded at tick 80.
     */
    public static final int LIFE = 80;
    /**
     * Compared against squared distance, so players within 48 blocks (2304 squared) get the
     * message.
     */
    private static final double ANNOUNCE_RADIUS = 48.0;

    /**
     * Game time when the rite began; the default -1 makes `age` fall back to `tickCount`.
     */
    private static final EntityDataAccessor<Integer> BORN =
            SynchedEntityData.defineId(DemonBloodAwakeningEntity.class, EntityDataSerializers.INT);
    /**
     * Set to `!success` by `begin` and restored from the save, so a reloaded rite keeps its
     * outcome.
     */
    private static final EntityDataAccessor<Boolean> FAILED =
            SynchedEntityData.defineId(DemonBloodAwakeningEntity.class, EntityDataSerializers.BOOLEAN);

    // The rite targets the exact villager by UUID and survives save/reload (persisted below).
    @Nullable private UUID villager;
    @Nullable private java.util.UUID feeder;
    /**
     * Set when the outcome runs, so it happens once; it also stops the villager lookup and saving.
     */
    private boolean turned;

    public DemonBloodAwakeningEntity(EntityType<? extends DemonBloodAwakeningEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Whether the villager is mid-conversion. */
    public static boolean converting(Villager villager) {
        return villager.getPersistentData().getBoolean(CONVERTING);
    }

    /**
     * Start the rite for a villager. When {@code success} is false the rite
     * fails and the villager dies instead of turning.
     */
    public static void begin(ServerLevel level, Villager villager, @Nullable Player feeder, boolean success) {
        // The villager is flagged, frozen and made invulnerable before the entity exists, so
        // nothing can kill it during the rite.
        villager.getPersistentData().putBoolean(CONVERTING, true);
        villager.setNoAi(true);
        villager.setInvulnerable(true);
        DemonBloodAwakeningEntity entity = new DemonBloodAwakeningEntity(
                HendricksonRegistration.DEMON_BLOOD_AWAKENING.get(), level);
        entity.moveTo(villager.getX(), villager.getY(), villager.getZ(), villager.getYRot(), 0.0F);
        entity.entityData.set(BORN, (int) level.getGameTime());
        entity.entityData.set(FAILED, !success);
        entity.villager = villager.getUUID();
        entity.feeder = feeder != null ? feeder.getUUID() : null;
        level.addFreshEntity(entity);
        level.playSound(null, villager.getX(), villager.getY(), villager.getZ(),
                SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.HOSTILE, 1.6F, 0.5F);
        level.playSound(null, villager.getX(), villager.getY(), villager.getZ(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.0F, 0.6F);
        announce(level, villager.position(),
                Component.translatable("trnightmare.hendrickson.awakening")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    private static void announce(ServerLevel level, Vec3 at, Component message) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(at) <= ANNOUNCE_RADIUS * ANNOUNCE_RADIUS) {
                player.sendSystemMessage(message);
            }
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, -1);
        builder.define(FAILED, false);
    }

    /** Whether the rite fails and kills the villager instead of turning it. */
    public boolean failed() {
        return this.entityData.get(FAILED);
    }

    public float age(float partialTick) {
        int born = this.entityData.get(BORN);
        // Example: born at game time 1000, now 1030, partial tick 0.5 gives an age of 30.5.
        return born < 0 ? this.tickCount + partialTick : this.level().getGameTime() - born + partialTick;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // Partial tick 0 and the int cast give whole ticks for the modulo checks below.
        int t = (int) this.age(0.0F);
        Entity v = this.villager != null ? level.getEntity(this.villager) : null;
        if (!this.turned) {
            // If the villager has died or can't be found before the outcome, the rite ends with no
            // outcome.
            if (!(v instanceof Villager villager) || !villager.isAlive()) {
                this.discard();
                return;
            }
            // Only horizontal motion is cleared, so the villager can still fall.
            villager.setDeltaMovement(0.0, villager.getDeltaMovement().y, 0.0);
            // heartbeat crescendo
            if (t % 10 == 0) {
                // Volume and pitch grow with age; at t = 40 the volume is 1.5 + 1.2 = 2.7 and the
                // pitch 0.55 + 0.24 = 0.79.
                level.playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.5F + t * 0.03F, 0.55F + t * 0.006F);
            }
            // Fires at ticks 16, 32 and 48; the `t > 0` check skips tick 0.
            if (t > 0 && t % 16 == 0) {
                level.playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.VILLAGER_HURT, SoundSource.HOSTILE, 1.2F, 0.6F);
            }
            // `>=` instead of `==` still runs the outcome if the age skips past 50, as can happen
            // after a reload.
            if (t >= TURN_AT) {
                this.turned = true;
                if (this.failed()) {
                    this.reject(level, villager);
                } else {
                    this.turn(level, villager);
                }
            }
        }
        // Checked on every tick, turned or not, so the entity never outlives `LIFE`.
        if (t >= LIFE) {
            this.discard();
        }
    }

    /**
     * Replaces the villager with Hendrickson, facing and targeting the feeder
     * if the feeder is still alive.
     */
    private void turn(ServerLevel level, Villager villager) {
        Vec3 at = villager.position();
        float yaw = villager.getYRot();
        @Nullable LivingEntity respond = null;
        // The feeder counts only if it can be found by UUID and is alive; otherwise Hendrickson
        // keeps the villager's yaw and gets no target.
        if (this.feeder != null && level.getEntity(this.feeder) instanceof Player p && p.isAlive()) {
            respond = p;
            // wake facing the feeder
            yaw = (float) (Math.atan2(p.getZ() - at.z, p.getX() - at.x) * (180.0 / Math.PI)) - 90.0F;
        }
        // Position and yaw are read before the villager is removed and Hendrickson is spawned in
        // its place.
        villager.discard();
        HendricksonEntity.awaken(level, at, yaw, respond);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDER_DRAGON_FLAP,
                SoundSource.HOSTILE, 2.5F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ILLUSIONER_PREPARE_MIRROR,
                SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WITHER_AMBIENT,
                SoundSource.HOSTILE, 2.0F, 0.6F);
    }

    /**
     * The failed ending: the villager dies to a failed-experiment blow and
     * Hendrickson's failure line is announced to nearby players.
     */
    private void reject(ServerLevel level, Villager villager) {
        Vec3 at = villager.position();
        // Invulnerability from `begin` has to be removed first, or `hurt` would be rejected.
        villager.setInvulnerable(false);
        DamageSource melt = new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(NightmareDamageTypes.FAILED_EXPERIMENT));
        // If the blow is refused or the villager survives it, `kill` makes sure it dies.
        if (!villager.hurt(melt, villager.getMaxHealth() * 100.0F) || villager.isAlive()) {
            villager.kill();
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SLIME_BLOCK_BREAK,
                SoundSource.HOSTILE, 1.6F, 0.5F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WITHER_AMBIENT,
                SoundSource.HOSTILE, 1.2F, 1.4F);
        Component line = Component.literal("<").append(Component.translatable("trnightmare.hendrickson.name"))
                .append("> ").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)
                .append(Component.translatable("trnightmare.hendrickson.failed")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
        announce(level, at, line);
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) { return false; }

    @Override
    public boolean shouldBeSaved() {
        // Once the outcome has run, the entity is not saved, so a reload can't repeat it.
        return !this.turned && super.shouldBeSaved();
    }

    /**
     * Restores the rite; the saved age is clamped so a reloaded rite still
     * reaches its turn.
     */
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
        // The saved age is re-based on the current game time and capped at 49. A saved age of 70
        // restarts at 49, so the outcome runs a tick or so after loading; an age of 20 is kept as
        // is.
        this.entityData.set(BORN, (int) this.level().getGameTime() - Math.min(tag.getInt("Age"), TURN_AT - 1));
        this.villager = tag.hasUUID("Villager") ? tag.getUUID("Villager") : null;
        this.feeder = tag.hasUUID("Feeder") ? tag.getUUID("Feeder") : null;
        this.entityData.set(FAILED, tag.getBoolean("Failed"));
    }

    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
        // Stores elapsed ticks rather than the raw `BORN` value, since loading rebuilds `BORN`
        // from the current game time.
        tag.putInt("Age", (int) this.age(0.0F));
        tag.putBoolean("Failed", this.failed());
        if (this.villager != null) {
            tag.putUUID("Villager", this.villager);
        }
        if (this.feeder != null) {
            tag.putUUID("Feeder", this.feeder);
        }
    }
}
