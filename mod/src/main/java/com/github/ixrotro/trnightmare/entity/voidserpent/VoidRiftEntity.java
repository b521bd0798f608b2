package com.github.ixrotro.trnightmare.entity.voidserpent;

import com.github.ixrotro.trnightmare.config.mob.VoidSerpentConfig;
import com.github.ixrotro.trnightmare.registry.entity.VoidSerpentRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A space rift planted on the ground. It opens over {@link #OPEN_TICKS}, then swallows living entities
 * inside its mouth: each victim takes space-elemental damage (ignoring i-frames) and is teleported to a
 * random surface spot nearby, with a short per-victim cooldown. It closes over {@link #CLOSE_TICKS}
 * at the end of its lifetime and then discards itself.
 */
public class VoidRiftEntity extends Entity {
    public static final double RADIUS = 1.8;   // base mouth radius, scaled by size
    public static final int OPEN_TICKS = 10;   // ~0.5s bloom
    public static final int CLOSE_TICKS = 16;  // ~0.8s implosion

    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(VoidRiftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(VoidRiftEntity.class, EntityDataSerializers.INT);
    /** Rift scale: multiplies {@link #RADIUS} to give the mouth radius. */
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(VoidRiftEntity.class, EntityDataSerializers.FLOAT);

    private final Map<UUID, Long> swallowed = new HashMap<>();
    @Nullable private UUID owner;
    private float damage = 100.0f;   // damage per swallow
    private double scatter = 12.0;   // spit-out radius into the surroundings

    public VoidRiftEntity(EntityType<? extends VoidRiftEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    /** Plants a default-size rift using the configured strength. */
    public static void open(ServerLevel level, Vec3 at, @Nullable VoidSerpentEntity owner) {
        VoidSerpentConfig cfg = VoidSerpentConfig.get();
        open(level, at, owner, (float) cfg.riftDamage, cfg.riftLife, cfg.riftScatter, 1.0f);
    }

    /**
     * Plants a rift with explicit strength and scale. {@code size} scales the rift's mouth and its
     * swallow radius.
     */
    public static VoidRiftEntity open(ServerLevel level, Vec3 at, @Nullable LivingEntity owner, float damage, int life, double scatter, float size) {
        VoidRiftEntity rift = new VoidRiftEntity(VoidSerpentRegistration.VOID_RIFT.get(), level);
        rift.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360, 0);
        rift.entityData.set(BORN, (int) level.getGameTime());
        // Life is at least 40 ticks, longer than OPEN_TICKS plus CLOSE_TICKS (26), so the rift is
        // fully open for a while. With life 40 it is fully open from age 10 to 24.
        rift.entityData.set(LIFE, Math.max(40, life));
        // The size floor of 0.3 gives a minimum mouth radius of 0.54.
        rift.entityData.set(SIZE, Math.max(0.3f, size));
        rift.owner = owner == null ? null : owner.getUUID();
        rift.damage = damage;
        rift.scatter = scatter;
        level.addFreshEntity(rift);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.HOSTILE, 2.0f, 0.5f);
        return rift;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, -1);
        builder.define(LIFE, 200);
        builder.define(SIZE, 1.0f);
    }

    public float age(float partial) {
        int born = entityData.get(BORN);
        return born < 0 ? tickCount + partial : (level().getGameTime() - born) + partial;
    }

    public int life() {
        return entityData.get(LIFE);
    }

    /** Mouth radius: {@link #RADIUS} scaled by the rift's size. */
    public double radius() {
        return RADIUS * entityData.get(SIZE);
    }

    /** 0 to 1: ramps up while opening, down while closing, fully open in between. */
    public float openness(float partial) {
        float age = age(partial);
        float open = Mth.clamp(age / OPEN_TICKS, 0f, 1f);
        // With life 200 at age 190, close is 10 / 16 = 0.625. At age 5, open is 0.5.
        float close = Mth.clamp((life() - age) / (float) CLOSE_TICKS, 0f, 1f);
        return Math.min(open, close);
    }

    @Nullable
    private LivingEntity owner(ServerLevel level) {
        // This is null when the owner is unset, not loaded in this level, or dead. In that case
        // swallows spares only void serpents.
        return owner != null && level.getEntity(owner) instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    /** May this rift eat that entity? (friendly-fire rules keyed to the rift's owner.) */
    private boolean swallows(Entity other, @Nullable LivingEntity owner) {
        if (!(other instanceof LivingEntity living) || !living.isAlive() || living.isSpectator() || other instanceof PartEntity<?>) return false;
        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        if (owner == null) return !(other instanceof VoidSerpentEntity);
        if (living == owner || owner.isAlliedTo(living) || living.isAlliedTo(owner)) return false;
        // Entities tamed by the owner are spared too.
        return !(living instanceof OwnableEntity ownable) || !owner.getUUID().equals(ownable.getOwnerUUID());
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        float age = age(0);
        if (age >= life()) {
            discard();
            return;
        }
        if (age < OPEN_TICKS) return; // not yet inhaling
        // The rift inhales on even local ticks only. The 40-tick sound check comes after this
        // gate, which works because 40 is even.
        if (tickCount % 2 != 0) return;
        if (tickCount % 40 == 0) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.PORTAL_AMBIENT, SoundSource.HOSTILE, 0.8f, 0.5f);
        }
        long now = level.getGameTime();
        LivingEntity owner = owner(level);
        double r = radius();
        // The box is square, not round: it reaches r horizontally, 0.5 below and 2 above the rift.
        AABB box = new AABB(getX() - r, getY() - 0.5, getZ() - r, getX() + r, getY() + 2.0, getZ() + r);
        for (Entity e : level.getEntities(this, box, other -> swallows(other, owner))) {
            LivingEntity victim = (LivingEntity) e;
            Long until = swallowed.get(victim.getUUID());
            if (until != null && now < until) continue; // still on cooldown from the previous swallow
            // The mouth is checked every second tick, so a victim standing in it is hit at most
            // once per 30 ticks. This map is not saved, so cooldowns reset on reload.
            swallowed.put(victim.getUUID(), now + 30);  // 30-tick cooldown per victim
            // Damage is credited to the living owner, or to the rift when there is none.
            DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.SPACE_ELEMENTAL, owner != null ? owner : this);
            // This is cleared before hurt so that invulnerability left by a recent hit does not
            // absorb the swallow.
            victim.invulnerableTime = 0; // the rift ignores i-frames
            victim.hurt(source, damage);
            scatter(level, victim, scatter);
        }
    }

    /** Teleports the victim to a random surface spot within {@code range}, trying up to 16 times. */
    private void scatter(ServerLevel level, LivingEntity victim, double range) {
        if (range <= 0.5) return;
        Vec3 from = victim.position();
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = random.nextDouble() * (float) (Math.PI * 2);
            // The distance lies between half of range and range, so a range of 12 lands 6 to 12
            // blocks away.
            double r = range * (0.5 + 0.5 * random.nextDouble());
            double x = from.x + Math.cos(angle) * r;
            double z = from.z + Math.sin(angle) * r;
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
            // This skips columns with no blocks and spots whose surface is more than range above
            // or below the victim.
            if (top <= level.getMinBuildHeight() || Math.abs(top - from.y) > range) continue;
            // If all 16 tries fail, the victim is damaged but stays where it is.
            if (victim.randomTeleport(x, top, z, true)) {
                level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.5f, 0.6f);
                level.playSound(null, x, top, z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.5f, 0.8f);
                return;
            }
        }
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean hurt(@NotNull DamageSource source, float amount) { return false; }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
        entityData.set(LIFE, Math.max(40, tag.getInt("Life")));
        // This rebuilds the birth tick from the saved age, capped at Life - 1 so a loaded rift has
        // at least one tick left. Life 200 with Age 250 loads as age 199. The cap uses the saved
        // Life, not the 40-tick floor.
        entityData.set(BORN, (int) level().getGameTime() - Math.min(tag.getInt("Age"), Math.max(0, tag.getInt("Life") - 1)));
        entityData.set(SIZE, tag.contains("Size") ? Math.max(0.3f, tag.getFloat("Size")) : 1.0f);
        owner = tag.hasUUID("Serpent") ? tag.getUUID("Serpent") : null;
        damage = tag.contains("Damage") ? tag.getFloat("Damage") : (float) VoidSerpentConfig.get().riftDamage;
        scatter = tag.contains("Scatter") ? tag.getDouble("Scatter") : VoidSerpentConfig.get().riftScatter;
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
        tag.putInt("Life", life());
        tag.putInt("Age", (int) age(0));
        tag.putFloat("Size", entityData.get(SIZE));
        tag.putFloat("Damage", damage);
        tag.putDouble("Scatter", scatter);
        if (owner != null) tag.putUUID("Serpent", owner);
    }
}
