/*
 * Runs a timed summoning as an entity without physics whose age comes from a synched birth tick.
 * begin turns offering entities into offsets and kinds in a synched compound tag, discards them
 * and spawns the ritual, and every side decodes that tag into parallel arrays. On the server, tick
 * plays rising heartbeats, a charge sound at RISE_TICKS, a single summon and finally removal.
 * After the summon the entity is no longer saved, and loading caps the age below SUMMON_AT.
 */
package com.github.ixrotro.trnightmare.entity.dragowarden;

import com.github.ixrotro.trnightmare.registry.entity.DragoWardenRegistration;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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

/**
 * The Drago Warden summoning ritual at a sculk shrieker: the consumed essences are drawn into
 * the shrieker, which calls the Drago Warden at {@link #SUMMON_AT}. Timeline in ticks of age,
 * like the Baruja ritual: a heartbeat every 10 ticks, a charge at {@link #RISE_TICKS}, the boss
 * at {@link #SUMMON_AT} and removal at {@link #LIFE}.
 */
public class DragoWardenRitualEntity extends Entity {

    public static final int RISE_TICKS = 40;
    public static final int SUMMON_AT = 110;
    public static final int LIFE = 140;
    /**
     * Radius in blocks for choosing which player the warden faces and who hears the awakening
     * message.
     */
    private static final double ANNOUNCE_RADIUS = 96.0;

    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(DragoWardenRitualEntity.class, EntityDataSerializers.INT);
    /**
     * Offsets and kinds travel together in one compound tag, which onSyncedDataUpdated decodes on
     * each side.
     */
    private static final EntityDataAccessor<CompoundTag> OFFERINGS = SynchedEntityData.defineId(DragoWardenRitualEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Decoded arrays of OFFERINGS, kept parallel by index. They stay empty until the tag is read.
     */
    private Vec3[] offerings = new Vec3[0];
    private int[] kinds = new int[0];
    /**
     * Guards against a second summon. It is not written to the save.
     */
    private boolean summoned;

    public DragoWardenRitualEntity(EntityType<? extends DragoWardenRitualEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Consumes the offerings into one ritual centred on the shrieker. */
    public static void begin(ServerLevel level, BlockPos shrieker, List<EssenceOfferingEntity> used) {
        // The centre is the bottom centre of the block space directly above the shrieker.
        Vec3 center = Vec3.atBottomCenterOf(shrieker.above());
        ListTag list = new ListTag();
        for (EssenceOfferingEntity offering : used) {
            // Offsets are stored relative to the centre as floats. Example: an offering at (10.5,
            // 64, 3.5) with the centre at (12.5, 64, 5.5) stores (-2, 0, -2).
            Vec3 offset = offering.position().subtract(center);
            CompoundTag entry = new CompoundTag();
            entry.putFloat("X", (float) offset.x);
            entry.putFloat("Y", (float) offset.y);
            entry.putFloat("Z", (float) offset.z);
            entry.putInt("Kind", offering.kind());
            list.add(entry);
            // Each offering is discarded right after it is recorded.
            offering.discard();
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Offerings", list);
        DragoWardenRitualEntity ritual = new DragoWardenRitualEntity(DragoWardenRegistration.DRAGO_WARDEN_RITUAL.get(), level);
        ritual.moveTo(center.x, center.y, center.z, 0.0F, 0.0F);
        ritual.entityData.set(BORN, (int) level.getGameTime());
        // Setting the value also calls onSyncedDataUpdated on the server, so the server-side
        // arrays are filled before the entity is added.
        ritual.entityData.set(OFFERINGS, tag);
        level.addFreshEntity(ritual);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 4.0F, 0.6F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, -1);
        builder.define(OFFERINGS, new CompoundTag());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (OFFERINGS.equals(key)) read(entityData.get(OFFERINGS));
    }

    /**
     * Rebuilds both arrays at the list's length. A missing list gives empty arrays.
     */
    private void read(CompoundTag tag) {
        ListTag list = tag.getList("Offerings", Tag.TAG_COMPOUND);
        offerings = new Vec3[list.size()];
        kinds = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            offerings[i] = new Vec3(e.getFloat("X"), e.getFloat("Y"), e.getFloat("Z"));
            kinds[i] = e.getInt("Kind");
        }
    }

    /** Offsets of the consumed offerings from the ritual centre. */
    public Vec3[] offerings() {
        return offerings;
    }

    /** Kind of each offering (0 dragon essence, 1 elder essence), parallel to {@link #offerings()}. */
    public int[] kinds() {
        return kinds;
    }

    public float age(float partial) {
        int born = entityData.get(BORN);
        // Example: born at tick 2000, game time 2055 and partial 0.25 give an age of 55.25.
        return born < 0 ? this.tickCount + partial : level().getGameTime() - born + partial;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        int age = (int) age(0.0F);
        // Beats at ages 0, 10 and so on up to 100. At age 50, k is about 0.455, giving a volume of
        // about 3.41 and a pitch of about 0.73. At age 0 they are 2.5 and 0.5.
        if (age < SUMMON_AT && age % 10 == 0) {
            float k = Mth.clamp((float) age / SUMMON_AT, 0.0F, 1.0F);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.5F + 2.0F * k, 0.5F + 0.5F * k);
        }
        // The test is equality, so the charge sound plays only on a tick whose age is exactly 40.
        if (age == RISE_TICKS) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 4.0F, 0.4F);
        }
        // Uses >= so a ritual whose age jumps past SUMMON_AT still summons, once.
        if (age >= SUMMON_AT && !summoned) {
            summoned = true;
            summon(level);
        }
        // After a summon at 110, the ritual lingers until age 140 before it is discarded.
        if (age >= LIFE) this.discard();
    }

    private void summon(ServerLevel level) {
        DragoWardenEntity warden = DragoWardenRegistration.DRAGO_WARDEN.get().create(level);
        // If creation returns null nothing spawns, and because summoned is already set, no retry
        // follows.
        if (warden == null) return;
        Player nearest = level.getNearestPlayer(this, ANNOUNCE_RADIUS);
        float yaw = nearest == null ? 0.0F
                : (float) (Mth.atan2(nearest.getZ() - getZ(), nearest.getX() - getX()) * Mth.RAD_TO_DEG) - 90.0F;
        warden.moveTo(getX(), getY(), getZ(), yaw, 0.0F);
        warden.setYBodyRot(yaw);
        warden.setYHeadRot(yaw);
        // Runs the spawn-finalisation hook with the EVENT spawn type before the warden enters the
        // level.
        EventHooks.finalizeMobSpawn(warden, level, level.getCurrentDifficultyAt(blockPosition()), MobSpawnType.EVENT, null);
        level.addFreshEntity(warden);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 5.0F, 0.6F);
        Component message = Component.translatable("trnightmare.drago_warden.awaken").withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD);
        for (ServerPlayer player : level.players()) {
            // Compares squared distances, so every player in this level within 96 blocks gets the
            // message.
            if (player.distanceToSqr(this) <= ANNOUNCE_RADIUS * ANNOUNCE_RADIUS) player.sendSystemMessage(message);
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The ritual ignores all damage.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Once summoned, the ritual is left out of saves, so a reload cannot bring back a finished
        // ritual.
        return !summoned && super.shouldBeSaved();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Caps the loaded age at SUMMON_AT - 1 so an unfinished ritual summons on the first tick
        // after load. Example: Age 50 loaded at tick 3000 gives BORN 2950.
        entityData.set(BORN, (int) level().getGameTime() - Math.min(tag.getInt("Age"), SUMMON_AT - 1));
        entityData.set(OFFERINGS, tag.getCompound("Ritual"));
        // Called directly because entityData.set runs the update callback only when the new tag
        // differs from the current one.
        read(tag.getCompound("Ritual"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Age", (int) age(0.0F));
        // A copy is saved, so later changes to either tag do not affect the other.
        tag.put("Ritual", entityData.get(OFFERINGS).copy());
    }
}
