/*
 * Plays a timed summoning scene in which the given Demon Hearts merge into one point and a
 * BarujaEntity spawns partway through. begin works out the centre, stores each heart's offset in
 * synced data and adds the ritual, and clients rebuild the offset array whenever that data
 * changes. Age is measured from a synced start game time, so server and client share one timeline.
 * tick plays the sounds, summons once at SUMMON_AT and removes the ritual at LIFE. A loaded ritual
 * resumes before the summon point, and a ritual that has summoned is not saved.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.registry.entity.DemonEntityRegistration;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public class BarujaRitualEntity extends Entity {

    /**
     * Ticks since the start, as measured by age.
     */
    public static final int RISE_TICKS = 30;
    public static final int GATHER_TICKS = 72;
    public static final int SUMMON_AT = 92;
    public static final int LIFE = 124;

    /**
     * Radius for turning the boss toward the nearest player and for sending the awakening message.
     */
    private static final double ANNOUNCE_RADIUS = 96.0;

    /**
     * Game time at which the ritual began, or -1 until set; synced so clients compute the same
     * age.
     */
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(BarujaRitualEntity.class, EntityDataSerializers.INT);
    // The merged Demon Hearts' positions, as offsets from the ritual centre.
    private static final EntityDataAccessor<CompoundTag> HEARTS = SynchedEntityData.defineId(BarujaRitualEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Decoded copy of HEARTS, refreshed on sync updates and on load.
     */
    private Vec3[] hearts = new Vec3[0];
    /**
     * Server-side flag so summon runs only once.
     */
    private boolean summoned;

    public BarujaRitualEntity(EntityType<? extends BarujaRitualEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    // Merge the used hearts into one summoning circle and gather them in.
    public static void begin(ServerLevel level, List<DemonHeartEntity> used) {
        Vec3 sum = Vec3.ZERO;
        double floor = Double.MAX_VALUE;
        for (DemonHeartEntity heart : used) {
            sum = sum.add(heart.position());
            floor = Math.min(floor, heart.getY());
        }
        // The centre is the mean horizontal position at the lowest heart's height, so hearts at y
        // 64 and 66 give y 64. The list must be non-empty, since x and z divide by its size.
        Vec3 center = new Vec3(sum.x / used.size(), floor, sum.z / used.size());

        ListTag list = new ListTag();
        for (DemonHeartEntity heart : used) {
            // Offsets are stored as floats relative to the centre: a heart 2 blocks east at the
            // lowest height becomes (2, 0, 0).
            Vec3 offset = heart.position().subtract(center);
            CompoundTag entry = new CompoundTag();
            entry.putFloat("X", (float) offset.x);
            entry.putFloat("Y", (float) offset.y);
            entry.putFloat("Z", (float) offset.z);
            list.add(entry);
            heart.discard();
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Hearts", list);

        BarujaRitualEntity ritual = new BarujaRitualEntity(DemonEntityRegistration.BARUJA_RITUAL.get(), level);
        ritual.moveTo(center.x, center.y, center.z, 0.0F, 0.0F);
        // The start game time is truncated to int to fit the synced field.
        ritual.entityData.set(BORN, (int) level.getGameTime());
        ritual.entityData.set(HEARTS, tag);
        level.addFreshEntity(ritual);

        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 4.0F, 0.5F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3.0F, 0.4F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A value of -1 makes age fall back to tickCount.
        builder.define(BORN, -1);
        builder.define(HEARTS, new CompoundTag());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (HEARTS.equals(key)) {
            this.hearts = readHearts(entityData.get(HEARTS));
        }
    }

    private static Vec3[] readHearts(CompoundTag tag) {
        ListTag list = tag.getList("Hearts", Tag.TAG_COMPOUND);
        Vec3[] out = new Vec3[list.size()];
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            out[i] = new Vec3(entry.getFloat("X"), entry.getFloat("Y"), entry.getFloat("Z"));
        }
        return out;
    }

    public Vec3[] hearts() {
        return hearts;
    }

    public float age(float partial) {
        int born = entityData.get(BORN);
        // With born 1000, game time 1050 and partial 0.5, age is 50.5.
        return born < 0 ? this.tickCount + partial : level().getGameTime() - born + partial;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        int age = (int) age(0.0F);
        // A heartbeat plays every 10 ticks before the summon, louder and higher as it nears. At
        // age 50, k is about 0.54, giving volume about 3.59 and pitch about 0.77.
        if (age < SUMMON_AT && age % 10 == 0) {
            float k = Mth.clamp((float) age / SUMMON_AT, 0.0F, 1.0F);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.5F + 2.0F * k, 0.5F + 0.5F * k);
        }
        if (age == RISE_TICKS) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 4.0F, 0.4F);
        }
        // The flag keeps this to one call, even though age stays at or past SUMMON_AT on later
        // ticks.
        if (age >= SUMMON_AT && !summoned) {
            summoned = true;
            summon(level);
        }
        if (age >= LIFE) {
            this.discard();
        }
    }

    private void summon(ServerLevel level) {
        BarujaEntity baruja = DemonEntityRegistration.BARUJA.get().create(level);
        // If creation fails, no boss appears, but the ritual still counts as summoned and is
        // discarded at LIFE.
        if (baruja == null) {
            return;
        }
        Player nearest = level.getNearestPlayer(this, ANNOUNCE_RADIUS);
        float yaw = 0.0F;
        if (nearest != null) {
            // atan2 of dz and dx gives a world angle, and subtracting 90 turns it into yaw facing
            // the player. A player due +z gives 90 - 90 = 0.
            yaw = (float) (Mth.atan2(nearest.getZ() - getZ(), nearest.getX() - getX()) * Mth.RAD_TO_DEG) - 90.0F;
        }
        baruja.moveTo(getX(), getY(), getZ(), yaw, 0.0F);
        baruja.setYBodyRot(yaw);
        baruja.setYHeadRot(yaw);
        // Applies spawn finalisation with the EVENT spawn type before the boss is added to the
        // level.
        EventHooks.finalizeMobSpawn(baruja, level, level.getCurrentDifficultyAt(blockPosition()), MobSpawnType.EVENT, null);
        level.addFreshEntity(baruja);

        level.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 5.0F, 0.5F);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 5.0F, 0.6F);

        Component message = Component.translatable("trnightmare.baruja.awaken").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
        for (ServerPlayer player : level.players()) {
            // Compares squared distances, so a player exactly 96 blocks away still gets the
            // message.
            if (player.distanceToSqr(this) <= ANNOUNCE_RADIUS * ANNOUNCE_RADIUS) {
                player.sendSystemMessage(message);
            }
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Once the summon has happened the ritual is dropped on save, so reloading cannot summon a
        // second boss.
        return !summoned && super.shouldBeSaved();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        int age = tag.getInt("Age");
        // Rebuilds the start time from the saved age and the current game time, capped at
        // SUMMON_AT - 1 so the summon still happens; a saved age of 110 resumes at 91.
        entityData.set(BORN, (int) level().getGameTime() - Math.min(age, SUMMON_AT - 1));
        entityData.set(HEARTS, tag.getCompound("Ritual"));
        this.hearts = readHearts(tag.getCompound("Ritual"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Age is saved as whole ticks, and the heart offsets are saved as a copy of the synced
        // tag.
        tag.putInt("Age", (int) age(0.0F));
        tag.put("Ritual", entityData.get(HEARTS).copy());
    }
}
